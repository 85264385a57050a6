/*
 * Starts or resumes the download of a template's replace image with PRDownloader. The download id
 * is kept on the template, so the next call can check its status.
 */
package com.uc.videomaker.business.main.home.item;

import android.net.Uri;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.device.PathConfig;

import java.io.File;

class DownloadHelper {

    // resumes a paused download, or starts a new one if none is known or it was cancelled
    static void toggleDownload(TemplateBean template) {
        int downloadId = template.mReplaceDownloadId;
        Status status = PRDownloader.getStatus(downloadId);
        // Any other status falls to default and does nothing, so repeated calls do not start a
        // second download.
        switch (status) {
            case PAUSED:
                PRDownloader.resume(downloadId);
                break;
            case UNKNOWN:
            case CANCELLED:
                startDownload(template);
                break;
            default:
                break;
        }
    }

    private static void startDownload(TemplateBean template) {
        // A name that is not a single path segment gets no download, because the name also forms
        // the target folder and file name.
        if (!isSingleName(template.mTemplateName)) {
            return;
        }
        Uri uri = Uri.parse(template.mReplaceImage);
        // The extension is chosen from the URL path alone: anything not ending in png is saved as
        // jpg, so ".../a.webp" becomes name_replace.jpg.
        String extension = uri.getPath().endsWith("png") ? "_replace.png" : "_replace.jpg";
        // The returned id is stored so toggleDownload can look up its status later.
        template.mReplaceDownloadId = PRDownloader.download(
                template.mReplaceImage, PathConfig.getTemplateDir(template.mTemplateName),
                template.mTemplateName + extension)
                .build()
                .start();
    }

    /**
     * File.getName returns only the last path segment, so a name containing a separator fails the
     * equality check; for example, "a/b" gives "b".
     */
    private static boolean isSingleName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }
}
