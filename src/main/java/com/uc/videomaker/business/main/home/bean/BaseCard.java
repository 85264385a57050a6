/*
 * Base for home feed cards; mType selects the row view.
 */
package com.uc.videomaker.business.main.home.bean;

public class BaseCard {

    public static final int TYPE_STATUS_ENTRANCE = 0;
    public static final int TYPE_RECOMMEND = 1;
    public static final int TYPE_BOTTOM = 2;

    public int mType;
}
