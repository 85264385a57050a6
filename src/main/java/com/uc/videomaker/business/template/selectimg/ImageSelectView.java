/*
 * Vertical layout with a 10dp white hint above a horizontal RecyclerView bound to the given
 * adapter. The list is fixed size, 70dp tall and 8dp below the hint. updateHint fills the hint's
 * format string with a count.
 */
package com.uc.videomaker.business.template.selectimg;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public class ImageSelectView extends LinearLayout {
    private TextView hintText;

    public ImageSelectView(Context context, ImageSelectAdapter adapter) {
        super(context);
        setupViews(adapter);
    }

    void updateHint(int neededSize) {
        // The string resource must hold one format slot for this int, or String.format throws.
        hintText.setText(String.format(getResources().getString(R.string.image_replace_hint), neededSize));
    }

    private void setupViews(ImageSelectAdapter adapter) {
        setOrientation(LinearLayout.VERTICAL);

        // 提示
        hintText = new TextView(getContext());
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        hintText.setTextColor(0xFFFFFFFF);

        addView(hintText);

        // 列表
        RecyclerView recyclerView = new RecyclerView(getContext());

        // Adapter content changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        LayoutParams listParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dp70);
        listParams.topMargin = DimenValues.dp8;
        addView(recyclerView, listParams);
    }
}
