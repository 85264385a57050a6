/*
 * A personal record of type 1 that also carries a title and a duration.
 */
package com.uc.videomaker.business.main.personal.model;

public class MediaRecord extends PersonalRecord {

    public String title = "";
    public long duration = 0;

    public MediaRecord() {
        type = 1;
    }
}
