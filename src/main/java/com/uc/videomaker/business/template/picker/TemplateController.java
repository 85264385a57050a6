/*
 * Connects the image picker panel to its host screen and to the crop screen. Each resumePanels
 * call loads image paths through MediaScanner, then fills and shows the panel. Picking an image
 * hides the panel and opens the crop screen. It passes the template name, the config as JSON, the
 * chosen image and the current picture path from TemplateInfo, and the target size from the host's
 * config. setPicture and setConfig should run before a selection, because the crop call reads
 * both.
 */
package com.uc.videomaker.business.template.picker;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.template.TemplateConfig;
import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.utils.json.ReflectJson;

import java.util.List;

/**
 * 模版编辑面板：从相册选图
 */
public class TemplateController extends BasePresenter implements TemplatePanel.PanelListener {

    private TemplateHost host;
    private TemplateInfo info;
    private TemplatePanel panel;

    public TemplateController(Context context, String name, TemplateHost host) {
        super(context);
        this.host = host;
        // TemplateInfo throws on a null or empty name, so the controller cannot be built without a
        // template name.
        this.info = new TemplateInfo(name);
        this.panel = new TemplatePanel(context, TemplateController.this);
    }

    /**
     * Returns true when an open panel was hidden, so a caller can treat a back press as consumed.
     */
    public boolean collapseIfShown() {
        if (panel.isPanelShown()) {
            panel.hide();
            return true;
        } else {
            return false;
        }
    }

    public void setPicture(int index, String path) {
        info.setPicture(index, path);
    }

    public void setConfig(TemplateConfig config) {
        info.setConfig(config);
    }

    @Override
    public void resumePanels() {
        super.resumePanels();
        // Every resume reloads the image list and slides the panel in again, which also calls
        // host.onPanelShown.
        MediaScanner.loadImagePaths(new MediaScanner.Callback() {
            @Override
            public void onImagesLoaded(List<String> images) {
                panel.setImages(images);
                panel.show();
            }
        });
    }

    @Override
    public View getView() {
        return panel;
    }

    @Override
    public void onItemSelected(String image) {
        // Without a host config no target size exists, so the tap is ignored and the panel stays
        // open.
        if (host.getTemplateConfig() == null) {
            return;
        }

        panel.hide();
        // The target size comes from the host config's picture entry at the stored index; for
        // example, index 2 reads mPictureList.get(2).mWidth and mHeight, so the index must lie
        // inside that list.
        ActivityLauncher.openRectangleCrop(context, info.getName(),
                ReflectJson.toJson(info.getConfig()), image,
                info.getPicturePath(), host.getTemplateConfig().mPictureList.get(info.getPictureIndex()).mWidth,
                host.getTemplateConfig().mPictureList.get(info.getPictureIndex()).mHeight);
    }

    @Override
    public void onPanelShown() {
        host.onPanelShown();
    }

    @Override
    public void onPanelHidden(boolean selected) {
        // selected is true only when the panel was hidden after an image tap.
        host.onPanelHidden(selected);
    }

    public interface TemplateHost {
        TemplateConfig getTemplateConfig();
        void onPanelShown();
        void onPanelHidden(boolean selected);
    }
}
