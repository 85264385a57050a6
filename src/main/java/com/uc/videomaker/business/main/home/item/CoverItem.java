/*
 * Builds one template tile. A cover frame holds the image, a title over a top gradient and a
 * duration over a bottom gradient, with a dp40 "Start Making" footer below it, and a RoundItemMask
 * overlay covers everything. bind fills the tile from a TemplateBean and loads its cover with
 * Glide. Once the image is ready, the tile triggers that template's download through
 * DownloadHelper.
 */
package com.uc.videomaker.business.main.home.item;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.uc.videomaker.R;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;
import com.uc.videomaker.common.ui.RoundItemMask;
import com.uc.videomaker.utils.TimeUtils;

public class CoverItem extends FrameLayout {

    private ImageView coverImage;
    private TextView titleView;
    private TextView durationView;
    /**
     * Bean from the latest bind. The Glide callback reads this field rather than the bind
     * argument, so it acts on whichever template is bound when the image arrives.
     */
    private TemplateBean template;
    
    /**
     * Cover frame size in pixels, given by the caller; the footer's dp40 comes on top of
     * itemHeight.
     */
    private int itemWidth;
    private int itemHeight;

    public CoverItem(Context context, int itemWidth, int itemHeight) {
        super(context);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        initViews();
    }

    void bind(TemplateBean bean) {
        this.template = bean;
        durationView.setVisibility(VISIBLE);
        titleView.setText(bean.mTemplateName);
        // Shows minutes, an apostrophe, then seconds, each formatted by TimeUtils from mDuration.
        String duration = TimeUtils.toMinutesString(bean.mDuration)
                + "'"
                + TimeUtils.toSecondsString(bean.mDuration);
        durationView.setText(duration);

        // Glide.with(this) ties the request to this view. clearOnDetach below also clears the
        // request when the view leaves the window, and the placeholder shows until the image
        // loads.
        Glide.with(this)
                .load(bean.mTemplateCover)
                .placeholder(R.drawable.default_cover)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // once the cover is shown, fetch the template's replace image
                        DownloadHelper.toggleDownload(template);
                        // Returning false lets Glide still put the image into coverImage.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false keeps Glide's default failure handling, and no download
                        // is started.
                        return false;
                    }
                })
                .into(coverImage)
                .clearOnDetach();
    }

    private void initViews() {
        addContentLayout();
        // The mask is added last, so it draws above the content.
        addMask();
    }

    private void addContentLayout() {
        LinearLayout vertical = new LinearLayout(getContext());
        vertical.setOrientation(LinearLayout.VERTICAL);
        addView(vertical, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addCover(vertical);
        addFooter(vertical);
    }

    private void addMask() {
        View round = new RoundItemMask(getContext());
        addView(round, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void addCover(LinearLayout vertical) {
        FrameLayout cover = new FrameLayout(getContext());
        // The cover frame takes exactly the given size, and the footer follows below it in the
        // vertical layout.
        vertical.addView(cover, new LinearLayout.LayoutParams(itemWidth, itemHeight));
        addImageView(cover);
        addTitle(cover);
        addDuration(cover);
    }

    private void addFooter(LinearLayout vertical) {
        TextView footer = new TextView(getContext());
        footer.setText("Start Making");
        footer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        footer.setTextColor(Color.BLACK);
        footer.setTypeface(Typeface.DEFAULT_BOLD);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(DimenValues.dp8, 0, 0, 0);
        footer.setBackgroundColor(Color.TRANSPARENT);
        // setCompoundDrawables draws within the drawable's bounds, so the bounds are set to its
        // intrinsic size first; with empty bounds the arrow would not show.
        Drawable drawable = getResources().getDrawable(R.drawable.more_arrow);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        footer.setCompoundDrawables(null, null, drawable, null);
        vertical.addView(footer, LayoutParams.MATCH_PARENT, DimenValues.dp40);
    }

    private void addImageView(FrameLayout cover) {
        coverImage = new ImageView(getContext());
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Default image until bind's Glide request replaces it.
        coverImage.setImageResource(R.drawable.default_cover);
        cover.addView(coverImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void addTitle(FrameLayout cover) {
        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(
                DimenValues.dp8, DimenValues.dp8, 0, DimenValues.dp13);
        titleView.setBackground(GradientDrawables.shadowTopGradient());
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // The title and duration both overlay the image: the title sits at the top and the
        // duration is pinned to the bottom.
        cover.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void addDuration(FrameLayout cover) {
        durationView = new TextView(getContext());
        durationView.setMaxLines(1);
        Drawable drawable = getResources().getDrawable(R.drawable.play_small);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        durationView.setCompoundDrawables(drawable, null, null, null);
        durationView.setCompoundDrawablePadding(DimenValues.dp2);
        durationView.setBackground(GradientDrawables.shadowBottomGradient());
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        durationView.setTextColor(Color.WHITE);
        durationView.setPadding(
                DimenValues.dp8, DimenValues.dp18, 0, DimenValues.dp8);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        cover.addView(durationView, lp);
    }
}
