/*
 * Three callbacks that report a feed request's progress: it started, items arrived, or it failed.
 */
package com.uc.videomaker.common.feed;

import java.util.List;

public interface FeedListener<T> {
    void onLoading();

    void onData(List<T> data);

    void onError(String e);
}
