/*
 * Draws the feed's end marker: a bold "The End" label between two thin horizontal lines whose
 * width comes from the screen width.
 */
package com.uc.videomaker.business.main.home.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class BottomItem extends LinearLayout {

    public BottomItem(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        // Each line gets half of the screen width minus dp64, which leaves that much room for the
        // label and the dp10 gaps. For example, a 1080 px screen with dp64 of 192 px gives 444 px
        // lines.
        final int width = (ScreenUtils.getScreenWidth() - DimenValues.dp64) / 2;
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.parseColor("#0d000000"));
        LayoutParams lp = new LayoutParams(width, DimenValues.dp1);
        lp.rightMargin = DimenValues.dp10;
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(divider, lp);

        TextView hint = new TextView(getContext());
        hint.setText("The End");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        hint.setTypeface(Typeface.DEFAULT_BOLD);
        hint.setTextColor(Color.parseColor("#4c000000"));
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Margins of dp24 above and below with MATCH_PARENT height; inside the dp64 row the
        // adapter sets, that leaves dp16 for the text.
        lp.topMargin = lp.bottomMargin = DimenValues.dp24;
        addView(hint, lp);

        divider = new View(getContext());
        divider.setBackgroundColor(Color.parseColor("#0d000000"));
        lp = new LayoutParams(width, DimenValues.dp1);
        lp.leftMargin = DimenValues.dp10;
        lp.gravity = Gravity.CENTER_VERTICAL;
        addView(divider, lp);
    }

}
