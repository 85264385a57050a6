/*
 * Shows the header row of a recommend card: a 24dp avatar, a one-line greeting that takes the
 * remaining width, and a "more" label with an arrow at the right end. bind replaces the avatar
 * through Glide and sets the greeting text. The row's click handler is set by its owner.
 */
package com.uc.videomaker.business.main.home.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public class HintItem extends LinearLayout {

    private ImageView avatarView;
    private TextView greetingView;

    public HintItem(Context context) {
        super(context);
        initViews();
    }

    /**
     * The request is tied to the context rather than to this view, and the placeholder shows while
     * the avatar loads.
     */
    public void bind(String avatarUrl, String greet) {
        Glide.with(getContext())
                .load(avatarUrl)
                .placeholder(R.mipmap.hi_status)
                .into(avatarView);
        greetingView.setText(greet);
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        addAvatar();
        addGreeting();
        addMore();
    }

    private void addAvatar() {
        avatarView = new ImageView(getContext());
        LayoutParams lp = new LayoutParams(DimenValues.dp24, DimenValues.dp24);
        lp.gravity = Gravity.CENTER_VERTICAL;
        avatarView.setImageResource(R.drawable.default_avatar);
        addView(avatarView, lp);
    }

    private void addGreeting() {
        greetingView = new TextView(getContext());
        greetingView.setMaxLines(1);
        greetingView.setText("Hi, Good Mornint");
        greetingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        greetingView.setTextColor(Color.parseColor("#212225"));
        greetingView.setTypeface(Typeface.DEFAULT_BOLD);
        greetingView.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the greeting whatever the avatar and the more label
        // leave, so long text stays on one line without pushing the label out.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        lp.leftMargin = DimenValues.dp8;
        addView(greetingView, lp);
    }

    private void addMore() {
        TextView more = new TextView(getContext());
        more.setText("more");
        more.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        more.setTextColor(Color.parseColor("#212225"));
        more.setTypeface(Typeface.DEFAULT_BOLD);
        more.setGravity(Gravity.CENTER_VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.more_arrow);
        // Bounds are set so setCompoundDrawables can draw the arrow.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        more.setCompoundDrawables(null, null, drawable, null);
        addView(more, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
