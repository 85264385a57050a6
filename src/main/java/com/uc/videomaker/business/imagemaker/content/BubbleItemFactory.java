/*
 * Turns a list of image paths into one ContentItem per path, in the same order. Each item gets two
 * placeholder bubbles: a selected copy bubble of type 1 first, then an unselected name bubble of
 * type 2.
 */
package com.uc.videomaker.business.imagemaker.content;

import com.uc.videomaker.business.imagemaker.content.bubble.BubbleInfo;

import java.util.ArrayList;
import java.util.List;

public class BubbleItemFactory {

    /**
     * An empty path list gives an empty result. Each item gets fresh BubbleInfo objects, so
     * editing one page's bubbles never touches another page.
     */
    List<ContentItem> buildItems(List<String> paths) {
        List<ContentItem> result = new ArrayList<>();

        for (String path : paths) {
            ContentItem item = new ContentItem();
            item.text = path;
            item.bubbles.add(createCopyBubble());
            item.bubbles.add(createNameBubble());

            result.add(item);
        }

        return result;
    }

    private BubbleInfo createCopyBubble() {
        BubbleInfo info = new BubbleInfo();
        info.type = 1;
        info.selected = true;
        info.placeholder = true;
        info.text = "Please enter a copy";
        return info;
    }

    private BubbleInfo createNameBubble() {
        BubbleInfo info = new BubbleInfo();
        info.type = 2;
        info.placeholder = true;
        info.selected = false;
        info.text = "Enter your name";
        return info;
    }
}
