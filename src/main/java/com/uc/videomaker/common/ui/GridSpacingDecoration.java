/*
 * Spacing for a two-column grid in which even adapter positions are the left column and odd
 * positions the right. Outer edges get 8 dp and inner edges 4 dp each, so the gap between columns
 * is also 8 dp. Every item gets 8 dp on top, and only the last row gets 8 dp at the bottom.
 */
package com.uc.videomaker.common.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.videomaker.common.dimen.DimenValues;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Example for the bottom rule: with 5 items the last row index is (5 - 1) / 2 = 2, so only
        // position 4 gets a bottom margin; with 6 items, positions 4 and 5 both do.
        int half = itemPosition % 2;
        outRect.left = half == 0 ? DimenValues.dp8 : DimenValues.dp4;
        outRect.right = half == 0 ? DimenValues.dp4 : DimenValues.dp8;
        outRect.top = DimenValues.dp8;
        // items in the last row also get a bottom margin
        outRect.bottom = itemPosition / 2 == (parent.getAdapter().getItemCount() - 1) / 2 ? DimenValues.dp8 : 0;
    }
}
