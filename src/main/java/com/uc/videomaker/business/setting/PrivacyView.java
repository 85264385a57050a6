/*
 * Builds the privacy policy screen in code as a vertical column: a fixed-height title bar on top
 * and a WebView below it that fills the rest. The constructor calls initLayout, which adds the
 * title bar before the web view, and that order decides which one sits on top. The back icon
 * closes the hosting activity, so the view must be created with an Activity context.
 */
package com.uc.videomaker.business.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public class PrivacyView extends LinearLayout {

    public PrivacyView(Context context) {
        super(context);

        initLayout();
    }

    private void initLayout() {
        setOrientation(LinearLayout.VERTICAL);

        addTitleBar();
        addWebView();
    }

    private void addTitleBar() {
        FrameLayout titleBar = new FrameLayout(getContext());

        ImageView back = new ImageView(getContext());
        back.setImageResource(R.drawable.title_back_black);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(DimenValues.backIconSize, DimenValues.backIconSize);
        // Both the top and left margins use the page margin, so the icon sits near the top-left
        // corner rather than centred vertically in the bar.
        backLayoutParams.topMargin = backLayoutParams.leftMargin = DimenValues.pageMargin;
        titleBar.addView(back, backLayoutParams);
        // The cast assumes the constructor's context is an Activity; any other context throws
        // ClassCastException on tap.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });

        TextView title = new TextView(getContext());
        title.setText("Privacy Policy");
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.parseColor("#212225"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Full bar height plus the text's vertical gravity centres the title vertically, while the
        // params gravity centres it horizontally.
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleBar.addView(title, titleLayoutParams);

        addView(titleBar, ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.rowHeight);
    }

    private void addWebView() {
        WebView webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        // Overview mode with a wide viewport zooms the page out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Loads the page from the app's bundled assets, so it needs no network.
        webView.loadUrl("file:///android_asset/www/privacy.html");
        // MATCH_PARENT height in this column gives the web view all the space left below the title
        // bar.
        addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
