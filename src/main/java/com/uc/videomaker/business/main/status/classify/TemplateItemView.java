/*
 * Renders one template card: a cover image with a title, an optional Hot or New tag, a button that
 * opens the template, and a tap-to-play GIF preview over the cover. Children stack in the
 * FrameLayout in the order initViews adds them. The preview's view is inserted at index 1, just
 * above the cover and below the rest. The play icon's visibility doubles as the preview state:
 * visible means idle, and hidden means a preview is loading or showing. playGif and resetPreview
 * check this before acting. bind can run again on a recycled view and replaces the template and
 * position that the click handlers use.
 */
package com.uc.videomaker.business.main.status.classify;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.uc.videomaker.R;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.common.network.image.ImageUrl;
import com.uc.videomaker.common.ui.GradientDrawables;
import com.uc.videomaker.common.ui.RoundItemMask;
import com.uc.videomaker.utils.view.ClickUtils;
import com.uc.videomaker.widget.toast.ToastUtils;

public class TemplateItemView extends FrameLayout {
    private ImageView coverView;
    private ImageView gifView;

    private TextView titleView;
    private ImageView loadingView;
    private TextView tagView;

    private ImageView playIcon;

    private TemplateBean template;
    /**
     * Adapter position from the last bind; it is reported to Callback when the cover is tapped.
     */
    private int position;
    private Callback listener;

    public TemplateItemView(Context context, Callback listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    /**
     * Does not stop a running preview; TemplateAdapter calls resetPreview when the view is
     * recycled.
     */
    public void bind(TemplateBean template, int position) {
        this.position = position;
        this.template = template;
        bindTitle();
        loadCover();
        bindTag();
    }

    /**
     * Acts only while a preview is active. It restores the play icon, stops the spinner and
     * schedules removal of the GIF view.
     */
    public void resetPreview() {
        if (playIcon.getVisibility() != View.VISIBLE) {
            playIcon.setVisibility(View.VISIBLE);
            stopLoadingAnimation();
            removeGifView();
        }
    }

    /**
     * Later children draw above earlier ones. The mask covers the cover, title, tag, spinner and
     * play icon, and the start button sits on top of them all.
     */
    private void initViews() {
        createCoverView();
        createTitleView();
        createTagView();
        createLoadingView();
        createPlayIcon();
        createMask();
        createStartButton();
    }

    private void createPlayIcon() {
        playIcon = new ImageView(getContext());
        playIcon.setImageResource(R.drawable.play);
        LayoutParams params = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        params.gravity = Gravity.CENTER;
        addView(playIcon, params);
    }

    private void createCoverView() {
        coverView = new ImageView(getContext());
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setImageResource(R.drawable.default_cover);
        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // playGif does nothing while a preview is already active, but the selection is
                // still reported on every tap.
                playGif();
                listener.onItemSelected(position);
            }
        });
        addView(coverView, TemplateAdapter.itemWidth, TemplateAdapter.itemHeight);
    }

    private void createGifView() {
        gifView = new ImageView(getContext());
        gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 1 puts the preview right above the cover at index 0 and under the title, tag and
        // other overlays. Each preview gets a new view.
        addView(gifView, 1, new FrameLayout.LayoutParams(TemplateAdapter.itemWidth, TemplateAdapter.itemHeight));
        gifView.setVisibility(View.GONE);
    }

    private void removeGifView() {
        // Removal is posted, so it runs after the current call returns. The field keeps pointing
        // at the removed view until the next playGif replaces it.
        post(new Runnable() {
            @Override
            public void run() {
                removeView(gifView);
            }
        });
    }

    private void createTitleView() {
        titleView = new TextView(getContext());
        // The DimenValues size is applied as pixels here, while the tag and button text use dip
        // units.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenValues.dp14);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(DimenValues.dp8, 0, 0, 0);
        titleView.setBackground(GradientDrawables.shadowTopGradient());

        // Full-width strip of height dp32 at the top, with a shadow gradient behind the white
        // text.
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dp32);
        addView(titleView, titleParams);
    }

    private void createTagView() {
        tagView = new TextView(getContext());
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tagView.setTypeface(Typeface.DEFAULT_BOLD);
        tagView.setTextColor(0xFFFFFFFF);
        tagView.setMaxLines(1);
        tagView.setBackground(GradientDrawables.pinkOrangeGradient());
        tagView.setGravity(Gravity.CENTER);

        LayoutParams tagParams = new LayoutParams(DimenValues.dp40, DimenValues.dp20);
        // Top-right corner; hidden until bindTag finds a Hot or New flag.
        tagParams.gravity = Gravity.RIGHT;
        addView(tagView, tagParams);
        tagView.setVisibility(View.GONE);
    }

    private void createLoadingView() {
        loadingView = new ImageView(getContext());
        loadingView.setImageResource(R.drawable.gif_loading);
        LayoutParams params = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        params.gravity = Gravity.CENTER;
        addView(loadingView, params);
        // Hidden until playGif starts the spinner.
        loadingView.setVisibility(View.GONE);
    }

    private void createMask() {
        RoundItemMask mask = new RoundItemMask(getContext());
        // Same size as the cover, drawn over it and its overlays.
        addView(mask, TemplateAdapter.itemWidth, TemplateAdapter.itemHeight);
    }

    private void createStartButton() {
        TextView startButton = new TextView(getContext());
        startButton.setText("Start Making");
        startButton.setTextColor(0xFFFFFFFF);
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        startButton.setGravity(Gravity.CENTER);
        startButton.setTypeface(Typeface.DEFAULT_BOLD);
        startButton.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")},
                DimenValues.dp16));

        LayoutParams params = new LayoutParams(DimenValues.dp120, DimenValues.dp32);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The button is dp32 high and its top sits dp16 above the cover's bottom edge, which
        // centres it on that edge. Example: with itemHeight 896 and dp16 = 48, the top margin is
        // 848.
        params.topMargin = TemplateAdapter.itemHeight - DimenValues.dp16;
        addView(startButton, params);

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickUtils reports a fast repeated click, the tap is ignored.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                TemplateAnalytics.reportIdSelected(template.mTemplateName);
                // Stops the preview before leaving for the template screen.
                resetPreview();
                ActivityLauncher.openTemplate(getContext(),
                        listener.getCategory(),
                        template.mTemplateName,
                        template.mTemplateRes);
            }
        });
    }

    private void bindTitle() {
        titleView.setText(template.mTemplateName);
    }

    private void loadCover() {
        // Loads the cover at high priority with a placeholder. DiskCacheStrategy.DATA keeps the
        // downloaded source on disk, and the request is cleared when the view detaches from its
        // window.
        Glide.with(getContext())
                .load(new ImageUrl(template.mTemplateCover))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.default_cover)
                .priority(Priority.HIGH)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Glide.with(getContext())
                                .load(new ImageUrl(template.mGifUrl))
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .priority(Priority.NORMAL)
                                .preload(TemplateAdapter.itemWidth, TemplateAdapter.itemHeight);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(coverView)
                .clearOnDetach();
    }


    private void playGif() {
        // Ignores taps while a preview is already loading or playing.
        if (playIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        playIcon.setVisibility(View.GONE);

        createGifView();
        startLoadingAnimation();
        // IMMEDIATE priority puts the tapped preview ahead of covers and preloads. The center crop
        // transform is applied only when the result is an animated WebP, so it fills the cell like
        // the cover.
        Glide.with(getContext())
                .load(new ImageUrl(template.mGifUrl))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .priority(Priority.IMMEDIATE)
                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new CenterCrop()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the card returns to idle: the spinner stops, the GIF view is
                        // removed, the play icon shows, and a "network error" toast appears.
                        stopLoadingAnimation();
                        removeGifView();
                        playIcon.setVisibility(VISIBLE);
                        ToastUtils.showToast(getContext(), "network error");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        stopLoadingAnimation();
                        // The GIF view stays hidden until the resource is ready, so the cover
                        // remains visible while it loads.
                        gifView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(gifView)
                .clearOnDetach();
    }

    private void bindTag() {
        // Hot takes precedence: a template flagged both hot and new shows only "Hot".
        if (template.mIsHot == TemplateBean.HOT) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText("Hot");
            tagView.setBackground(GradientDrawables.pinkOrangeGradient());
        } else if (template.mIsNew == TemplateBean.NEW) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText("New");
            tagView.setBackgroundDrawable(GradientDrawables.blueVioletGradient());
        } else {
            tagView.setVisibility(View.GONE);
        }
    }

    private void startLoadingAnimation() {
        // Clears any animation left on the spinner before starting a new one.
        if (loadingView.getAnimation() != null) {
            loadingView.clearAnimation();
        }
        loadingView.setVisibility(View.VISIBLE);
        // One full turn around the spinner's centre every 2000 ms, repeated at constant speed
        // until stopLoadingAnimation cancels it.
        final RotateAnimation animation =
                new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
        animation.setDuration(2000);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(animation);
    }

    private void stopLoadingAnimation() {
        Animation animation = loadingView.getAnimation();
        // cancel is called only for an animation that has started. clearAnimation then detaches it
        // in either case before the spinner is hidden.
        if (animation != null && animation.hasStarted()) {
            animation.cancel();
        }
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Implemented by ClassifyPresenter. onItemSelected receives the tapped position, and
     * getCategory supplies the category passed to ActivityLauncher.
     */
    public interface Callback {
        void onItemSelected(int position);

        String getCategory();
    }
}
