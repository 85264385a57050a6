/*
 * A view that draws a 1 dp outline of its bounds in a diagonal two-color gradient. The gradient
 * shader is rebuilt in onLayout whenever the bounds change, so it always runs from the top-left
 * corner to the bottom-right. setCorners chooses between a square and a rounded outline.
 */
package com.uc.videomaker.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.uc.videomaker.common.dimen.DimenValues;

public class GradientRoundRect extends View {

    private Paint paint;
    private RectF rect;
    /**
     * Both are 0 by default, which selects the rounded outline; onDraw reads only their signs.
     */
    private float cornerX, cornerY;

    public GradientRoundRect(Context context) {
        super(context);
        initPaint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            paint.setShader(new LinearGradient(
                    0, 0, getWidth(), getHeight(),
                    Color.parseColor("#822DDA"),
                    Color.parseColor("#FD4117"),
                    Shader.TileMode.CLAMP));
        }
    }

    /**
     * Takes effect on the next draw. A negative x or y gives square corners; otherwise the radius
     * is always dp4, whatever the values.
     */
    public void setCorners(float x, float y) {
        cornerX = x;
        cornerY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        if (cornerX < 0 || cornerY < 0) {
            canvas.drawRect(rect, paint);
        } else {
            canvas.drawRoundRect(rect, DimenValues.dp4, DimenValues.dp4, paint);
        }
    }

    private void initPaint() {
        rect = new RectF();
        paint = new Paint();
        // Stroke style, so only the outline is painted, with the shader applied along it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DimenValues.dp1);
    }

}
