/*
 * Holds one video template as read from JSON, with each field tied to a key by JsonField, plus two
 * download ids that have no JSON key. Two beans are equal when their category id, template id and
 * template name all match.
 */
package com.uc.videomaker.common.bean;

import android.support.annotation.Keep;

import com.uc.videomaker.utils.json.JsonField;

@Keep
public class TemplateBean {
    public static final int NEW = 1;
    public static final int HOT = 1;

    // 逻辑与ui无关数据
    @JsonField(jsonKey = "cat_id")
    public int mCatagoryId;
    @JsonField(jsonKey = "tpl_id")
    public int mTemplateId;
    @JsonField(jsonKey = "tpl_name")
    public String mTemplateName;
    @JsonField(jsonKey = "tpl_res")
    public String mTemplateRes;
    @JsonField(jsonKey = "duration")
    public long mDuration;
    @JsonField(jsonKey = "is_new")
    public int mIsNew;
    @JsonField(jsonKey = "is_hot")
    public int mIsHot;
    // 要替换的占位图
    @JsonField(jsonKey = "tpl_default_img")
    public String mReplaceImage;
    // ui展示数据
    @JsonField(jsonKey = "tpl_gif")
    public String mGifUrl;
    @JsonField(jsonKey = "tpl_poster")
    public String mTemplateCover;
    /**
     * Starts at -1 until a download id is assigned, since no JSON key fills it.
     */
    public int mGifDownloadId = -1;
    public int mReplaceDownloadId = -1;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TemplateBean)) {
            return false;
        }
        TemplateBean right = (TemplateBean) obj;
        // Compares the name with mTemplateName.equals, so a bean whose own name is null throws
        // NullPointerException here, while a null name on the other bean just gives false.
        return mCatagoryId == right.mCatagoryId
                && mTemplateId == right.mTemplateId
                && mTemplateName.equals(right.mTemplateName);
    }
}
