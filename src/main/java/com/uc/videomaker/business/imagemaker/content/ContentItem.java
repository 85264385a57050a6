/*
 * Holds one page: the image path in text and the bubbles laid over that image, which start as an
 * empty list.
 */
package com.uc.videomaker.business.imagemaker.content;

import com.uc.videomaker.business.imagemaker.content.bubble.BubbleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页的图片路径及其气泡数据
 */
public class ContentItem {

    public String text;
    public List<BubbleInfo> bubbles = new ArrayList<>();
}
