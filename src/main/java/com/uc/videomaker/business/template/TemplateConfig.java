/*
 * Data model for a template's config.json, filled and written back by ReflectJson through the
 * JsonField keys. @Keep preserves the class and field names that reflection relies on.
 * VideoSetting holds the output size, frame rate, duration and background media, and each
 * PictureInfo describes one picture slot.
 */
package com.uc.videomaker.business.template;

import android.support.annotation.Keep;

import com.uc.videomaker.utils.json.JsonField;

import java.util.List;

@Keep
public class TemplateConfig {
    @Keep
    public static class VideoSetting {
        @JsonField(jsonKey = "width")
        public int mVideoWidth;
        @JsonField(jsonKey = "height")
        public int mVideoHeight;
        @JsonField(jsonKey = "fps")
        public int mFps;
        @JsonField(jsonKey = "duration")
        public long mDuration;
        @JsonField(jsonKey = "backgroundVideo")
        public String mBackgroundVideo;
        @JsonField(jsonKey = "backgroundAudio")
        public String mBackgroundAudio;
    }

    @Keep
    public static class PictureInfo {
        @JsonField(jsonKey = "width")
        public int mWidth;
        @JsonField(jsonKey = "height")
        public int mHeight;
        @JsonField(jsonKey = "name")
        public String mPictureName;
        /**
         * When non-empty, this is a full path used as-is in place of the resource directory plus
         * mPictureName.
         */
        @JsonField(jsonKey = "replacename")
        public String mReplaceName;
    }

    @JsonField(jsonKey = "settings")
    public VideoSetting mVideoSetting;

    /**
     * valueClass tells ReflectJson the element type, which generic erasure hides at runtime.
     */
    @JsonField(jsonKey = "picture", valueClass = PictureInfo.class)
    public List<PictureInfo> mPictureList;

}
