/*
 * Feeds templates from an ItemProvider into a RecyclerView as TemplateItemView cells, plus one
 * footer cell at the end. It computes the cell size that every item view reads through static
 * fields. When the RecyclerView recycles a cell, it resets that cell's GIF preview.
 */
package com.uc.videomaker.business.main.status.classify;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.base.holder.ItemProvider;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.ItemViewHolder;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class TemplateAdapter extends RecyclerView.Adapter {
    private ItemProvider<TemplateBean> model;
    /**
     * Static so TemplateItemView can size its children. Each adapter constructor sets them, so an
     * adapter must exist before any item view is built, and the latest one's values apply.
     */
    public static int itemWidth;
    public static int itemHeight;

    private TemplateItemView.Callback callback;

    TemplateAdapter(ItemProvider<TemplateBean> model, TemplateItemView.Callback callback) {
        this.model = model;
        this.callback = callback;

        // Two columns with three DimenValues.dp8 gaps, and a 16:9 portrait height. Example: a 1080
        // px screen with dp8 = 24 gives (1080 - 72) / 2 = 504 wide and 504 * 16 / 9 = 896 high,
        // using integer division.
        itemWidth = (ScreenUtils.getScreenWidth() - 3 * DimenValues.dp8) / 2;
        itemHeight = itemWidth * 16 / 9;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        // Type 0 is a template cell and type 1 the footer; any other type throws.
        if (viewType == 0) {
            TemplateItemView itemView = new TemplateItemView(group.getContext(), callback);
            return new ItemViewHolder(itemView);
        } else if (viewType == 1) {
            TemplateItemLoadMore itemView = new TemplateItemLoadMore(group.getContext());
            return new ItemViewHolder(itemView);
        }
        throw new RuntimeException("view type invalid " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        // Only positions before the footer reach model.getItem, which keeps the lookup inside the
        // template list and may trigger the model's prefetch.
        if (viewType == 0) {
            TemplateItemView itemView = (TemplateItemView) viewHolder.itemView;
            itemView.bind(model.getItem(position), position);
        } else if (viewType == 1) {
            // The footer cell is bound hidden.
            viewHolder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, the extra slot that model.size() adds, is type 1.
        return position != getItemCount() - 1 ? 0 : 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears any running preview so a reused cell starts idle with its play icon.
        super.onViewRecycled(holder);
        View itemView = holder.itemView;
        if (itemView instanceof TemplateItemView) {
            ((TemplateItemView)itemView).resetPreview();
        }
    }
}
