/*
 * Feeds the thumbnail strip from a list of image paths: each bind reuses or creates a 40dp square
 * item view, sets its selected look and starts loading its image. A click stores the holder's
 * current adapter position before handing the view to the listener, so a view that is recycled and
 * rebound later still shows whether it is the selected one.
 */
package com.uc.videomaker.business.imagemaker.thumbnail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.ItemViewHolder;

import java.util.List;

public class ImageMakerThumbnailAdapter extends RecyclerView.Adapter {
    private List<String> paths;
    private ItemClickListener listener;

    private boolean selectedInitialized = false;

    /**
     * Position of the thumbnail last clicked, restored on every bind since item views are recycled.
     */
    private int selectedPosition = 0;

    /**
     * The list is kept by reference, so the item count and each bind read whatever it holds at the
     * time of the call.
     */
    ImageMakerThumbnailAdapter(List<String> paths, ItemClickListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageMakerThumbnailItemView itemView = new ImageMakerThumbnailItemView(parent.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(DimenValues.dp40, DimenValues.dp40));
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        String path = paths.get(position);
        ImageMakerThumbnailItemView iv = (ImageMakerThumbnailItemView) holder.itemView;
        // The first thumbnail starts selected, only on its first bind
        if (position == 0 && !selectedInitialized) {
            selectedInitialized = true;
            iv.setSelectedState(true);
        } else {
            iv.setSelectedState(position == selectedPosition);
        }
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time instead of using the bind argument, since the item may have
                // moved after it was bound; on NO_POSITION the stored selection is kept but the
                // listener still runs.
                int clicked = holder.getAdapterPosition();
                if (clicked != RecyclerView.NO_POSITION) {
                    selectedPosition = clicked;
                }
                listener.onItemClick((ImageMakerThumbnailItemView) v);
            }
        });
        iv.loadImage(path);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    interface ItemClickListener {
        void onItemClick(ImageMakerThumbnailItemView v);
    }
}
