/*
 * Feeds the pager one BubbleContainer per ContentItem and hands every page the same edit listener,
 * so taps on any page's bubbles reach one receiver. Each page view doubles as its own key object,
 * which is why isViewFromObject compares by identity.
 */
package com.uc.videomaker.business.imagemaker.content;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.imagemaker.content.bubble.BubbleContainer;

import java.util.List;

/**
 * 主要负责视图与数据的连接处理
 * adapter数据链接管理
 */
class BubblePagerAdapter extends PagerAdapter {

    private List<ContentItem> items;
    private BubbleContainer.BubbleEditListener listener;

    BubblePagerAdapter(List<ContentItem> items, BubbleContainer.BubbleEditListener listener) {
        this.items = items;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Builds a new container for each call.
        BubbleContainer bubbleContainer = new BubbleContainer(container.getContext(),
                items.get(position), listener);
        // The page fills the pager. The view itself is returned as the key, and destroyItem later
        // removes that same view.
        container.addView(bubbleContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return bubbleContainer;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
