/*
 * Presenter for the personal page. It owns a PersonalView, which reports clicks back to it through
 * PersonalView.Listener. On every resume it refreshes the nickname and reloads local works from
 * disk into the view. Settings and nickname editing launch activities directly, while the template
 * request is handed to the Navigator given by the caller.
 */
package com.uc.videomaker.business.main.personal;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.common.navigation.ActivityLauncher;

public class PersonalPresenter extends BasePresenter implements PersonalView.Listener {

    private PersonalView personalView;
    private LocalWorkLoader localLoader;
    private Navigator navigator;

    public interface Navigator{
        void openTemplates();
    }

    public PersonalPresenter(Context context, Navigator navigator) {
        super(context);
        this.navigator = navigator;
        localLoader = new LocalWorkLoader();
        // The presenter passes itself as the view's listener, so every button in the view routes
        // back to the methods below.
        personalView = new PersonalView(this.context, PersonalPresenter.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        personalView.refreshNickname();
        // Reloading on each resume picks up works created or removed while the page was away.
        personalView.updateWorks(localLoader.loadWorks());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View getView() {
        return personalView;
    }

    @Override
    public void onSettingsClick() {
        ActivityLauncher.openSetting(context);
    }

    @Override
    public void onAvatarClick() {
    }

    @Override
    public void onSeeMoreClick() {
        // The caller decides how templates are shown; this presenter only forwards the request.
        navigator.openTemplates();
    }

    @Override
    public void onNickEditClick() {
        ActivityLauncher.openProfileEdit(context);
    }
}
