/*
 * Plain holder for an effect's path, speed, start time and end time.
 */
package com.garbeto.media.shortvideo.effect;

public class EffectItem {
    public String path;
    public float speed;
    public long startTime;
    public long endTime;
}
