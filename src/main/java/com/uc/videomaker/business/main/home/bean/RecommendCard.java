/*
 * Recommend row data filled from server JSON by key through JsonField; the constructor sets
 * TYPE_RECOMMEND.
 */
package com.uc.videomaker.business.main.home.bean;

import android.support.annotation.Keep;

import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.utils.json.JsonField;

import java.util.List;

@Keep
public class RecommendCard extends BaseCard {

    @JsonField(jsonKey = "cat_id")
    public int mCategoryId;

    @JsonField(jsonKey = "cat_name")
    public String mClassifyName;

    @JsonField(jsonKey = "title")
    public String mHintText;

    @JsonField(jsonKey = "icon")
    public String mIconUrl;

    /**
     * valueClass gives the parser the element type, since the list's generic type is erased at
     * runtime.
     */
    @JsonField(jsonKey = "tpl_list", valueClass = TemplateBean.class)
    public List<TemplateBean> mTemplateList;

    public RecommendCard() {
        mType = TYPE_RECOMMEND;
    }
}
