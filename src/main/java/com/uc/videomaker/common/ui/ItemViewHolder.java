/*
 * A plain RecyclerView view holder that only wraps the given item view.
 */
package com.uc.videomaker.common.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
