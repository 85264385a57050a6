/*
 * Plain mutable record whose type stays -1 unless a subclass constructor sets it.
 */
package com.uc.videomaker.business.main.personal.model;

public class PersonalRecord {
    public int type = -1;
    public String text = "";
    public long timestamp = 0L;
    public int count;
    public int position = 0;

}
