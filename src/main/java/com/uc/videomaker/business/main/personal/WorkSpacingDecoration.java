/*
 * Adds 4dp spacing around each grid cell, putting the horizontal gap only on the side that faces
 * the other column.
 */
package com.uc.videomaker.business.main.personal;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.videomaker.common.dimen.DimenValues;

public class WorkSpacingDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // While an item is being removed this can be -1, and -1 % 2 is -1 in Java, so such a view
        // gets the right-column offsets.
        int pos = parent.getChildAdapterPosition(view);
        // two columns: the gap goes on the inner side of each item
        int span = pos % 2;

        // For example, position 0 gets a 4dp right offset and position 1 a 4dp left offset, which
        // makes 8dp between the two columns and none at the outer edges.
        outRect.left = span == 0 ? 0 : DimenValues.dp4;
        outRect.right = span == 0 ? DimenValues.dp4 : 0;
        outRect.top = DimenValues.dp4;
        outRect.bottom = DimenValues.dp4;
    }
}
