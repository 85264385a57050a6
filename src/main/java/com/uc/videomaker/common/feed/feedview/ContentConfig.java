/*
 * Sets up each of the four pages right after the container attaches it.
 */
package com.uc.videomaker.common.feed.feedview;

import android.view.View;

public interface ContentConfig {
    void configureEmpty(View view);

    void configureError(View view);

    void configureLoading(View view);

    void configureContent(View view);
}
