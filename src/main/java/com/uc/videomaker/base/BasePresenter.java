package com.uc.videomaker.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.holder.ViewProvider;

/**
 * A screen part with the host's lifecycle. The first resume also starts it (onStart), every
 * resume shows it (onShow) and every pause hides it (onHide). Its view comes from createView, or
 * from getContentView or getView where a subclass overrides those.
 */
public abstract class BasePresenter implements ViewProvider {
    protected Context context;
    protected Activity activity;
    private View view;
    private boolean started;

    public BasePresenter(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    public void onCreate() {
    }

    public void onCreateView() {
    }

    public void onViewReady() {
    }

    public void onStart() {
    }

    public void onResume() {
        if (!started) {
            started = true;
            onStart();
        }
        onShow();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onPause() {
        onHide();
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
    }

    public void startPanels() {
        onCreate();
    }

    public void resumePanels() {
        onResume();
    }

    public void pausePanels() {
        onPause();
    }

    public void destroyPanels() {
        onDestroy();
    }

    @Override
    public View getView() {
        return getContentView();
    }

    public View getContentView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public View createView() {
        return null;
    }
}
