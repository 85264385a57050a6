/*
 * Builds the share picker view and turns a tapped platform into a share action.
 * ShareSelectContainer reports each tap back through onPlatformSelected, which first checks that
 * the target app is installed, apart from the "more" entry. createShareTarget then reads the
 * current path and media type from the provider, logs an analytics event using TemplatePresenter's
 * static template names, and picks the platform class. Any exception from that choice or from the
 * share itself is shown to the user as a toast.
 */
package com.uc.videomaker.business.share.select;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.share.ShareUtils;
import com.uc.videomaker.business.share.platforms.FacebookShare;
import com.uc.videomaker.business.share.platforms.GenericShare;
import com.uc.videomaker.business.share.platforms.InstagramShare;
import com.uc.videomaker.business.share.platforms.ShareTarget;
import com.uc.videomaker.business.share.platforms.TwitterShare;
import com.uc.videomaker.business.share.platforms.ElverixShare;
import com.uc.videomaker.business.share.platforms.WhatsAppShare;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.utils.system.PackageUtils;
import com.uc.videomaker.widget.toast.ToastUtils;

public class SharePresenter extends BasePresenter implements ShareSelectContainer.ShareListener {

    /**
     * Supplies what gets shared. Both getters are called anew on every tap, inside
     * createShareTarget, so they should return the current output rather than a value fixed at
     * construction.
     */
    public interface ShareContentProvider {
        String getSharePath();

        int getMediaType();
    }

    private ShareSelectContainer container;
    private ShareContentProvider provider;

    public SharePresenter(Context context, ShareContentProvider provider) {
        super(context);
        this.provider = provider;
        // The container gets this presenter as its listener, which is how taps in the view come
        // back to onPlatformSelected.
        container = new ShareSelectContainer(context, this);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onPlatformSelected(String pkg) {
        // "more" is not a package, so it skips the install check that it would otherwise always
        // fail. For example, an uninstalled "com.twitter.android" shows a toast of its channel
        // name followed by "not install", and nothing is shared.
        if(!PackageUtils.isPackageInstalled(context, pkg) && !pkg.equals("more")) {
            ToastUtils.showToast(context, ShareUtils.getShareChannelName(pkg) + " not install");
            return;
        }

        // This catches both the RuntimeException thrown for an unrecognised package and anything
        // thrown by share(); the exception message becomes the toast text.
        try {
            ShareTarget target = createShareTarget(pkg);
            target.share();
        } catch (Exception ex) {
            ToastUtils.showToast(context, ex.getMessage());
        }
    }

    /**
     * Maps a package name to a ShareTarget. Each recognised branch reports an analytics event
     * before building the target. The classify and template names come from TemplatePresenter's
     * static fields, so they hold whatever the most recent presenter set, or "" if none has been
     * created.
     */
    private ShareTarget createShareTarget(String pkg) {
        String path = provider.getSharePath();
        int mediaType = provider.getMediaType();

        if(pkg.equals("com.facebook.katana")) {
            // Stat fackbook share click
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "fackbook");
            return new FacebookShare(context, mediaType, path, "");
        } else if(pkg.equals("com.whatsapp")) {
            // Stat WhatsApp share click
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "whatsapp");
            return new WhatsAppShare(context, mediaType, path, "");
        } else if(pkg.equals("com.twitter.android")) {
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "twitter");
            return new TwitterShare(context, mediaType, path, "");
        } else if(pkg.equals("com.instagram.android")) {
            // Stat instagram share click
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "instagram");
            return new InstagramShare(context, mediaType, path, "");
        } else if(pkg.equals("com.uc.elverix")) {
            // Stat elverix share click
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "ElveRix");
            return new ElverixShare(context, mediaType, path, "");
        } else if(pkg.equals("more")) {
            // Stat more platform share click
            TemplateAnalytics.reportTemplateNoop(TemplatePresenter.classifyName,
                    TemplatePresenter.templateName, "more");
            return new GenericShare(context, mediaType, path, "");
        } else {
            // This branch is reached only by an installed package that none of the branches above
            // recognise.
            throw new RuntimeException("share platform not find");
        }
    }

}
