package com.uc.videomaker.common.network.image;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * An image address for Glide to load and cache.
 */
public class ImageUrl extends GlideUrl {

    public ImageUrl(String url) {
        super(url);
    }
}
