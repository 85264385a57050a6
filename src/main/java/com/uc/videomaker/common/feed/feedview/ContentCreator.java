/*
 * Builds the four page views; the container asks for each page on its first display.
 */
package com.uc.videomaker.common.feed.feedview;

import android.view.View;

public interface ContentCreator {
    View createEmptyView();

    View createErrorView();

    View createLoadingView();

    View createContentView();
}
