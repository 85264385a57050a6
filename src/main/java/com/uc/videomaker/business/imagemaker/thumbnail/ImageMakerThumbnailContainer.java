/*
 * Hosts the thumbnail strip and turns a tap into a selection: the adapter reports the tapped item
 * view here, every attached thumbnail is repainted so only that one looks selected, and its
 * adapter position goes to the select listener. The RecyclerView is built once in the constructor
 * as a horizontal list, 40dp tall and centred.
 */
package com.uc.videomaker.business.imagemaker.thumbnail;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.uc.videomaker.common.dimen.DimenValues;

import java.util.List;

public class ImageMakerThumbnailContainer extends FrameLayout implements ImageMakerThumbnailAdapter.ItemClickListener {
    private RecyclerView recyclerView;
    private ThumbnailSelectListener listener;

    public ImageMakerThumbnailContainer(Context context, List<String> paths, ThumbnailSelectListener listener) {
        super(context);
        this.listener = listener;
        setupRecycler(paths);
    }

    @Override
    public void onItemClick(ImageMakerThumbnailItemView item) {
        // Only the currently attached children are visited; the tapped one passes on its adapter
        // position.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childAt = recyclerView.getChildAt(i);
            if (childAt instanceof ImageMakerThumbnailItemView) {
                ImageMakerThumbnailItemView div = (ImageMakerThumbnailItemView) childAt;
                if (div == item) {
                    div.setSelectedState(true);
                    // getChildAdapterPosition can return NO_POSITION (-1) while the item is being
                    // changed, and that value is passed on unchanged.
                    listener.onSelected(recyclerView.getChildAdapterPosition(div));
                } else {
                    div.setSelectedState(false);
                }
            }
        }
    }

    private void setupRecycler(List<String> paths) {
        ImageMakerThumbnailAdapter adapter = new ImageMakerThumbnailAdapter(paths, this);
        recyclerView = new RecyclerView(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the right side gets space, so each thumbnail, including the last, is
                // followed by a 16dp gap.
                outRect.right = DimenValues.dp16;
            }
        });
        recyclerView.setAdapter(adapter);
        // Width wraps the content so the strip sits centred when its items take less than the full
        // width.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DimenValues.dp40);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(recyclerView, lp);
    }

    interface ThumbnailSelectListener {
        void onSelected(int pos);
    }
}
