/*
 * Builds the picker's bottom bar: a panel with rounded top corners holding a hint, a Next button
 * and a horizontal thumbnail strip of chosen images. The strip uses the adapter passed in and
 * starts hidden. setListHidden shows or hides it, and Next taps go straight to
 * OnNextClickListener.
 */
package com.uc.videomaker.business.imgselect.frame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

class SelectedImagesBar extends FrameLayout {
  private RecyclerView thumbList;

  private OnNextClickListener listener;

  public SelectedImagesBar(Context context, RecyclerView.Adapter adapter, OnNextClickListener listener) {
    super(context);
    this.listener = listener;
    setup(adapter);
  }

  void setListHidden(boolean hidden) {
    // GONE, unlike INVISIBLE, also removes the strip from layout.
    thumbList.setVisibility(hidden ? GONE : VISIBLE);
  }

  private void setup(RecyclerView.Adapter adapter) {
    // Both gradient stops are the same colour, so the fill is flat. The first four radii are dp16
    // and the last four 0; in the platform's x,y pair order starting at top-left, this rounds only
    // the top corners.
    Drawable barBackground = GradientDrawables.gradientWithCornerRadii(new int[]{Color.parseColor("#191B25"), Color.parseColor("#191B25")}, new float[]{DimenValues.dp16, DimenValues.dp16, DimenValues.dp16, DimenValues.dp16, 0, 0, 0, 0});
    setBackground(barBackground);

    // Children are added in this order, so later ones draw above earlier ones in the frame.
    addHintText();
    addNextButton();
    addThumbList(adapter);
  }

  private void addHintText() {
    TextView hint = new TextView(getContext());
    hint.setText("Choose at least 1 photo");
    hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    hint.setTextColor(Color.WHITE);
    LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = DimenValues.dp18;
    layoutParams.leftMargin = DimenValues.dp16;
    addView(hint, layoutParams);
  }

  private void addNextButton() {
    TextView nextButton = new TextView(getContext());
    nextButton.setText("Next");
    nextButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    nextButton.setTextColor(Color.WHITE);
    nextButton.setTypeface(Typeface.DEFAULT_BOLD);
    nextButton.setGravity(Gravity.CENTER);
    Drawable bg = GradientDrawables.gradientWithCornerRadius(new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")}, DimenValues.dp16);
    nextButton.setBackground(bg);
    // The button is a fixed dp96 by dp32 pill at the top end, because its dp16 corner radius is
    // half its height.
    LayoutParams layoutParams = new FrameLayout.LayoutParams(DimenValues.dp96, DimenValues.dp32);
    layoutParams.gravity = Gravity.END;
    layoutParams.topMargin = DimenValues.dp12;
    layoutParams.rightMargin = DimenValues.dp16;
    addView(nextButton, layoutParams);
    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // No emptiness check happens here; the listener decides what happens with no selection.
        listener.onNextClick();
      }
    });
  }

  private void addThumbList(RecyclerView.Adapter adapter) {
    thumbList = new RecyclerView(getContext());
    thumbList.setHasFixedSize(true);
    thumbList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    thumbList.setAdapter(adapter);
    LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.dp88);
    // The strip starts dp56 down, below the button, which ends at dp12 + dp32 = dp44. It is dp88
    // tall to fit the dp72 thumbnail cells.
    layoutParams.topMargin = DimenValues.dp56;
    addView(thumbList, layoutParams);
    // The strip stays hidden until the selection first becomes non-empty through setListHidden.
    thumbList.setVisibility(GONE);
  }

  interface OnNextClickListener {
    void onNextClick();
  }
}
