/*
 * Full-screen overlay for picking an image, with a title strip that hides it and a three-column
 * grid of thumbnails. show() and hide() slide it vertically over 300 ms. A grid tap sets the
 * selected flag and reports the image to the listener. When the hide animation finishes, the panel
 * resets the grid scroll, goes GONE and reports whether an image was picked.
 */
package com.uc.videomaker.business.template.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

import java.util.List;

/**
 * 模版编辑面板
 */
class TemplatePanel extends FrameLayout {
    // 监听
    private PanelListener listener;
    // 组件
    private GridView gridView;
    private ImageGridAdapter adapter;
    // 记录是否选中图片
    private boolean selected = false;

    public TemplatePanel(Context context, PanelListener listener) {
        super(context);
        this.listener = listener;
        setupViews();
    }

    void setImages(List<String> images) {
        adapter.setImages(images);
    }

    boolean isPanelShown() {
        // While either slide animation runs, translationY is not 0, so the panel does not count as
        // shown.
        return getVisibility() == View.VISIBLE && getTranslationY() == 0;
    }

    void show() {
        // Cleared on every show so onPanelHidden reports only a pick made during this showing.
        selected = false;
        setVisibility(VISIBLE);

        // 添加过程动画
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "translationY", ScreenUtils.getScreenHeight(), 0);
        // Slides up from one screen height below to 0. The listener is told right away, not when
        // the animation ends.
        oa.setDuration(300);
        oa.start();

        listener.onPanelShown();
    }

    void hide() {
        // 消失过程动画
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "translationY", 0, ScreenUtils.getScreenHeight());
        // The reverse slide; the panel stays VISIBLE until the animation ends.
        oa.setDuration(300);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Deferred with post, so the reset, the GONE state and the listener call run after
                // the animation callback returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.scrollTo(0, 0);
                        setVisibility(GONE);
                        listener.onPanelHidden(selected);
                    }
                });
            }
        });
        oa.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击Title区域隐藏编辑面板
        if (event.getAction() == MotionEvent.ACTION_DOWN && (int) event.getY() < DimenValues.dp54 && isPanelShown()) {
            // A press in the top dp54 that no child consumed hides the panel. The title strip at
            // dp48 takes its own clicks, so this mostly covers the empty band above it.
            hide();
            return true;
        }

        return super.onTouchEvent(event);
    }

    private void setupViews() {
        setVisibility(GONE);// 默认隐藏
        // A translucent backdrop over the area above the title strip.
        setBackgroundColor(Color.parseColor("#CD191B25"));

        addCloseButton();
        addGridView();
    }

    private void addCloseButton() {
        // 选图面板顶部
        FrameLayout titleView = new FrameLayout(getContext());
        titleView.setBackgroundColor(Color.parseColor("#191B25"));
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // 隐藏面板
        ImageView backView = new ImageView(getContext());
        backView.setImageResource(R.drawable.arrow_hide);
        LayoutParams lp = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        lp.gravity = Gravity.CENTER;
        titleView.addView(backView, lp);

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.dp48);
        // The title strip is dp48 tall and sits dp48 from the top, so it ends at dp48 plus dp48.
        lp.topMargin = DimenValues.dp48;
        addView(titleView, lp);
    }

    private void addGridView() {
        FrameLayout contentView = new FrameLayout(getContext());
        contentView.setBackgroundColor(Color.parseColor("#191B25"));

        // 图片网格视图，3列
        gridView = new GridView(getContext());
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(3);
        gridView.setClipToPadding(false);
        gridView.setHorizontalSpacing(DimenValues.dp3);
        gridView.setVerticalSpacing(DimenValues.dp3);
        gridView.setVerticalScrollBarEnabled(false);

        adapter = new ImageGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before the callback, because the controller then calls hide() and the flag
                // must be true when onPanelHidden fires.
                selected = true;
                TemplateAnalytics.reportTypeIdShared(TemplatePresenter.classifyName, TemplatePresenter.templateName);
                listener.onItemSelected((String) adapter.getItem(position));
            }
        });

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The grid begins at dp54 plus dp48, a little below the end of the title strip.
        lp.topMargin = DimenValues.dp54 + DimenValues.dp48;
        addView(gridView, lp);
    }

    /**
     * Implemented by TemplateController; onPanelShown fires as the show animation starts, and
     * onPanelHidden fires after the hide animation ends.
     */
    interface PanelListener {
        void onItemSelected(String image);

        void onPanelShown();

        void onPanelHidden(boolean selected);
    }
}
