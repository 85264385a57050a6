/*
 * A vertical placeholder for empty content: an image, a fixed message and a gradient Reload
 * button, stacked and centered horizontally. The views are built in code during construction, and
 * setCallBack connects the button to a retry listener.
 */
package com.uc.videomaker.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public class DefaultEmptyView extends LinearLayout {

    /**
     * Created in initViews; setCallBack relies on the constructor having run first.
     */
    private TextView reloadButton;

    public DefaultEmptyView(Context context) {
        super(context);
        initViews();
    }

    public interface EmptyViewRetryListener {
        void onRetry();
    }

    /**
     * Each call replaces the previous click handler; listener must not be null, because the
     * handler calls it without a check.
     */
    public void setCallBack(final EmptyViewRetryListener listener) {
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        });
    }

    private void initViews() {
        setOrientation(VERTICAL);

        ImageView emptyImg = new ImageView(getContext());
        emptyImg.setImageResource(R.drawable.empty_hint);
        // The fixed top margin sets the group's vertical position instead of centering it within
        // the layout.
        LayoutParams ImgLp = new LayoutParams(DimenValues.dp100, DimenValues.dp100);
        ImgLp.topMargin = DimenValues.dp150;
        ImgLp.gravity = Gravity.CENTER_HORIZONTAL;

        addView(emptyImg, ImgLp);

        TextView emptyText = new TextView(getContext());
        emptyText.setText("An Exception occurred");
        emptyText.setTextColor(Color.parseColor("#191B25"));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        LayoutParams textLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLp.gravity = Gravity.CENTER_HORIZONTAL;
        textLp.topMargin = DimenValues.dp16;

        addView(emptyText, textLp);

        reloadButton = new TextView(getContext());
        reloadButton.setText("Reload");
        reloadButton.setTextColor(Color.WHITE);
        reloadButton.setGravity(Gravity.CENTER);
        reloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        reloadButton.setTypeface(Typeface.DEFAULT_BOLD);
        // The background is a two-color gradient with a dp20 corner radius, built by
        // GradientDrawables.
        reloadButton.setBackgroundDrawable(GradientDrawables.gradientWithCornerRadius(new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")}, DimenValues.dp20));

        LayoutParams reloadLp = new LayoutParams(DimenValues.dp120, DimenValues.dp40);
        reloadLp.gravity = Gravity.CENTER_HORIZONTAL;
        reloadLp.topMargin = DimenValues.dp16;
        addView(reloadButton, reloadLp);
    }

}
