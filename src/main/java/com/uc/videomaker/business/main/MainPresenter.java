/*
 * The root presenter of the main screen owns the tabbed view, the page adapter and the lifecycle
 * helper. It forwards resume and pause to whichever page presenter is current, using currentPage,
 * which onPageSelected keeps up to date. Back presses use a two-second double-press rule before
 * exit. Category and template clicks from the pages are routed to the status tab.
 */
package com.uc.videomaker.business.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.uc.videomaker.base.BasePresenter;

public class MainPresenter extends BasePresenter implements ViewPager.OnPageChangeListener, MainPagerAdapter.PresenterCallbacks {

    private MainView mainView;
    private MainPagerAdapter pagerAdapter;
    /**
     * Starts at 0, so the first back press is always far more than two seconds after it and shows
     * the toast.
     */
    private long lastBackPressTime = 0;
    private int currentPage = 0;
    private AppLifecycleHelper lifecycleHelper;

    MainPresenter(Context context) {
        super(context);
        lifecycleHelper = new AppLifecycleHelper(context);
        pagerAdapter = new MainPagerAdapter(this);
        mainView = new MainView(context, pagerAdapter, this);
    }

    @Override
    public void onCreate() {
        // 作为主Activity, 在onCreate时注册网络监听
        lifecycleHelper.registerNetworkListeners();
    }

    @Override
    public void onResume() {
        lifecycleHelper.resumeStats();
        // The current page may not have been created yet, for example on the very first resume, so
        // the lookup is checked before it is used.
        if(pagerAdapter.getPresenter(currentPage) != null) {
            pagerAdapter.getPresenter(currentPage).onResume();
        }
    }

    @Override
    public void onPause() {
        lifecycleHelper.pauseStats();
        if(pagerAdapter.getPresenter(currentPage) != null) {
            pagerAdapter.getPresenter(currentPage).onPause();
        }
    }

    @Override
    public void onDestroy() {
        // 作为主Activity, 同样在onDestroy时取消网络监听
        lifecycleHelper.unregisterNetworkListeners();
    }

    @Override
    public View getView() {
        return mainView;
    }

    public boolean handleBackPress() {
        // Example: a press at t=10000 shows the toast and stores 10000. A press at 11500 gives
        // 1500 ≤ 2000, so stats stop and false lets the activity finish. A press at 13000 instead
        // gives 3000 > 2000, so the toast shows again and the timer restarts.
        if(System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(context, "Press again to exit", Toast.LENGTH_SHORT).show();
            return true;
        }

        lifecycleHelper.stopStats();
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The old page is paused before currentPage moves, so exactly one page presenter is
        // resumed at a time.
        pagerAdapter.getPresenter(currentPage).onPause();
        currentPage = position;
        pagerAdapter.getPresenter(currentPage).onResume();
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onCategoryClick(String category) {
        // The tab is switched first, and the category then goes to the status page, whose
        // presenter must already exist for selectTitle to be called on it.
        mainView.selectStatusTab();
        pagerAdapter.getStatusPresenter().selectTitle(category);
    }

    @Override
    public void openTemplates() {
        mainView.selectStatusTab();
    }

}
