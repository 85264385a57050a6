/*
 * Builds GradientDrawable backgrounds, either from caller-given colors and corner radii or from
 * fixed color pairs and sizes taken from DimenValues. Each factory creates and returns a new
 * GradientDrawable, so a caller can change its copy without touching drawables handed out
 * elsewhere. Methods that set LEFT_RIGHT run the first color at the left edge into the last at the
 * right, while the shadow methods keep the default top-to-bottom direction.
 */
package com.uc.videomaker.common.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.uc.videomaker.common.dimen.DimenValues;

public class GradientDrawables
{

    /**
     * 创建渐变 {@link GradientDrawable}
     * <p>
     * 渐变色<br>
     * 线性渐变<br>
     * 方向是从左向右
     *
     * @param colors       渐变颜色。最少是两种。
     * @param cornerRadius 圆角
     *
     * @return 创建好的 {@link GradientDrawable}
     */
    public static GradientDrawable gradientWithCornerRadius(int[] colors, int cornerRadius)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(colors);
        // One radius, in pixels, is applied to all four corners, and the int is widened to float.
        gd.setCornerRadius(cornerRadius);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gd;
    }

    /**
     * 创建渐变 {@link GradientDrawable}
     * <p>
     * 渐变色<br>
     * 线性渐变<br>
     * 方向是从左向右
     *
     * @param colors 渐变颜色。最少是两种。
     * @param radii  公式是：设置圆角半径<pre>
     *               <code>{ 1左上角x轴半径, 2左上角y轴半径, 3右上角x轴半径, 4右上角y轴半径, 5右下角x轴半径, 6右下角y轴半径, 7左下角x轴半径, 8左下角y轴半径, }</code>
     *               </pre>
     */
    public static GradientDrawable gradientWithCornerRadii(int[] colors, float[] radii)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(colors);
        // Unlike gradientWithCornerRadius, each corner can get its own radius here, and its x and
        // y radii may differ to give elliptical corners.
        gd.setCornerRadii(radii);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        return gd;
    }

    /**
     * <code>#1AD8D8D8</code>
     */
    public static GradientDrawable translucentGradient(float cornerRadius)
    {
        GradientDrawable gd = new GradientDrawable();
        // Both stops hold the same color, so the fill is flat and no gradient type or orientation
        // is needed.
        gd.setColors(new int[]{
                Color.parseColor("#1AD8D8D8"),
                Color.parseColor("#1AD8D8D8"),
        });
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    /**
     * 粉-橙 色
     */
    public static GradientDrawable pinkOrangeGradient()
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.parseColor("#E8295D"),
                Color.parseColor("#FF8A01"),
        });
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // Following the eight-value order of gradientWithCornerRadii, only the last pair, the
        // bottom-left corner, is rounded by dp8, and the other three corners stay square.
        gd.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                0, 0,
                DimenValues.dp8, DimenValues.dp8});
        return gd;
    }

    /**
     * 蓝-紫 色
     */
    public static GradientDrawable blueVioletGradient()
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.parseColor("#2936E8"),
                Color.parseColor("#9901FF"),
        });
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // This uses the same corner shape as pinkOrangeGradient, with only the bottom-left corner
        // rounded.
        gd.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                0, 0,
                DimenValues.dp8, DimenValues.dp8});
        return gd;
    }

    /**
     * 顶部阴影
     */
    public static GradientDrawable shadowTopGradient()
    {
        GradientDrawable gd = new GradientDrawable();
        // With no orientation set, the default top-to-bottom direction puts the dark color at the
        // top edge, fading to fully transparent at the bottom, and the corners stay square.
        gd.setColors(new int[]{
                Color.parseColor("#7f000000"),
                Color.TRANSPARENT,
        });
        return gd;
    }

    /**
     * 底部阴影
     */
    public static GradientDrawable shadowBottomGradient()
    {
        GradientDrawable gd = new GradientDrawable();
        // The colors are swapped from shadowTopGradient, so the shade is darkest at the bottom
        // edge.
        gd.setColors(new int[]{
                Color.TRANSPARENT,
                Color.parseColor("#7f000000"),
        });
        return gd;
    }

    /**
     * 透明的黑色。
     * <p>
     * <code>#4c000000</code>
     */
    public static GradientDrawable darkOverlay()
    {
        GradientDrawable gd = new GradientDrawable();
        // Two equal stops give a flat fill, rounded by dp16 on every corner.
        gd.setColors(new int[]{
                Color.parseColor("#4c000000"),
                Color.parseColor("#4c000000"),
        });
        gd.setCornerRadius(DimenValues.dp16);
        return gd;
    }
}
