package com.uc.videomaker.widget.indicator.buildins.commonnavigator.adapter;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * IPagerTitleView under the name ImageSelectView uses.
 */
public interface PagerTitle extends IPagerTitleView {
}
