package com.uc.videomaker.widget.indicator.buildins.commonnavigator.adapter;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;

/**
 * CommonNavigatorAdapter under the name ImageSelectView uses.
 */
public abstract class NavigatorAdapter extends CommonNavigatorAdapter {
}
