/*
 * Spacing for a three-column grid: the outer columns get 1 dp on their inner side and none on the
 * outer side, and the middle column gets 0.5 dp on each side. This makes each gap between columns
 * 1.5 dp. Every item gets 3 dp above it.
 */
package com.uc.videomaker.common.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.videomaker.common.dimen.DimenValues;

public class TripleColumnDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        int half = itemPosition % 3;
        // Each column loses 1 dp in total (0 + 1, 0.5 + 0.5, 1 + 0), so all three items keep the
        // same width. A position of -1 gives a remainder of -1, which matches no case and leaves
        // left and right unchanged.
        switch (half) {
            case 0:
                outRect.left = 0;
                outRect.right = DimenValues.dp1;
                break;
            case 1:
                outRect.left = DimenValues.dp0_5;
                outRect.right = DimenValues.dp0_5;
                break;
            case 2:
                outRect.left = DimenValues.dp1;
                outRect.right = 0;
                break;
        }

        outRect.top = DimenValues.dp3;
    }
}
