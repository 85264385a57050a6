/*
 * A data holder for one template category read from JSON, with field mapping declared by
 * JsonField: cat_name goes to mTitle, cat_order to mIndex and id to mId.
 */
package com.uc.videomaker.business.main;

import android.support.annotation.Keep;

import com.uc.videomaker.utils.json.JsonField;

@Keep
public class TemplateTitleBean {

    @JsonField(jsonKey="cat_name")
    public String mTitle;
    @JsonField(jsonKey="cat_order")
    public int mIndex;
    @JsonField(jsonKey="id")
    public int mId;
}
