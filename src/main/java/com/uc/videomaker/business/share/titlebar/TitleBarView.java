/*
 * Lays out a title bar in code, with a back icon at the start, a bold white "Share" title in the
 * center and a home icon at the end. Clicks on the icons go to TitleBarListener. The listener is
 * stored before initViews runs, so the click handlers built there can reach it.
 */
package com.uc.videomaker.business.share.titlebar;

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

class TitleBarView extends FrameLayout {

    private TitleBarListener listener;

    TitleBarView(Context context, TitleBarListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        ImageView backView = new ImageView(getContext());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClicked();
            }
        });
        backView.setImageResource(R.drawable.title_back);
        LayoutParams backParams = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        // Both icons are 32dp squares with 16dp margins on each side, centered vertically against
        // opposite edges.
        backParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        backParams.leftMargin = DimenValues.dp16;
        backParams.rightMargin = DimenValues.dp16;
        addView(backView, backParams);
        TextView titleView = new TextView(getContext());
        titleView.setText("Share");
        // Size is given in dip, so the text does not follow the user's font-scale setting the way
        // sp would.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        addView(titleView, titleParams);
        ImageView homeView = new ImageView(getContext());
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHomeClicked();
            }
        });
        homeView.setImageResource(R.drawable.title_home);
        LayoutParams homeParams = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        homeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        homeParams.leftMargin = DimenValues.dp16;
        homeParams.rightMargin = DimenValues.dp16;
        addView(homeView, homeParams);
    }


    /**
     * Implemented by TitleBar, which finishes activities in response to these clicks.
     */
    interface TitleBarListener {
        void onBackClicked();

        void onHomeClicked();
    }
}
