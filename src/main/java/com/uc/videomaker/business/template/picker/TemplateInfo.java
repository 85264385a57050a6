/*
 * Holds the state the picker controller needs for a crop: the template name (required at
 * construction), the index and path of the picture being replaced, and the template config.
 */
package com.uc.videomaker.business.template.picker;

import android.text.TextUtils;

import com.uc.videomaker.business.template.TemplateConfig;

/**
 * 编辑控制器数据类
 */
class TemplateInfo {
    private String name;
    private int pictureIndex;
    private String picturePath;
    private TemplateConfig config;

    TemplateInfo(String name) {
        if (TextUtils.isEmpty(name)) {
            // Both null and the empty string are rejected.
            throw new RuntimeException("template name is invalid");
        }

        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Index and path are set together; until the first call they stay at 0 and null.
     */
    void setPicture(int index, String path) {
        this.pictureIndex = index;
        this.picturePath = path;
    }

    int getPictureIndex() {
        return pictureIndex;
    }

    String getPicturePath() {
        return picturePath;
    }

    void setConfig(TemplateConfig config) {
        this.config = config;
    }

    TemplateConfig getConfig() {
        return config;
    }
}
