/*
 * Marks the feed's end; gets TYPE_BOTTOM on construction.
 */
package com.uc.videomaker.business.main.home.bean;

public class BottomCard extends BaseCard {

    public BottomCard() {
        mType = TYPE_BOTTOM;
    }
}
