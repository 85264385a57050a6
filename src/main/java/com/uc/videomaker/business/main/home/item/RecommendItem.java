/*
 * Lays out a recommend card as a hint row on top and a two-by-two grid of CoverItem tiles sized
 * from the screen width. bind passes the card's icon and title to the hint and its first four
 * templates to the tiles. Each tile then opens the template screen with a local image found in
 * that template's folder. The hint's click is set from outside through setHintClickListener.
 */
package com.uc.videomaker.business.main.home.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.uc.videomaker.business.main.home.bean.RecommendCard;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.utils.screen.ScreenUtils;

import java.io.File;

public class RecommendItem extends FrameLayout {

    private HintItem hintItem;
    private int itemWidth;
    private int itemHeight;
    /**
     * Always four tiles, matching the grid; bind reads exactly four templates.
     */
    private CoverItem[] coverItems = new CoverItem[4];

    public RecommendItem(Context context) {
        super(context);
        // Sizes must exist before the tiles are created, since addCoverItems reads them.
        initSize();
        initViews();
    }

    public void bind(RecommendCard card) {
        bindHint(card);
        bindCovers(card);
    }

    public void setHintClickListener(OnClickListener listener) {
        hintItem.setOnClickListener(listener);
    }

    private void initViews() {
        addHintItem();
        addCoverItems();

    }

    private void initSize() {
        // Subtracts three dp8 gaps: the outer left, the outer right and the middle, which is made
        // of two dp4 margins. For example, a 1080 px screen with dp8 of 24 px gives (1080 - 72) /
        // 2 = 504 px. itemHeight is then 504 * 4 / 3 + dp40, which is 672 px of 3:4 cover plus the
        // footer.
        itemWidth = (ScreenUtils.getScreenWidth() - DimenValues.dp8 * 3) / 2;
        itemHeight = itemWidth * 4 / 3 + DimenValues.dp40;
    }

    private void addHintItem() {
        hintItem = new HintItem(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, DimenValues.dp48);
        lp.leftMargin = lp.rightMargin = DimenValues.dp8;
        addView(hintItem, lp);
    }

    // lays the four covers out as a two-column grid below the hint row
    private void addCoverItems() {
        for (int index = 0; index < 4; index++) {
            // The cover gets itemHeight minus dp40, and CoverItem adds its own dp40 footer, so
            // each tile totals itemHeight.
            coverItems[index] = new CoverItem(getContext(), itemWidth, itemHeight - DimenValues.dp40);

            LayoutParams lp = new LayoutParams(itemWidth, itemHeight);
            lp.leftMargin = (index % 2 == 0) ? DimenValues.dp8 : DimenValues.dp4;
            lp.rightMargin = (index % 2 == 0) ? DimenValues.dp4 : DimenValues.dp8;
            // Rows are placed by top margin: row 0 sits just under the dp48 hint, and row 1 sits
            // one tile height plus a dp8 gap lower.
            lp.topMargin = (index / 2 == 0) ? DimenValues.dp48
                    : DimenValues.dp48 + itemHeight + DimenValues.dp8;
            lp.gravity = (index % 2 == 0) ? Gravity.START
                    : Gravity.END;
            addView(coverItems[index], lp);
        }
    }

    private void bindHint(RecommendCard card) {
        hintItem.bind(card.mIconUrl, card.mHintText);
    }

    private void bindCovers(final RecommendCard card) {
        for (int index = 0; index < 4; index ++) {
            // Expects at least four templates, because get throws on fewer. A new click listener
            // replaces the old one on every bind.
            final TemplateBean template = card.mTemplateList.get(index);
            coverItems[index].bind(template);
            coverItems[index].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is empty when no local image is found.
                    ActivityLauncher.openTemplateWithImage(getContext(),
                            findCoverPath(template),
                            card.mClassifyName,
                            template.mTemplateName,
                            template.mTemplateRes);
                }
            });
        }
    }

    // returns the first jpg or png in the template's directory, or "" if there is none
    private String findCoverPath(TemplateBean template) {
        String name = template.mTemplateName;
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                || !name.equals(new File(name).getName())) {
            return "";
        }
        String templateDir = PathConfig.getTemplateDir(name);
        // list returns null when the path is not a readable directory. Its order is unspecified,
        // so the first match is not a fixed choice.
        String[] names = new File(templateDir).list();
        if (names == null) {
            return "";
        }
        for (String path : names) {
            // Matches by suffix only, and joins the directory and the file name as they are.
            if (path.endsWith("jpg") || path.endsWith("png")) {
                return templateDir + path;
            }
        }
        return "";
    }
}
