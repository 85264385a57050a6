/*
 * Lays out the share picker vertically: a full-width green WhatsApp button above a centred row of
 * four icons for Facebook, Twitter, Instagram and "more". Each click passes a package name, or the
 * literal "more", to the ShareListener, which SharePresenter implements. The order of the addView
 * calls sets the on-screen order. The four icon handlers drop rapid repeat taps through
 * ClickUtils.isFastClick.
 */
package com.uc.videomaker.business.share.select;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.utils.view.ClickUtils;

import static com.uc.videomaker.common.dimen.DimenValues.dp16;
import static com.uc.videomaker.common.dimen.DimenValues.dp24;
import static com.uc.videomaker.common.dimen.DimenValues.dp30;
import static com.uc.videomaker.common.dimen.DimenValues.dp32;
import static com.uc.videomaker.common.dimen.DimenValues.dp48;
import static com.uc.videomaker.common.dimen.DimenValues.dp8;
import static com.uc.videomaker.common.ui.GradientDrawables.gradientWithCornerRadius;

public class ShareSelectContainer extends LinearLayout {

	/**
	 * The platform argument is an Android package name or "more"; SharePresenter matches these
	 * exact strings.
	 */
	interface ShareListener {
		void onPlatformSelected(String platform);
	}

	/**
	 * Click handlers call this without a null check, so the constructor must receive a non-null
	 * listener.
	 */
	private ShareListener listener;

	public ShareSelectContainer(Context context, ShareListener listener) {
		super(context);
		this.listener = listener;
		initLayout();
	}

	private void initLayout() {
		// With vertical orientation, adding the button before the icon row places it above the
		// row.
		setOrientation(VERTICAL);
		addWhatsAppButton();
		addShareIcons();
	}

	private void addWhatsAppButton() {
		FrameLayout button = new FrameLayout(getContext());
		// Passing the same colour twice gives a solid fill. A dp24 radius on a dp48-high button is
		// exactly half its height, which gives fully rounded pill ends.
		button.setBackground(gradientWithCornerRadius(new int[] {
				Color.parseColor("#6EBF63"),
				Color.parseColor("#6EBF63") }, dp24));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dp48);
		lp.leftMargin = lp.rightMargin = dp16;
		lp.topMargin = dp8;
		addView(button, lp);

		TextView text = new TextView(getContext());
		text.setText("Share with WhatsApp");
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		text.setTextColor(Color.WHITE);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setGravity(Gravity.CENTER);
		// setCompoundDrawables draws using the drawable's own bounds, unlike
		// setCompoundDrawablesWithIntrinsicBounds. Without setBounds the icon would have zero size
		// and not appear.
		Drawable drawable = getResources().getDrawable(R.drawable.share_whatsapp);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		text.setCompoundDrawables(drawable, null, null, null);
		text.setCompoundDrawablePadding(dp8);
		// A WRAP_CONTENT width with centre gravity keeps the icon and label centred together
		// inside the button.
		FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tlp.gravity = Gravity.CENTER;
		button.addView(text, tlp);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the icon handlers, this handler does not go through
				// ClickUtils.isFastClick.
				listener.onPlatformSelected("com.whatsapp");
			}
		});
	}

	/**
	 * The call order sets the icons' order from left to right.
	 */
	private void addShareIcons() {
		LinearLayout container = addIconRow();
		addFacebookIcon(container);
		addTwitterIcon(container);
		addInstagramIcon(container);
		addMoreIcon(container);
	}

	/**
	 * A wrap-content row with CENTER_HORIZONTAL gravity centres the icon group 30dp below the
	 * button.
	 */
	private LinearLayout addIconRow() {
		LinearLayout llt = new LinearLayout(getContext());
		llt.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp30;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(llt, lp);
		return llt;
	}

	private void addFacebookIcon(LinearLayout container) {
		ImageView fb = new ImageView(getContext());
		fb.setImageResource(R.drawable.share_fb);
		// The first icon has no left margin and the other three have dp24 each. That puts spacing
		// only between icons, so the row is 4×32 + 3×24 = 200dp wide.
		container.addView(fb, new LinearLayout.LayoutParams(dp32, dp32));
		fb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns early when isFastClick reports a repeat tap, so one burst of taps
				// triggers a single share.
				if(ClickUtils.isFastClick()) {
					return;
				}
				listener.onPlatformSelected("com.facebook.katana");
			}
		});
	}

	private void addTwitterIcon(LinearLayout container) {
		ImageView twitter = new ImageView(getContext());
		twitter.setImageResource(R.drawable.share_twitter);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				dp32, dp32);
		lp.leftMargin = dp24;
		container.addView(twitter, lp);
		twitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ClickUtils.isFastClick()) {
					return;
				}
				listener.onPlatformSelected("com.twitter.android");
			}
		});
	}

	private void addInstagramIcon(LinearLayout container) {
		ImageView instagram = new ImageView(getContext());
		instagram.setImageResource(R.drawable.share_ins);
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
				dp32, dp32);
		ilp.leftMargin = dp24;
		container.addView(instagram, ilp);
		instagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ClickUtils.isFastClick()) {
					return;
				}
				listener.onPlatformSelected("com.instagram.android");
			}
		});
	}

	private void addMoreIcon(LinearLayout container) {
		ImageView more = new ImageView(getContext());
		more.setImageResource(R.drawable.share_more);
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
				dp32, dp32);
		mlp.leftMargin = dp24;
		container.addView(more, mlp);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ClickUtils.isFastClick()) {
					return;
				}
				// "more" is not a package; SharePresenter sends it to GenericShare without the
				// install check.
				listener.onPlatformSelected("more");
			}
		});
	}

}
