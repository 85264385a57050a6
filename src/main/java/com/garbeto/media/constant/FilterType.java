package com.garbeto.media.constant;

/**
 * Colour filters by the path of their lookup image; NONE has no image.
 */
public enum FilterType {
    NONE(null);

    private final String path;

    FilterType(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
