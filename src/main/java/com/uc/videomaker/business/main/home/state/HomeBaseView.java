/*
 * Vertical home-screen panel with a tappable banner on top that opens image selection. The
 * constructor builds the banner, then calls createContentView so each subclass appends its own
 * content below it.
 */
package com.uc.videomaker.business.main.home.state;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.utils.screen.ScreenUtils;

public abstract class HomeBaseView extends LinearLayout {

    public HomeBaseView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        setOrientation(LinearLayout.VERTICAL);
        ImageView enterImg = new ImageView(getContext());
        enterImg.setImageResource(R.drawable.status_entrance);

        // This is the banner's width: screen width less 8dp on each side. The height is one fifth
        // of it, so a 1000px width gives a 200px tall banner.
        int disguiseHeight = ScreenUtils.getScreenWidth()-DimenValues.dp8*2;
        int enterHeight = disguiseHeight/5;

        LinearLayout.LayoutParams lpEnter = new LayoutParams(disguiseHeight, enterHeight);
        lpEnter.topMargin = DimenValues.dp16;
        lpEnter.bottomMargin = DimenValues.dp8;
        lpEnter.leftMargin = lpEnter.rightMargin = DimenValues.dp8;
        addView(enterImg, lpEnter);

        enterImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openImageSelect(getContext());
            }
        });
        createContentView();
    }
    /**
     * Runs inside the base constructor, before the subclass constructor body. A field set here
     * must have no initializer in its declaration, or the initializer would overwrite the value
     * afterwards.
     */
    abstract void createContentView();
}
