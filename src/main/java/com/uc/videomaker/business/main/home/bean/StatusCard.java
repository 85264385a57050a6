/*
 * Leading card for the status entrance row; type set on construction.
 */
package com.uc.videomaker.business.main.home.bean;

public class StatusCard extends BaseCard {

    public StatusCard() {
        mType = TYPE_STATUS_ENTRANCE;
    }
}
