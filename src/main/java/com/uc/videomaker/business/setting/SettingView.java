/*
 * Builds the settings screen in code as a vertical column: a title bar followed by clickable rows,
 * here a single privacy row. The back icon does not close anything itself. It calls the
 * BackListener passed in, so the owner decides what back means. Rows are added through addItem,
 * which draws a label, a trailing arrow and a bottom divider, and attaches an optional click
 * handler.
 */
package com.uc.videomaker.business.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;

public class SettingView extends LinearLayout {

    /**
     * Callback the owner implements to handle a tap on the title bar's back icon.
     */
    interface BackListener {
        void onBack();
    }

    private BackListener listener;

    public SettingView(Context context, BackListener listener) {
        super(context);

        // The back icon's handler calls this field with no null check, so callers must pass a
        // non-null listener.
        this.listener = listener;

        initLayout();
    }

    private void initLayout() {
        setOrientation(LinearLayout.VERTICAL);

        addTitleBar();
        addPrivacyItem();
    }

    private void addTitleBar() {
        FrameLayout titleBar = new FrameLayout(getContext());

        ImageView back = new ImageView(getContext());
        back.setImageResource(R.drawable.title_back_black);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(DimenValues.backIconSize, DimenValues.backIconSize);
        backLayoutParams.leftMargin = DimenValues.pageMargin;
        // The icon is centred vertically in the bar and has only a left margin.
        backLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        titleBar.addView(back, backLayoutParams);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBack();
            }
        });

        TextView title = new TextView(getContext());
        title.setText("Setting");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.parseColor("#212225"));
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // CENTER gravity centres the title horizontally, and the text's own vertical gravity over
        // the full bar height centres it vertically.
        titleLayoutParams.gravity = Gravity.CENTER;
        titleBar.addView(title, titleLayoutParams);

        // The bar height comes from titleHeight, while the rows below use rowHeight.
        addView(titleBar, ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.titleHeight);
    }

    private void addPrivacyItem() {
        addItem("Privacy", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy screen through the shared launcher, using this view's context.
                ActivityLauncher.openPrivacy(getContext());
            }
        });
    }

    /**
     * The listener parameter shadows the BackListener field, so each row gets the handler passed
     * here and never the back callback; passing null leaves the row with no click handler.
     */
    private void addItem(String label, OnClickListener listener) {
        FrameLayout item = new FrameLayout(getContext());

        TextView titleView = new TextView(getContext());
        titleView.setText(label);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.parseColor("#212225"));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        item.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView arrowView = new ImageView(getContext());
        arrowView.setImageResource(R.drawable.arrow_icon);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(DimenValues.arrowWidth, DimenValues.arrowHeight);
        // END rather than RIGHT keeps the arrow on the trailing edge in right-to-left layouts.
        iconLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        item.addView(arrowView, iconLp);

        View separateLine = new View(getContext());
        separateLine.setBackgroundColor(Color.parseColor("#F1F2F5"));
        FrameLayout.LayoutParams separateLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dividerHeight);
        // The divider is drawn along the bottom edge of the row, over the row's lowest pixels.
        separateLp.gravity = Gravity.BOTTOM;
        item.addView(separateLine, separateLp);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.rowHeight);
        // The margins are set on the row itself, so the divider also stops one page margin short
        // of each screen edge.
        lp.leftMargin = lp.rightMargin = DimenValues.pageMargin;
        addView(item, lp);
        if (listener != null) {
            item.setOnClickListener(listener);
        }
    }

}
