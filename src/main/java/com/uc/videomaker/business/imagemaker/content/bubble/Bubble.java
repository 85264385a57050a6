/*
 * One text bubble drawn over an image. Its text is rendered through an off-screen TextView into a
 * cached bitmap, which is then drawn with the scale, rotation and offset stored in its BubbleInfo.
 * When selected and not exporting, it also draws a dashed border plus close, edit and transform
 * handles. Touches go first to the three handles; anything they decline is checked for a tap,
 * which asks the listener to edit. Transform callbacks change the info and request a redraw of the
 * container.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

/**
 * 文字气泡：绘制文字、虚线边框以及变换、编辑、关闭按钮
 */
public class Bubble implements Renderable, BubbleTransformListener {

    /**
     * Side of each square handle icon. It is also subtracted when measuring and placing the text.
     */
    public static final int HANDLE_SIZE = DimenValues.dp20;

    private View container;

    private BubbleInfo info;
    private BubbleActionListener listener;

    /**
     * The scaled, unrotated rectangle of the bubble in container coordinates. It is recomputed on
     * each draw and shared by reference with all three handles.
     */
    private RectF bounds;
    private Rect textBounds;
    private Matrix matrix;

    /**
     * The text that the cached bitmap and layout were built for; a mismatch makes the next draw
     * re-render.
     */
    private String lastText;

    private Bitmap textBitmap;

    private Paint borderPaint;

    private BubbleControl closeHandle;
    private BubbleControl editHandle;
    private BubbleControl transformHandle;

    private TouchTracker touchTracker;

    /**
     * While true, placeholder bubbles are skipped and handles are left out, so exported images
     * carry only real text.
     */
    private boolean exporting = false;

    Bubble(View container, BubbleInfo info, BubbleActionListener listener) {
        this.container = container;
        this.info = info;
        this.listener = listener;

        bounds = new RectF();
        matrix = new Matrix();
        touchTracker = new TouchTracker();

        initPaint();
        initHandles();
    }

    boolean contains(float x, float y) {
        return bounds.contains(x, y);
    }

    void setExporting(boolean exporting) {
        this.exporting = exporting;
    }

    void setSelected(boolean selected) {
        info.selected = selected;
    }

    /**
     * Must be called before the first draw, because layoutText reads the top and bottom of this
     * rectangle.
     */
    void setTextBounds(Rect bounds) {
        this.textBounds = bounds;
    }

    /**
     * Null or empty text restores the type's placeholder wording and flag. Either way the text
     * changes, so the next draw rebuilds the bitmap with placeholder or normal styling.
     */
    void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            info.text = info.type == 1 ? "Please enter a copy" : "Enter your name";
            info.placeholder = true;
        } else {
            info.text = text;
            info.placeholder = false;
        }

        container.postInvalidate();
    }

    boolean isCopyType() {
        return info.type == 1;
    }

    boolean isNameType() {
        return info.type == 2;
    }

    @Override
    public void draw(Canvas canvas) {
        // refreshText returns false only for a placeholder during export, and then nothing is
        // drawn.
        if (!refreshText()) {
            return;
        }

        canvas.save();

        drawContent(canvas);

        canvas.restore();
    }

    public boolean handleTouch(MotionEvent event) {
        // Handles are asked in the order transform, close, edit, and the first to claim the event
        // stops the rest. Only unclaimed events go to tap detection, and false lets the container
        // feed them to its gesture detectors.
        if (!transformHandle.handleTouch(event) && !closeHandle.handleTouch(event)
                && !editHandle.handleTouch(event)) {
            dispatchTouch(event);
            return false;
        }
        return true;
    }

    @Override
    public void rotate(float delta) {
        // The remainder keeps rotation strictly between -360 and 360. For example, 350 plus 20
        // gives 10.
        info.rotation = (info.rotation + delta) % 360;
        container.postInvalidate();
    }

    public void translate(float tx, float ty) {
        info.x += tx;
        info.y += ty;

        // Position is clamped to the range set in layoutText. For example, with maxX 620, moving x
        // from 610 by 30 stops at 620.
        info.x = Math.max(info.x, info.minX);
        info.x = Math.min(info.x, info.maxX);
        info.y = Math.max(info.y, info.minY);
        info.y = Math.min(info.y, info.maxY);

        container.postInvalidate();
    }

    @Override
    public void scale(float scale) {
        // Scale multiplies onto the current value with no bound. For example, two pinch steps of
        // 1.1 give 1.21.
        info.scale *= scale;
        container.postInvalidate();
    }

    private void dispatchTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchTracker.recordDown(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release within the system touch slop of the press counts as a tap and opens
                // editing; a cancel is judged the same way.
                if (touchTracker.isTap(event)) {
                    listener.onEdit(info);
                }
                break;
        }
    }

    private boolean refreshText() {
        if (exporting && info.placeholder) {
            return false;
        }

        // The bitmap is rebuilt only when the text changes; moves, turns and scaling reuse it.
        if (info.text.equals(lastText)) {
            return true;
        }

        TextView textView = renderTextView();
        // layoutText resets x and y, so any new text moves the bubble back to its type's default
        // spot.
        layoutText(textView.getMeasuredWidth(), textView.getMeasuredHeight());
        return true;
    }

    private void drawContent(Canvas canvas) {
        drawBitmap(canvas);
        updateBounds();
        drawHandles(canvas);
    }

    private void initPaint() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DimenValues.dp2);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{
                DimenValues.dp7, DimenValues.dp3
        }, 0));
    }

    private TextView createTextView() {
        TextView view = new TextView(container.getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setPadding(DimenValues.dp24, DimenValues.dp16, DimenValues.dp24, DimenValues.dp16);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(DimenValues.dp3, 0, DimenValues.dp2, Color.parseColor("#7f000000"));  // 气泡tips阴影

        if (info.placeholder) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(Color.parseColor("#B3FFFFFF"));
        } else {
            view.setTextColor(Color.WHITE);
        }
        return view;
    }

    private void initHandles() {
        closeHandle = new CloseControl(container.getContext().getResources().getDrawable(
                R.drawable.bubble_close), info, bounds, new ActionListener() {
            @Override
            public void onAction() {
                listener.onRemove(Bubble.this);
            }
        });
        editHandle = new EditControl(container.getContext().getResources().getDrawable(
                R.drawable.bubble_edit), info, bounds, new ActionListener() {
            @Override
            public void onAction() {
                listener.onEdit(info);
            }
        });
        transformHandle = new BubbleGestureHandler(container.getContext().getResources()
                .getDrawable(R.drawable.bubble_transform), info, bounds, this);
    }

    private TextView renderTextView() {
        if (textBitmap != null) {
            textBitmap.recycle();
        }

        TextView textView = createTextView();
        textView.setScaleX(info.scale);
        textView.setScaleY(info.scale);

        // Width is capped at the container width minus two handle sizes and height at the
        // container height. Longer text wraps instead.
        int w = View.MeasureSpec.makeMeasureSpec(container.getWidth() - HANDLE_SIZE * 2, View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST);
        textView.setText(info.text);
        textView.measure(w, h);

        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        textView.layout(0, 0, width, height);

        textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBitmap);
        textCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        textView.draw(textCanvas);

        return textView;
    }

    private void layoutText(int width, int height) {
        // Type 1 is centered, with the handle size taken off both axes. Type 2 is centered
        // horizontally, with its bottom half a handle above the image's bottom edge. For example,
        // a 720 container, 200 text and 40 handle give x = (720 - 200 - 40) / 2 = 240.
        if (info.type == 1) {
            info.x = (container.getWidth() - width - HANDLE_SIZE) / 2f;
            info.y = (container.getHeight() - height - HANDLE_SIZE) / 2f;
        } else if (info.type == 2) {
            info.x = (container.getWidth() - width - HANDLE_SIZE) / 2f;
            info.y = textBounds.bottom - height - HANDLE_SIZE / 2f;
        }

        // These limits keep the bubble's center inside the container horizontally and inside the
        // image vertically. For example, width 200 in a 720 container lets x run from -100 to 620.
        info.minX = -width / 2f;
        info.maxX = info.minX + container.getWidth();
        info.minY = textBounds.top - height / 2f;
        info.maxY = textBounds.bottom - height / 2f;

        lastText = info.text;
    }

    private void drawBitmap(Canvas canvas) {
        float px = textBitmap.getWidth() / 2f;
        float py = textBitmap.getHeight() / 2f;

        // Scale and rotation pivot on the bitmap's center before the translate to x, y, so neither
        // moves the bubble's center.
        matrix.reset();
        matrix.postScale(info.scale, info.scale, px, py);
        matrix.postRotate(info.rotation, px, py);
        matrix.postTranslate(info.x, info.y);

        canvas.drawBitmap(textBitmap, matrix, null);
    }

    private void updateBounds() {
        // Bounds grow evenly around the unscaled box at x, y, matching the centered scale in
        // drawBitmap, and ignore rotation. For example, a 200-wide bitmap at scale 1.5 and x 100
        // spans 50 to 350.
        float width = textBitmap.getWidth() * info.scale;
        float height = textBitmap.getHeight() * info.scale;

        float l = info.x - (width - textBitmap.getWidth()) / 2;
        float t = info.y - (height - textBitmap.getHeight()) / 2;
        bounds.set(l, t, l + width, t + height);
    }

    private void drawHandles(Canvas canvas) {
        if (!info.selected || exporting) {
            return;
        }

        // The canvas turns about the bounds' center so the border and handles follow the text; the
        // restore in draw undoes the turn.
        canvas.rotate(info.rotation, bounds.centerX(), bounds.centerY());
        canvas.drawRect(bounds, borderPaint);
        transformHandle.draw(canvas);
        editHandle.draw(canvas);
        closeHandle.draw(canvas);
    }

    /**
     * Implemented by the container: onRemove drops the bubble and onEdit passes its info outward.
     */
    interface BubbleActionListener {

        void onRemove(Bubble bubble);

        void onEdit(BubbleInfo bubble);
    }
}
