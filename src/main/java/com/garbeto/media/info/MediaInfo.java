package com.garbeto.media.info;

/**
 * The result handed to a MediaInfoCallback.
 */
public class MediaInfo {
}
