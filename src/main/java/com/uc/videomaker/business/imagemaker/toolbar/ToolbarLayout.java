/*
 * Draws the image maker's top bar: a back icon at the top-left and a gradient Save pill at the
 * top-right. Each click is passed to the ToolbarActions given at construction. Back reports onBack
 * and Save reports showProgress.
 */
package com.uc.videomaker.business.imagemaker.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

class ToolbarLayout extends FrameLayout {

    private ToolbarActions actions;

    public ToolbarLayout(Context context, ToolbarActions actions) {
        super(context);
        this.actions = actions;
        setupViews();
    }

    private void setupViews() {
        // back
        addBackButton();

        // save
        addSaveButton();
    }

    private void addBackButton() {
        ImageView backView = new ImageView(getContext());
        backView.setImageResource(R.drawable.title_back);
        // No gravity is set, so the icon sits at the FrameLayout's default top-left corner, pushed
        // inwards by the margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimenValues.dp32, DimenValues.dp32);
        params.topMargin = params.bottomMargin = DimenValues.dp16;
        params.leftMargin = DimenValues.dp16;
        addView(backView, params);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ToolbarView handles this by finishing the activity.
                actions.onBack();
            }
        });
    }

    private void addSaveButton() {
        TextView saveView = new TextView(getContext());
        saveView.setText("Save");
        // A single line keeps "Save" from wrapping inside the fixed-width pill.
        saveView.setMaxLines(1);
        saveView.setGravity(Gravity.CENTER);
        saveView.setTextColor(Color.WHITE);
        saveView.setTypeface(Typeface.DEFAULT_BOLD);
        saveView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        saveView.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")},
                DimenValues.dp16
        ));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimenValues.dp72, DimenValues.dp32);
        params.topMargin = params.bottomMargin = DimenValues.dp16;
        params.rightMargin = DimenValues.dp16;
        // END moves the pill to the right edge. Its top margin matches the back button's, so both
        // sit on the same row.
        params.gravity = Gravity.END;
        addView(saveView, params);
        saveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only starts the save flow. The export and sharing are done by the toolbar's
                // host.
                actions.showProgress();
            }
        });
    }

    /**
     * Implemented by ToolbarView.
     */
    interface ToolbarActions {
        void onBack();

        void showProgress();
    }
}
