/*
 * Static helpers that open the app's screens. Each builds an explicit Intent for one activity
 * class, attaches the caller's arguments as extras under fixed string keys, and starts it from the
 * given context. The key strings are how the target reads each value back, so a key changed here
 * must also change on the receiving side. The crop screen is the only one started for a result.
 */
package com.uc.videomaker.common.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uc.videomaker.business.crop.RectangleCropActivity;
import com.uc.videomaker.business.editprofile.ProfileEditActivity;
import com.uc.videomaker.business.imagemaker.ImageMakerActivity;
import com.uc.videomaker.business.imgselect.ImageSelectActivity;
import com.uc.videomaker.business.setting.PrivacyActivity;
import com.uc.videomaker.business.setting.SettingActivity;
import com.uc.videomaker.business.share.ShareActivity;
import com.uc.videomaker.business.template.TemplateActivity;
import com.uc.videomaker.business.workplay.WorkPlayActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher {

    /**
     * Carries the same extras as openTemplate, plus the path of a replacement image under
     * "replace_image_path".
     */
    public static void openTemplateWithImage(Context context, String replacePath, String classifyName,
                                             String templateName, String templateResUrl) {
        Intent intent = new Intent();
        intent.setClass(context, TemplateActivity.class);
        intent.putExtra("replace_image_path", replacePath);
        intent.putExtra("classify_name", classifyName);
        intent.putExtra("template_name", templateName);
        intent.putExtra("template_res_url", templateResUrl);
        context.startActivity(intent);
    }

    /**
     * Opens the template screen with classifyName, templateName and templateResUrl as string
     * extras.
     */
    public static void openTemplate(Context context, String classifyName, String templateName,
                                    String templateResUrl) {
        Intent intent = new Intent();
        intent.setClass(context, TemplateActivity.class);
        intent.putExtra("classify_name", classifyName);
        intent.putExtra("template_name", templateName);
        intent.putExtra("template_res_url", templateResUrl);
        context.startActivity(intent);
    }

    /**
     * Starts the crop screen with request code 1, so the result reaches the calling activity's
     * onActivityResult with that code. The context must be an Activity or the cast throws
     * ClassCastException. Width and height travel as int extras.
     */
    public static void openRectangleCrop(Context context, String templateName, String originConfig,
                                         String originImagePath, String replaceImagePath, int width, int height) {
        Intent intent = new Intent();
        intent.setClass(context, RectangleCropActivity.class);
        intent.putExtra("template_name", templateName);
        intent.putExtra("template_config", originConfig);
        intent.putExtra("origin_image_path", originImagePath);
        intent.putExtra("replace_image_path", replaceImagePath);
        intent.putExtra("target_width", width);
        intent.putExtra("target_height", height);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Shares one video path; openShareImages opens the same screen with a list of image paths
     * under a different key.
     */
    public static void openShareVideo(Context context, String videoPath) {
        Intent intent = new Intent();
        intent.setClass(context, ShareActivity.class);
        intent.putExtra("share_video_path", videoPath);
        context.startActivity(intent);
    }

    /**
     * The list is cast to ArrayList for putStringArrayListExtra, so callers must pass an
     * ArrayList; any other List type throws ClassCastException.
     */
    public static void openShareImages(Context context, List<String> imagePaths) {
        Intent intent = new Intent();
        intent.setClass(context, ShareActivity.class);
        intent.putStringArrayListExtra("share_image_path_list", (ArrayList<String>) imagePaths);
        context.startActivity(intent);
    }

    /**
     * itemType travels under "personal_work_type", and width, height and path under the matching
     * "work_" keys.
     */
    public static void openWorkPlay(Context context, int itemType, int width, int height, String path) {
        Intent intent = new Intent();
        intent.setClass(context, WorkPlayActivity.class);
        intent.putExtra("personal_work_type", itemType);
        intent.putExtra("work_width", width);
        intent.putExtra("work_height", height);
        intent.putExtra("work_file_path", path);
        context.startActivity(intent);
    }

    /**
     * Takes no extras; openPrivacy, openImageSelect and openProfileEdit follow the same pattern
     * for their screens.
     */
    public static void openSetting(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    public static void openPrivacy(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PrivacyActivity.class);
        context.startActivity(intent);
    }

    public static void openImageSelect(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ImageSelectActivity.class);
        context.startActivity(intent);
    }

    /**
     * Follows the same ArrayList rule as openShareImages; the paths go under "maker_image_list".
     */
    public static void openImageMaker(Context context, List<String> imagePaths) {
        Intent intent = new Intent();
        intent.setClass(context, ImageMakerActivity.class);
        intent.putStringArrayListExtra("maker_image_list", (ArrayList<String>) imagePaths);
        context.startActivity(intent);
    }

    public static void openProfileEdit(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ProfileEditActivity.class);
        context.startActivity(intent);
    }
}
