/*
 * A horizontally scrolling row of eight motto category tiles, each an icon above a label. Clicking
 * a tile sends its category key to the MottoSelectListener, then highlightSelected swaps that
 * tile's icon for the shared selected drawable. Every other icon gets its own drawable back.
 * iconResIds and iconViews are parallel lists filled by addMottoIcon in the same order, so index i
 * refers to the same tile in both. At start the first tile looks selected, but the listener is not
 * called.
 */
package com.uc.videomaker.business.imagemaker.motto;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

import java.util.ArrayList;
import java.util.List;

public class ImageMakerMottoContainer extends FrameLayout {

    /**
     * Receives the category key of the clicked tile: love, hindi, morning, evening, sad,
     * friendship, funny or attitude.
     */
    interface MottoSelectListener {
        void onMottoSelected(String type);
    }

    private MottoSelectListener selectListener;

    /**
     * Each icon's own drawable, kept so highlightSelected can restore it after the icon was
     * swapped.
     */
    private List<Integer> iconResIds;

    private List<ImageView> iconViews;

    /**
     * Created by initScrollRow; addMottoIcon adds tiles to it, so that order is required.
     */
    private LinearLayout iconRow;

    public ImageMakerMottoContainer(Context context, MottoSelectListener listener) {
        super(context);

        selectListener = listener;

        iconResIds = new ArrayList<>();
        iconViews = new ArrayList<>();

        initViews();
    }

    private void initViews() {

        initScrollRow();

        // The label text and the key sent to the listener are the same string in every tile.
        addMottoIcon(R.drawable.motto_icon_love, "love", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("love");
                // v is the tile LinearLayout, because addMottoIcon sets the click listener on the
                // tile and not on the icon.
                highlightSelected((LinearLayout) v);
            }
        });

        addMottoIcon(R.drawable.motto_icon_hindi, "hindi", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("hindi");
                highlightSelected((LinearLayout) v);
            }
        });

        addMottoIcon(R.drawable.motto_icon_morning, "morning", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("morning");
                highlightSelected((LinearLayout) v);
            }
        });


        // The key "evening" is served by MottoPhraseSource from its night list.
        addMottoIcon(R.drawable.motto_icon_evening, "evening", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("evening");
                highlightSelected((LinearLayout) v);
            }
        });

        addMottoIcon(R.drawable.motto_icon_sad, "sad", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("sad");
                highlightSelected((LinearLayout) v);
            }
        });

        addMottoIcon(R.drawable.motto_icon_friendship, "friendship", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("friendship");
                highlightSelected((LinearLayout) v);
            }
        });

        addMottoIcon(R.drawable.motto_icon_funny, "funny", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("funny");
                highlightSelected((LinearLayout) v);
            }
        });


        addMottoIcon(R.drawable.motto_icon_attitude, "attitude", new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onMottoSelected("attitude");
                highlightSelected((LinearLayout) v);
            }
        });

        // Shows the first tile, love, as selected without notifying the listener; this needs at
        // least one tile already added.
        iconViews.get(0).setImageResource(R.drawable.bubble_update_motto);

    }


    private void initScrollRow() {

        HorizontalScrollView scrollView = new HorizontalScrollView(getContext());

        LayoutParams lpScroll = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Because the scroll view wraps its content and is centred, a row narrower than the
        // container sits in the middle.
        lpScroll.gravity = Gravity.CENTER_HORIZONTAL;

        addView(scrollView, lpScroll);

        iconRow = new LinearLayout(getContext());

        iconRow.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams lpLinear = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        scrollView.addView(iconRow, lpLinear);


    }

    /**
     * Builds one tile: a vertical LinearLayout holding a 36dp icon above a 12dp white label,
     * appended to iconRow. The icon and its resource are recorded at matching positions in the two
     * lists.
     */
    private void addMottoIcon(int resId, String text, OnClickListener listener) {

        LinearLayout linear = new LinearLayout(getContext());

        linear.setOrientation(LinearLayout.VERTICAL);

        ImageView icon = new ImageView(getContext());

        icon.setImageResource(resId);

        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                DimenValues.dp36,
                DimenValues.dp36);


        lpIcon.topMargin = DimenValues.dp14;

        lpIcon.bottomMargin = DimenValues.dp4;

        lpIcon.gravity = Gravity.CENTER_HORIZONTAL;

        linear.addView(icon, lpIcon);


        // Added together with iconViews below, which keeps both lists aligned by index.
        iconResIds.add(resId);

        iconViews.add(icon);


        TextView textView = new TextView(getContext());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        textView.setText(text);

        textView.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams lpText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lpText.gravity = Gravity.CENTER_HORIZONTAL;

        linear.addView(textView, lpText);


        LinearLayout.LayoutParams lpLinear = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);


        // With 16dp on the left and 8dp on the right, neighbouring tiles end up 24dp apart.
        lpLinear.leftMargin = DimenValues.dp16;

        lpLinear.rightMargin = DimenValues.dp8;


        iconRow.addView(linear, lpLinear);

        linear.setOnClickListener(listener);

    }


    /**
     * Finds the clicked tile by comparing each icon's parent with target. Example: clicking the
     * third tile sets iconViews[2] to the selected drawable and resets indexes 0, 1 and 3 to 7
     * from iconResIds.
     */
    private void highlightSelected(LinearLayout target) {
        ImageView current;
        for (int i = 0; i < iconViews.size(); i++) {
            current = iconViews.get(i);
            if (current.getParent() == target) {
                current.setImageResource(R.drawable.bubble_update_motto);
            } else {
                current.setImageResource(iconResIds.get(i));
            }
        }

    }
}
