/*
 * Builds the personal page in code: a top bar with a settings button, then a scroll layout holding
 * a profile row (avatar and nickname) and a block with a two-column grid of local works. The grid
 * and an empty-state panel share one frame, and updateWorks shows whichever fits the list it gets.
 * Every tap is forwarded to the Listener given at construction. The init methods must run in the
 * order set in initLayout, because the profile and work blocks are added to the scroll layout
 * created before them.
 */
package com.uc.videomaker.business.main.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.business.main.MainView;
import com.uc.videomaker.business.main.personal.model.PersonalRecord;
import com.uc.videomaker.common.device.UserNick;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;
import com.uc.videomaker.widget.scrollable.ScrollableHelper;
import com.uc.videomaker.widget.scrollable.ScrollableLayout;

import java.util.List;

public class PersonalView extends LinearLayout {

    private ImageView avatarView;
    private TextView nameView;
    /**
     * Grid of saved works; its adapter is always the WorkAdapter set in initWorkList.
     */
    private RecyclerView workList;
    /**
     * Empty-state panel placed over the grid in the same frame.
     */
    private LinearLayout emptyLayout;
    /**
     * Container for the profile row and the work block; it is created before either of them is
     * added.
     */
    private ScrollableLayout scrollLayout;

    private Listener listener;

    /**
     * Callbacks for the page's taps, implemented by PersonalPresenter.
     */
    interface Listener {
        void onSettingsClick();

        void onAvatarClick();

        void onSeeMoreClick();

        void onNickEditClick();
    }

    public PersonalView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        initLayout();
    }

    /**
     * An empty list hides the grid and shows the empty panel; otherwise the reverse. Exactly one
     * of the two is visible after each call.
     */
    void updateWorks(List<PersonalRecord> records){
        workList.setVisibility(records.isEmpty() ? GONE : VISIBLE);
        emptyLayout.setVisibility(!records.isEmpty() ? GONE : VISIBLE);

        // On an empty list the adapter keeps its previous records and is only hidden.
        if (!records.isEmpty()){
            ((WorkAdapter)workList.getAdapter()).setWorks(records);
        }
    }

    void refreshNickname(){
        // Reads the stored nickname on each call, so an edit made elsewhere shows after the next
        // resume.
        nameView.setText(UserNick.getUserNick());
    }

    /**
     * The top bar is added first so it stays above the scroll layout. initScrollContainer must run
     * before initProfile and initWorkList, which add into scrollLayout.
     */
    private void initLayout() {
        setOrientation(VERTICAL);
        initTopBar();
        initScrollContainer();
        initProfile();
        initWorkList();
    }

    private void initTopBar() {
        FrameLayout topBar = new FrameLayout(getContext());

        ImageView setting = new ImageView(getContext());
        setting.setImageResource(R.drawable.personal_setting_icon);
        FrameLayout.LayoutParams lpTopBar = new FrameLayout.LayoutParams(
                DimenValues.dp32,
                DimenValues.dp32
        );
        // Pins the settings icon to the right end of the bar, centered vertically.
        lpTopBar.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        lpTopBar.rightMargin = DimenValues.dp16;
        topBar.addView(setting, lpTopBar);

        setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsClick();
            }
        });

        addView(
                topBar,
                LayoutParams.MATCH_PARENT,
                DimenValues.dp52
        );
    }

    private void initScrollContainer() {
        scrollLayout = new ScrollableLayout(getContext());
        scrollLayout.setOffset(-DimenValues.dp8);

        LayoutParams lpRoot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Leaves room at the bottom equal to the main screen's tab height, so the content ends
        // above the tabs.
        lpRoot.bottomMargin = MainView.TAB_HEIGHT;

        addView(scrollLayout, lpRoot);
    }

    private void initProfile() {
        // Horizontal row: avatar, then the nickname with an edit icon on its right.
        LinearLayout profile = new LinearLayout(getContext());
        profile.setOrientation(HORIZONTAL);

        avatarView = new ImageView(getContext());
        avatarView.setImageResource(R.drawable.default_avatar);
        LinearLayout.LayoutParams lpTopBar = new LinearLayout.LayoutParams(
                DimenValues.dp64,
                DimenValues.dp64
        );
        lpTopBar.gravity = Gravity.CENTER;
        lpTopBar.leftMargin = DimenValues.dp16;
        profile.addView(avatarView, lpTopBar);

        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick();
            }
        });

        nameView = new TextView(getContext());
        nameView.setBackgroundColor(Color.TRANSPARENT);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        nameView.setTextColor(Color.parseColor("#212225"));
        nameView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        lpName.gravity = Gravity.CENTER_VERTICAL;
        lpName.leftMargin = lpName.rightMargin = DimenValues.dp16;
        profile.addView(nameView, lpName);

        Drawable drawableRight = getContext().getResources().getDrawable(R.drawable.nick_edit);
        // setCompoundDrawables draws with the bounds already set on the drawable. Without these
        // bounds the icon would have zero size.
        drawableRight.setBounds(0, 0, DimenValues.dp32, DimenValues.dp32);
        nameView.setCompoundDrawablePadding(DimenValues.dp4);
        nameView.setCompoundDrawables(null, null, drawableRight, null);

        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNickEditClick();
            }
        });

        // Added as the scroll layout's first child, ahead of the work block added in initWorkList.
        scrollLayout.addView(
                profile,
                LayoutParams.MATCH_PARENT,
                DimenValues.dp80
        );
    }

    private void initWorkList() {
        LinearLayout childLayout = new LinearLayout(getContext());
        childLayout.setOrientation(LinearLayout.VERTICAL);

        // An 8dp grey strip separating the profile row from the work block.
        View splitter = new View(getContext());
        splitter.setBackgroundColor(Color.parseColor("#F1F2F5"));
        childLayout.addView(
                splitter,
                LayoutParams.MATCH_PARENT,
                DimenValues.dp8
        );

        TextView localTxt = new TextView(getContext());
        localTxt.setText("Local");
        localTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        localTxt.setTextColor(Color.parseColor("#212225"));
        localTxt.setGravity(Gravity.CENTER_VERTICAL);
        localTxt.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams lpTxtLocal = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                DimenValues.dp40
        );
        lpTxtLocal.leftMargin = lpTxtLocal.rightMargin = DimenValues.dp16;
        childLayout.addView(localTxt, lpTxtLocal);

        // This frame holds both the grid and the empty panel on top of each other; updateWorks
        // keeps only one visible.
        FrameLayout frameLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams lpRecycler = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        lpRecycler.leftMargin = lpRecycler.rightMargin = DimenValues.dp8;
        childLayout.addView(frameLayout, lpRecycler);

        workList = new RecyclerView(getContext());
        // Two vertical columns. WorkSpacingDecoration computes its gaps assuming two columns.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        workList.setLayoutManager(layoutManager);
        workList.addItemDecoration(new WorkSpacingDecoration());
        workList.setHasFixedSize(true);
        // updateWorks casts getAdapter to WorkAdapter, so the adapter set here must stay a
        // WorkAdapter.
        workList.setAdapter(new WorkAdapter());
        frameLayout.addView(workList, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The scroll layout asks this list if it is at its top and hands it the rest of a fling.
        scrollLayout.getHelper().setCurrentScrollableContainer(new ScrollableHelper.ViewProvider() {
            @Override
            public View getView() {
                return workList;
            }
        });

        FrameLayout.LayoutParams lpEmptyContainer = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lpEmptyContainer.gravity = Gravity.CENTER;
        // A negative top margin lifts the centered empty panel 80dp above the frame's center.
        lpEmptyContainer.topMargin = -DimenValues.dp80;
        emptyLayout = createEmptyView();
        frameLayout.addView(emptyLayout, lpEmptyContainer);

        scrollLayout.addView(childLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the empty-state panel: an icon, a hint line and a See More button, stacked and
     * centered horizontally.
     */
    private LinearLayout createEmptyView() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(VERTICAL);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.empty_hint);
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
                DimenValues.dp100,
                DimenValues.dp100
        );
        lpIcon.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(icon, lpIcon);

        TextView txt = new TextView(getContext());
        txt.setText("you have't make any video");
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txt.setTextColor(Color.parseColor("#212225"));
        LinearLayout.LayoutParams lpTxt = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        lpTxt.gravity = Gravity.CENTER_HORIZONTAL;
        lpTxt.topMargin = DimenValues.dp16;
        root.addView(txt, lpTxt);

        TextView seemore = new TextView(getContext());
        seemore.setText("See More Template");
        seemore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        seemore.setTextColor(Color.WHITE);
        seemore.setTypeface(Typeface.DEFAULT_BOLD);
        seemore.setGravity(Gravity.CENTER);
        // The corner radius of 16dp is half the button's 32dp height, so both ends are fully
        // rounded.
        seemore.setBackground(
                GradientDrawables.gradientWithCornerRadius(
                        new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")},
                        DimenValues.dp16
                )
        );
        LinearLayout.LayoutParams lpSeemore = new LinearLayout.LayoutParams(
                DimenValues.dp160,
                DimenValues.dp32
        );
        lpSeemore.topMargin = DimenValues.dp16;
        lpSeemore.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(seemore, lpSeemore);

        // The tap goes to the listener, which passes it on to the Navigator's openTemplates.
        seemore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSeeMoreClick();
            }
        });

        return root;
    }
}
