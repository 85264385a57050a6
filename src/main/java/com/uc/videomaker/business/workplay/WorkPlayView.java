/*
 * Base full-screen player layout on a black FrameLayout. A subclass draws the work itself, and
 * then a back button at the top left and a vertical column of share, share-more and delete buttons
 * at the bottom right are laid over it. Each button only forwards its click to the ActionListener
 * given at construction, which the presenter implements.
 */
package com.uc.videomaker.business.workplay;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public abstract class WorkPlayView extends FrameLayout {

    protected ActionListener listener;

    public WorkPlayView(
            Context context, int width, int height, String filePath, ActionListener listener) {
        super(context);
        // The listener is stored before init, which builds the click handlers that call it.
        this.listener = listener;
        // init, and so setupContent, runs inside this superclass constructor, before a subclass's
        // own field initializers run. A subclass field that has an initializer would overwrite
        // whatever setupContent stored in it.
        init(width, height, filePath);
    }

    private void init(int width, int height, String filePath) {
        setBackgroundColor(Color.BLACK);

        // Content is added first so that the buttons added after it draw on top and receive
        // touches first.
        setupContent(width, height, filePath);
        addBackButton();
        addActionButtons();
    }

    protected abstract void setupContent(int width, int height, String filePath);

    private void addBackButton() {
        ImageView back = new ImageView(getContext());
        back.setImageResource(R.drawable.title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClick();
            }
        });

        LayoutParams lps = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        lps.topMargin = DimenValues.dp16;
        lps.leftMargin = DimenValues.dp16;
        addView(back, lps);
    }

    private void addActionButtons() {
        LinearLayout llActions = new LinearLayout(getContext());
        llActions.setOrientation(LinearLayout.VERTICAL);
        // whatsapp
        ImageView whatsapp = new ImageView(getContext());
        whatsapp.setImageResource(R.drawable.whatsapp);
        // The first button is a 40dp square with no top margin, and each of the two below it sits
        // 24dp under the previous one.
        llActions.addView(whatsapp, DimenValues.dp40, DimenValues.dp40);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareWhatsapp();
            }
        });
        // share more
        ImageView shareMore = new ImageView(getContext());
        shareMore.setImageResource(R.drawable.work_play_share_more);
        LinearLayout.LayoutParams lpsShareMore = new LinearLayout.LayoutParams(DimenValues.dp40, DimenValues.dp40);
        lpsShareMore.topMargin = DimenValues.dp24;
        llActions.addView(shareMore, lpsShareMore);
        shareMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareMore();
            }
        });
        // delete
        ImageView deleteAction = new ImageView(getContext());
        deleteAction.setImageResource(R.drawable.delete_icon);
        LinearLayout.LayoutParams lpsActionDelete = new LinearLayout.LayoutParams(DimenValues.dp40, DimenValues.dp40);
        lpsActionDelete.topMargin = DimenValues.dp24;
        llActions.addView(deleteAction, lpsActionDelete);
        deleteAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteClick();
            }
        });

        FrameLayout.LayoutParams lpsActions = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The column is anchored at the bottom end corner, 48dp above the bottom edge and 16dp
        // from the right edge.
        lpsActions.gravity = Gravity.BOTTOM | Gravity.END;
        lpsActions.bottomMargin = DimenValues.dp48;
        lpsActions.rightMargin = DimenValues.dp16;
        addView(llActions, lpsActions);
    }

    /**
     * Actions the view reports. Each method is called when the matching button is clicked.
     */
    public static interface ActionListener {

        void onBackClick();

        void onShareWhatsapp();

        void onShareMore();

        void onDeleteClick();
    }
}
