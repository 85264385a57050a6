/*
 * Shared mutable state of one bubble: its text, type and flags, the transform used when drawing,
 * and the limits that translate clamps to.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

/**
 * bubble辅助数据类
 */
public class BubbleInfo {

    public String text;
    public int type;
    public boolean placeholder;
    public boolean selected;

    public float x = -1;
    public float y = -1;
    public float scale = 1;
    public float rotation = 0;

    public float minX;
    public float maxX;
    public float minY;
    public float maxY;
}
