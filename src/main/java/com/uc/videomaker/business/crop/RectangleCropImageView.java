/*
 * Shows a bitmap behind a fixed, centered crop frame and lets the user drag it with one finger and
 * pinch-zoom it, keeping the pan and zoom in one Matrix. The frame is placed at the first measure,
 * and the bitmap is fitted to cover it; that fit is also the smallest scale allowed. When a touch
 * ends, the image snaps back to fill the frame with a short glide, drawn from a separate rectangle
 * while the matrix already holds the end state. getShowAndCropFrame reports the image size and the
 * frame in image coordinates, but only while nothing moves.
 */
package com.uc.videomaker.business.crop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class RectangleCropImageView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    private Bitmap bitmap;
    private ScaleGestureDetector scaleDetector;

    private final Paint paint = new Paint();
    /**
     * Current pan and zoom used to draw the bitmap. Every scale applied here is uniform, so
     * MSCALE_X stands for both axes.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Crop frame in view pixels; it is set on the first measure where it is still empty and is not
     * moved afterwards.
     */
    private final Rect cropRect = new Rect();

    /**
     * Last position of the active pointer; each move is turned into a translation by subtracting
     * it.
     */
    private final PointF lastTouchPoint = new PointF();

    private int coverColor = 0;
    private int frameColor = 0;
    private int lineColor = 0;

    private int frameWidth = 0;
    private int frameHeight = 0;

    private int frameBorderSize = 0;
    private int lineSize = 0;

    private AnimatorSet animator = null;
    /**
     * Fit-to-frame matrix from fitBitmapToFrame; its scale is the smallest one the snap-back
     * leaves in place.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Where the bitmap sits on screen. getBitmapLocation fills it, and during the snap-back
     * applyAnimationFrame does, and onDraw then uses it instead of the matrix.
     */
    private RectF displayRect = new RectF();

    /**
     * Scratch buffer shared by every matrix read; constrainToCrop depends on the order in which it
     * is overwritten.
     */
    private float[] matrixValues = new float[9];

    /**
     * Counts animation updates so that only every third one moves displayRect.
     */
    private int frameCounter = 0;

    private int activePointerId = -1;

    /**
     * True from a down event until an up or cancel; while it is set, getShowAndCropFrame returns
     * null.
     */
    private boolean touching = false;

    public RectangleCropImageView(Context context) {
        super(context);

        this.init(context);
    }

    private void init(Context context) {
        this.paint.setAntiAlias(true);

        this.scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setCoverColor(int coverColor) {
        this.coverColor = coverColor;
        this.invalidate();
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        this.invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        this.invalidate();
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
        this.invalidate();
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
        this.invalidate();
    }

    public void setFrameBorderSize(int frameBorderSize) {
        this.frameBorderSize = frameBorderSize;
        this.invalidate();
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // The frame is placed once, centered. For a 1080-wide view and a 900-wide frame, left is
        // 540 - 450 = 90. A bitmap set before this first measure is fitted here.
        if (this.cropRect.isEmpty()) {
            int centerX = width / 2;
            int centerY = height / 2;
            int halfFrameWidth = this.frameWidth / 2;
            int halfFrameHeight = this.frameHeight / 2;

            this.cropRect.set(
                    centerX - halfFrameWidth,
                    centerY - halfFrameHeight,
                    centerX + halfFrameWidth,
                    centerY + halfFrameHeight);

            this.fitBitmapToFrame();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.bitmap == null) {
            return false;
        }

        // With no image, or while the snap-back runs, the gesture is refused so it cannot fight
        // the animation.
        if (this.animator != null && this.animator.isRunning()) {
            return false;
        }

        // The scale detector sees every event first. Its result is only logged; pinch zoom itself
        // happens in onScale.
        boolean result = this.scaleDetector.onTouchEvent(event);

        int pointerIndex = MotionEventCompat.getActionIndex(event);
        int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

        // getAction() keeps the pointer index in its upper bits, so the pointer down and up cases
        // match only when the changing pointer is at index 0.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.touching = true;

                this.activePointerId = pointerId;

                this.lastTouchPoint.set(
                        event.getX(pointerIndex),
                        event.getY(pointerIndex));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.touching = false;
                // Releasing the image starts the snap-back that keeps the frame covered.
                this.constrainToCrop();
                break;
            case MotionEvent.ACTION_MOVE:
                // For a move the action index is 0, so this checks that the first pointer is the
                // active one. Translation happens only with a single pointer down, but the last
                // point is updated either way, so a later one-finger move starts from the current
                // spot.
                if (pointerId == this.activePointerId) {
                    pointerIndex = MotionEventCompat.findPointerIndex(event, this.activePointerId);

                    float toTouchX = event.getX(pointerIndex);
                    float toTouchY = event.getY(pointerIndex);

                    if (event.getPointerCount() == 1) {
                        float dx = toTouchX - this.lastTouchPoint.x;
                        float dy = toTouchY - this.lastTouchPoint.y;

                        this.matrix.postTranslate(dx, dy);

                        this.invalidate();
                    }

                    this.lastTouchPoint.set(toTouchX, toTouchY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                this.handlePointerUp(event);
                break;
            default:
                break;
        }

        Log.d("RectangleCropImageView", "detector result: " + result + "\tevent: " + event.toString());

        return true;
    }

    /**
     * When the active pointer lifts, the pointer at index 1 takes over if the lifted one was at
     * index 0, and otherwise the pointer at index 0 does. Its position becomes the new reference,
     * so the next move does not jump.
     */
    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = MotionEventCompat.getActionIndex(event);
        int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

        if (pointerId == this.activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
            this.lastTouchPoint.set(
                    MotionEventCompat.getX(event, newPointerIndex) + 0.5f,
                    MotionEventCompat.getY(event, newPointerIndex) + 0.5f);
        }
    }

    /**
     * Snaps the image back after a gesture. If it was zoomed below the fitted scale in
     * savedMatrix, it is first regrown to that scale about its current center, then shifted so no
     * side of the frame is left uncovered. With the frame spanning x 100 to 400 and the image's
     * left edge at 120, dx is 100 - 120 = -20, so the center moves 20 pixels left. The matrix
     * jumps straight to the end state; the animation only moves displayRect.
     */
    private void constrainToCrop() {
        this.getBitmapLocation();

        // matrixValues still holds the current matrix here, as read by getBitmapLocation. The next
        // read overwrites it with the baseline, so these two reads must stay in this order.
        float fromScale = this.matrixValues[Matrix.MSCALE_X];
        float toScale;

        this.savedMatrix.getValues(this.matrixValues);
        toScale = this.matrixValues[Matrix.MSCALE_X];

        float toWidth = this.bitmap.getWidth() * toScale;
        float toHeight = this.bitmap.getHeight() * toScale;

        float fromCenterX = (this.displayRect.left + this.displayRect.right) / 2;
        float fromCenterY = (this.displayRect.top + this.displayRect.bottom) / 2;

        float toCenterX;
        float toCenterY;

        RectF scaledRect = new RectF();

        // Below the baseline, the coverage check uses the image as it will be once regrown around
        // the same center.
        if (fromScale < toScale) {
            float halfToWidth = toWidth / 2;
            float halfToHeight = toHeight / 2;

            scaledRect.set(fromCenterX - halfToWidth,
                    fromCenterY - halfToHeight,
                    fromCenterX + halfToWidth,
                    fromCenterY + halfToHeight);
        } else {
            scaledRect.set(this.displayRect);
        }

        if (scaledRect.left > this.cropRect.left || scaledRect.right < this.cropRect.right) {
            float dx;

            // A gap on the left moves the image left onto the frame's left edge; otherwise the gap
            // is on the right and moves the image right.
            if (scaledRect.left > this.cropRect.left) {
                dx = this.cropRect.left - scaledRect.left;
            } else {
                dx = this.cropRect.right - scaledRect.right;
            }

            toCenterX = dx + fromCenterX;
        } else {
            toCenterX = fromCenterX;
        }

        if (scaledRect.top > this.cropRect.top || scaledRect.bottom < this.cropRect.bottom) {
            float dy;

            if (scaledRect.top > this.cropRect.top) {
                dy = this.cropRect.top - scaledRect.top;
            } else {
                dy = this.cropRect.bottom - scaledRect.bottom;
            }

            toCenterY = dy + fromCenterY;
        } else {
            toCenterY = fromCenterY;
        }

        // The image already covers the frame and is not below the baseline scale, so nothing is
        // corrected and no animation starts.
        if (fromCenterX == toCenterX && fromCenterY == toCenterY && fromScale >= toScale) {
            return;
        }

        if (fromScale < toScale) {
            // Restarts from the baseline matrix and moves its center onto the target center, so
            // the image keeps the baseline scale at the corrected position.
            this.matrix.reset();
            this.matrix.set(this.savedMatrix);
            this.getBitmapLocation();
            this.matrix.postTranslate(
                    toCenterX - this.displayRect.centerX(),
                    toCenterY - this.displayRect.centerY());
        } else {
            this.matrix.postTranslate(toCenterX - fromCenterX, toCenterY - fromCenterY);
        }

        // Three 300 ms animators, for center x, center y and scale, run together. Each listener
        // reads the current values of all three.
        this.animator = new AnimatorSet();
        this.animator.setDuration(300);
        final ValueAnimator animX = ValueAnimator.ofFloat(fromCenterX, toCenterX);
        final ValueAnimator animY = ValueAnimator.ofFloat(fromCenterY, toCenterY);
        // Scale animates only when growing back to the baseline; otherwise start and end are both
        // the current scale.
        final ValueAnimator animScale = ValueAnimator.ofFloat(fromScale, fromScale < toScale ? toScale : fromScale);

        animX.setDuration(this.animator.getDuration());
        animX.setInterpolator(new DecelerateInterpolator());
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectangleCropImageView.this.applyAnimationFrame(
                        (float) animX.getAnimatedValue(),
                        (float) animY.getAnimatedValue(),
                        (float) animScale.getAnimatedValue());
            }
        });

        animY.setDuration(this.animator.getDuration());
        animY.setInterpolator(new DecelerateInterpolator());
        animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectangleCropImageView.this.applyAnimationFrame(
                        (float) animX.getAnimatedValue(),
                        (float) animY.getAnimatedValue(),
                        (float) animScale.getAnimatedValue());
            }
        });

        animScale.setDuration(this.animator.getDuration());
        animScale.setInterpolator(new DecelerateInterpolator());
        animScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RectangleCropImageView.this.applyAnimationFrame(
                        (float) animX.getAnimatedValue(),
                        (float) animY.getAnimatedValue(),
                        (float) animScale.getAnimatedValue());
            }
        });

        // Clearing the field on end or cancel switches onDraw back to the matrix, which already
        // holds the final position, and lets touches through again.
        this.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                RectangleCropImageView.this.animator = null;
                RectangleCropImageView.this.invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                RectangleCropImageView.this.animator = null;
                RectangleCropImageView.this.invalidate();
            }
        });
        this.animator.playTogether(animX, animY, animScale);

        this.animator.start();
    }

    /**
     * Rebuilds displayRect around the given center at the given scale. Every update of all three
     * animators calls this, and only every third call is applied. For example, a 1000x500 bitmap
     * at scale 0.8 centered at (540, 800) spans x 140 to 940 and y 600 to 1000.
     */
    private void applyAnimationFrame(float centerX, float centerY, float scale) {
        ++this.frameCounter;

        if (this.frameCounter % 3 != 0) {
            return;
        }

        float halfWidth = this.bitmap.getWidth() * scale / 2;
        float halfHeight = this.bitmap.getHeight() * scale / 2;

        this.displayRect.set(centerX - halfWidth,
                centerY - halfHeight,
                centerX + halfWidth,
                centerY + halfHeight);

        this.invalidate();
    }

    /**
     * A bitmap that arrives after the first measure is fitted right away; before that, onMeasure
     * fits it once the frame exists. postInvalidate can be called from a non-UI thread.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (!this.cropRect.isEmpty()) {
            this.fitBitmapToFrame();
        }

        this.postInvalidate();
    }

    /**
     * Scales the bitmap to cover the frame and trims the overflowing side equally. A 1000x500
     * image in a 300x400 frame has ratio 2 > 0.75, so scale = 400 / 500 = 0.8, width 800, and x =
     * frame left - (800 - 300) / 2 = left - 250. Both matrices receive this result, which discards
     * any pan or zoom.
     */
    private void fitBitmapToFrame() {
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            return;
        }

        this.matrix.reset();
        this.savedMatrix.reset();

        float imageWidth = this.bitmap.getWidth();
        float imageHeight = this.bitmap.getHeight();

        float frameWidth = this.cropRect.width();
        float frameHeight = this.cropRect.height();

        float imageRatio = imageWidth / imageHeight;
        float frameRatio = frameWidth / frameHeight;

        float targetScale;
        float targetX;
        float targetY;

        if (imageRatio > frameRatio) {
            targetScale = frameHeight / imageHeight;
            targetY = this.cropRect.top;
            targetX = this.cropRect.left - (imageWidth * targetScale - frameWidth) / 2;
        } else {
            targetScale = frameWidth / imageWidth;
            targetX = this.cropRect.left;
            targetY = this.cropRect.top - (imageHeight * targetScale - frameHeight) / 2;
        }

        this.matrix.postScale(targetScale, targetScale);
        this.matrix.postTranslate(targetX, targetY);

        this.savedMatrix.set(this.matrix);
    }

    /**
     * Returns the scaled image as a rectangle at the origin and the frame in that image's
     * coordinates. It returns null with no bitmap, mid-touch or mid-animation. With scale 0.8 and
     * translation (-150, 200), a frame left of 100 becomes 100 - (-150) = 250.
     */
    public RectF[] getShowAndCropFrame() {
        if (this.bitmap == null) {
            return null;
        }

        if (this.touching) {
            return null;
        }

        if (this.animator != null && this.animator.isRunning()) {
            return null;
        }

        Matrix toMatrix = new Matrix(this.matrix);
        toMatrix.getValues(this.matrixValues);

        float toScale = this.matrixValues[Matrix.MSCALE_X];
        float toX = this.matrixValues[Matrix.MTRANS_X];
        float toY = this.matrixValues[Matrix.MTRANS_Y];

        float width = this.bitmap.getWidth() * toScale;
        float height = this.bitmap.getHeight() * toScale;

        RectF svgFrame = new RectF(0, 0, width, height);
        RectF cropFrame = new RectF(
                this.cropRect.left - toX,
                this.cropRect.top - toY,
                this.cropRect.right - toX,
                this.cropRect.bottom - toY);

        return new RectF[]{svgFrame, cropFrame};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.paint.reset();
        this.paint.setAntiAlias(true);

        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.paint.setStyle(Paint.Style.FILL);

            // During the snap-back the bitmap is stretched into displayRect; otherwise the matrix
            // places it.
            if (this.animator != null && this.animator.isRunning()) {
                canvas.drawBitmap(this.bitmap, null, this.displayRect, this.paint);
            } else {
                canvas.drawBitmap(this.bitmap, this.matrix, this.paint);
            }
        }

        this.paint.setColor(this.frameColor);
        this.paint.setStrokeWidth(this.frameBorderSize);
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(this.cropRect, this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.lineColor);
        this.paint.setStrokeWidth(this.lineSize);

        // Guide lines sit one third in from each frame edge, computed from frameWidth and
        // frameHeight with integer division.
        float lineY = this.cropRect.top + this.frameHeight / 3;
        canvas.drawLine(this.cropRect.left, lineY, this.cropRect.right, lineY, this.paint);

        lineY = this.cropRect.bottom - this.frameHeight / 3;
        canvas.drawLine(this.cropRect.left, lineY, this.cropRect.right, lineY, this.paint);

        float lineX = this.cropRect.left + this.frameWidth / 3;
        canvas.drawLine(lineX, this.cropRect.top, lineX, this.cropRect.bottom, this.paint);

        lineX = this.cropRect.right - this.frameWidth / 3;
        canvas.drawLine(lineX, this.cropRect.top, lineX, this.cropRect.bottom, this.paint);

        // Four cover rectangles shade the areas above, left of, below and right of the frame, each
        // drawn one pixel away from the frame edge.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.coverColor);
        canvas.drawRect(0F, 0F,
                this.getWidth(), this.cropRect.top - 1,
                this.paint);
        canvas.drawRect(0, this.cropRect.top - 1, this.cropRect.left - 1, this.cropRect.bottom + 1, this.paint);
        canvas.drawRect(0F, this.cropRect.bottom + 1,
                this.getWidth(), this.getHeight(),
                this.paint);
        canvas.drawRect(this.cropRect.right + 1, this.cropRect.top - 1,
                this.getWidth(), this.cropRect.bottom + 1,
                this.paint);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (this.bitmap == null) {
            return false;
        }

        if (this.animator != null && this.animator.isRunning()) {
            return false;
        }

        // Zooms about the pinch focus point by multiplying into the current matrix. No bound is
        // applied here; on release, constrainToCrop restores the lower bound.
        this.matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        this.invalidate();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (this.bitmap == null) {
            return false;
        }

        if (this.animator != null && this.animator.isRunning()) {
            return false;
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Copies the current matrix into displayRect, assuming a uniform scale and no rotation. It
     * leaves the matrix values in matrixValues for the caller.
     */
    private void getBitmapLocation() {
        this.matrix.getValues(this.matrixValues);

        float scale = this.matrixValues[Matrix.MSCALE_X];
        float left = this.matrixValues[Matrix.MTRANS_X];
        float top = this.matrixValues[Matrix.MTRANS_Y];

        float width = this.bitmap.getWidth() * scale;
        float height = this.bitmap.getHeight() * scale;

        this.displayRect.set(left, top, left + width, top + height);
    }
}
