package com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs;

/**
 * A tab title; implementations are Views.
 */
public interface IPagerTitleView {

    void onSelected();

    void onDeselected();
}
