package com.uc.videomaker.widget.indicator.buildins.commonnavigator.adapter;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerIndicator;

/**
 * IPagerIndicator under the name ImageSelectView uses.
 */
public interface PagerIndicator extends IPagerIndicator {
}
