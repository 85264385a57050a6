package com.uc.videomaker.widget.indicator;

/**
 * ViewPagerHelper under the name ImageSelectView uses.
 */
public class MagicIndicatorHelper extends ViewPagerHelper {
}
