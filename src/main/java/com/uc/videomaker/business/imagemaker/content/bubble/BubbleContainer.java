/*
 * An image view that loads one page's picture with Glide, fitted and centered, and draws that
 * page's bubbles over it. It tracks one active bubble. A press inside a bubble's bounds selects
 * it, then each touch goes to that bubble's handles first and otherwise to scale, rotation and
 * scroll detectors that transform it. getMakeImage renders the image and any non-placeholder
 * bubbles into a bitmap the size of the drawable's bounds.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.bumptech.glide.Glide;
import com.uc.videomaker.business.imagemaker.content.ContentItem;
import com.uc.videomaker.common.gesture.RotationGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * bubble 方法  图片编辑基本方法
 * 涉及手势处理
 * 手势放大 缩小 旋转 ，绘图，
 */
public class BubbleContainer extends AppCompatImageView implements Bubble.BubbleActionListener {

    /**
     * Hit testing follows this list and stops at the first match, so the earliest bubble wins an
     * overlapping press even though later ones are drawn on top.
     */
    private List<Bubble> bubbles = new ArrayList<>();

    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotateDetector;
    private GestureDetectorCompat gestureDetector;

    /**
     * This is the target of all gestures. It is null after a removal or when no bubble starts
     * selected, and then touches fall through to the image view.
     */
    private Bubble activeBubble;

    /**
     * Cleared on the first draw that has a drawable, so the image rectangle is handed to the
     * bubbles only once.
     */
    private boolean needsLayout = true;

    private BubbleEditListener listener;

    public BubbleContainer(Context context, ContentItem info, BubbleEditListener listener) {
        super(context);

        this.listener = listener;

        loadImage(info.text);
        addBubbles(info.bubbles);
        setupGestures();
    }

    /**
     * Selects the copy bubble and deselects every other bubble. If no copy bubble remains, all
     * bubbles end up deselected and activeBubble stays as it was.
     */
    public void setCopyText(String copyText) {
        for (Bubble bubble : bubbles) {
            if (bubble.isCopyType()) {
                activeBubble = bubble;
                bubble.setSelected(true);
                bubble.setText(copyText);
            } else {
                bubble.setSelected(false);
            }
        }
    }

    /**
     * Unlike setCopyText, this leaves selection flags alone. The name bubble becomes the gesture
     * target but shows handles only if it was already selected.
     */
    public void setNameText(String nameText) {
        for (Bubble bubble : bubbles) {
            if (bubble.isNameType()) {
                activeBubble = bubble;
                bubble.setText(nameText);
            }
        }
    }

    public Bitmap getMakeImage() {
        int width = getDrawable().getBounds().width();
        int height = getDrawable().getBounds().height();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        getDrawable().draw(canvas);
        // ImageView会居中显示图片，原始画布左上角并不是Bitmap的坐标原点，这里进行坐标转换
        canvas.translate(-(getWidth() - width) / 2, -(getHeight() - height) / 2);

        for (Bubble bubble : bubbles) {
            // Exporting is switched on just for this draw, so placeholders and handles are left
            // out. It is then switched off so on-screen drawing keeps its handles.
            bubble.setExporting(true);
            bubble.draw(canvas);
            bubble.setExporting(false);
        }

        return bitmap;
    }

    @Override
    public void onRemove(Bubble bubble) {
        bubbles.remove(bubble);
        // With no active bubble, gestures stop until another bubble is pressed.
        activeBubble = null;

        invalidate();
    }

    @Override
    public void onEdit(BubbleInfo info) {
        listener.onEdit(info);
    }

    public interface BubbleEditListener {
        void onEdit(BubbleInfo bubble);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Selection is updated first, so the same press that picks a bubble also starts its
        // gesture.
        dispatchDown(event);

        if (activeBubble == null) {
            return super.onTouchEvent(event);
        }

        // The detectors see only events that no handle claimed. Returning true even then keeps the
        // rest of the gesture coming to this view.
        if (!activeBubble.handleTouch(event)) {
            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bubbles wait for the image, because their layout needs the image rectangle.
        if (getDrawable() != null) {
            ensureLayout();
            drawBubbles(canvas);
        }
    }

    private void loadImage(String path) {
        setScaleType(ScaleType.FIT_CENTER);
        Glide.with(this).load(path).into(this);
    }

    private void addBubbles(List<BubbleInfo> infos) {
        for (BubbleInfo info : infos) {
            Bubble bubble = new Bubble(this, info, this);
            bubbles.add(bubble);
            if (info.selected) {
                // If several infos are marked selected, the last one becomes active.
                activeBubble = bubble;
            }
        }
    }

    private void setupGestures() {
        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        activeBubble.scale(detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                });
        rotateDetector = new RotationGestureDetector(getContext(),
                new RotationGestureDetector.Listener() {
                    @Override
                    public boolean onRotate(RotationGestureDetector detector) {
                        activeBubble.rotate(-detector.getRotationDegrees());
                        return true;
                    }

                    @Override
                    public boolean onRotationStart(RotationGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onRotationEnd(RotationGestureDetector detector) {

                    }
                });
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                // Scroll distances are the previous position minus the current one, so negating
                // them gives the finger's movement.
                activeBubble.translate(-distanceX, -distanceY);
                return true;
            }
        });
    }

    private void dispatchDown(MotionEvent event) {
        // Only a press changes selection. A press outside every bubble keeps the current selection
        // and active bubble.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }

        boolean needsInvalidate = false;
        boolean hit = false;

        for (Bubble bubble : bubbles) {
            if (bubble.contains(event.getX(), event.getY())) {
                needsInvalidate = true;
                hit = true;
                bubble.setSelected(true);
                activeBubble = bubble;
                break;
            }
        }

        if (hit) {
            for (Bubble bubble : bubbles) {
                if (bubble != activeBubble) {
                    bubble.setSelected(false);
                }
            }
        }

        if (needsInvalidate) {
            postInvalidate();
        }
    }

    private void ensureLayout() {
        if (!needsLayout) {
            return;
        }

        needsLayout = false;
        for (Bubble bubble : bubbles) {
            bubble.setTextBounds(computeImageRect());
        }
    }

    private void drawBubbles(Canvas canvas) {
        for (Bubble bubble : bubbles) {
            bubble.draw(canvas);
        }
    }

    private Rect computeImageRect() {
        Rect r = new Rect();
        // Centers the drawable's bounds in the view. For example, a 1080-wide view and a 720-wide
        // drawable give left 180 and right 900.
        r.left = (getWidth() - getDrawable().getBounds().width()) / 2;
        r.right = r.left + getDrawable().getBounds().width();
        r.top = (getHeight() - getDrawable().getBounds().height()) / 2;
        r.bottom = r.top + getDrawable().getBounds().height();

        return r;
    }
}
