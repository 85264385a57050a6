/*
 * Marks a personal record as the basic kind by setting its type to 0.
 */
package com.uc.videomaker.business.main.personal.model;

public class BasicRecord extends PersonalRecord {

    public BasicRecord() {
        type = 0;
    }
}
