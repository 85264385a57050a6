/*
 * Holds pixel sizes converted from fixed dp amounts, plus named layout sizes that alias some of
 * them. Each field is computed by ScreenUtils.dpToPx with the application context when the
 * interface is first initialized. That context must therefore already be available, and the values
 * stay fixed for the rest of the process. Because the initializers call a method, these are not
 * compile-time constants: other classes read them at run time instead of inlining them, and the
 * first such read converts every field.
 */
package com.uc.videomaker.common.dimen;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.screen.ScreenUtils;

/**
 * The abstract modifier is implied for any interface and changes nothing here.
 */
public abstract interface DimenValues {
    /**
     * Each field name records the dp amount passed in, with an underscore for a decimal point, as
     * in dp0_5 for 0.5dp. The pixel count is whatever dpToPx returns for the context's display.
     */
    public static final int dp0_5 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 0.5f);
    public static final int dp1 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 1f);
    public static final int dp2 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 2f);
    public static final int dp3 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 3f);
    public static final int dp4 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 4f);
    public static final int dp5 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 5f);
    public static final int dp6 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 6f);
    public static final int dp7 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 7f);
    public static final int dp8 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 8f);
    /**
     * The sequence skips values, so 9dp and 11dp have no field; a new size needs its own line
     * here.
     */
    public static final int dp10 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 10f);
    public static final int dp12 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 12f);
    public static final int dp13 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 13f);
    public static final int dp14 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 14f);
    public static final int dp16 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 16f);
    public static final int dp17 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 17f);
    public static final int dp18 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 18f);
    public static final int dp20 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 20f);
    public static final int dp21 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 21f);
    public static final int dp24 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 24f);
    public static final int dp28 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 28f);
    public static final int dp30 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 30f);
    public static final int dp32 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 32f);
    public static final int dp36 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 36f);
    public static final int dp40 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 40f);
    public static final int dp44 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 44f);
    public static final int dp48 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 48f);
    public static final int dp50 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 50f);
    public static final int dp52 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 52f);
    public static final int dp54 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 54f);
    public static final int dp56 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 56f);
    public static final int dp60 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 60f);
    public static final int dp64 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 64f);
    public static final int dp70 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 70f);
    public static final int dp72 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 72f);
    public static final int dp78 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 78f);
    public static final int dp80 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 80f);
    public static final int dp88 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 88f);
    public static final int dp96 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 96f);
    public static final int dp98 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 98f);
    public static final int dp100 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 100f);
    public static final int dp118 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 118f);
    public static final int dp120 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 120f);
    public static final int dp127 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 127f);
    public static final int dp136 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 136f);
    public static final int dp144 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 144f);
    public static final int dp150 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 150f);
    public static final int dp160 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 160f);
    public static final int dp180 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 180f);
    public static final int dp200 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 200f);
    public static final int dp240 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 240f);
    public static final int dp282 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 282f);
    public static final int dp298 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 298f);
    public static final int dp300 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 300f);
    public static final int dp320 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 320f);
    public static final int dp427 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 427f);
    public static final int dp527 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 527f);
    public static final int dp590 = ScreenUtils.dpToPx(VideoMakerApplication.getContext(), 590f);
    /**
     * The aliases come after the dp fields because static initializers run top to bottom and an
     * alias must read a value that is already computed. Each alias shares its source's number, so
     * editing dp16 also changes pageMargin, arrowWidth and arrowHeight.
     */
    public static final int pageMargin = dp16;
    public static final int backIconSize = dp24;
    public static final int rowHeight = dp56;
    /**
     * titleHeight reads dp52 while rowHeight reads dp56, so the two can be changed independently.
     */
    public static final int titleHeight = dp52;
    public static final int arrowWidth = dp16;
    public static final int arrowHeight = dp16;
    public static final int dividerHeight = dp1;
    /**
     * sharePanelHeight and previewBottomSpace take dp200 and dp136; changing either source also
     * changes them, along with any code that reads the source directly.
     */
    public static final int sharePanelHeight = dp200;
    public static final int previewBottomSpace = dp136;
}
