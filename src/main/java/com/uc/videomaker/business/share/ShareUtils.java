/*
 * Static helpers for sharing: they choose a MIME type, turn a file path into a shareable Uri, and
 * name the share target from its package name.
 */
package com.uc.videomaker.business.share;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.FileProviderUtils;

import java.io.File;

public class ShareUtils {

    /**
     * 格局文件路径返回文件类型
     * @param imagePath：如果该值不为空返回通配类型；否则根据 mediaType 返回类型
     * @param mediaType：如果 imagePath 不为空，该值不起作用。 0：图片 1：视频
     * @return 根据分享额文件类型返回正确的mime
     */
    public static String getMimeType(String imagePath, int mediaType){
        if (!TextUtils.isEmpty(imagePath)){
            return "*/*";
        }
        if (mediaType == 0){
            return "image/*";
        }else if (mediaType == 1){
            return "video/*";
        }else
            return "";
    }

    /**
     * 共享文件uri
     * @param filePath 根据文件路径返回正确的Uri
     * @return 如果获取到Uri返回Uri，否则返回null
     */
    public static Uri getFileUri(String filePath){
        Uri uri = null;

        try {
            File file = new File(filePath);
            // On Android 7.0 and later, plain file Uris passed to other apps raise an exposure
            // error, so the file Uri is converted through the app's file provider helper.
            uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProviderUtils.getUriForFile(VideoMakerApplication.getContext(), uri);
            }
        }catch (Exception e){
            // Any failure is logged, and the method returns whatever Uri was built so far: null if
            // building the file Uri failed, or the plain file Uri if the conversion failed.
            ThrowableExtension.printStackTrace(e);
        }
        return uri;
    }

    /**
     * 根据包名返回分享渠道名称
     * @param pkgName  包名
     * @return  返回分享渠道名称
     */
    public static String getShareChannelName(String pkgName){
        // A null or empty package name throws rather than returning a label.
        if (TextUtils.isEmpty(pkgName)){
            throw new RuntimeException("pkg name is empty");
        }
        // Matching is exact and case-sensitive, and any package not listed here returns an empty
        // string.
        if(pkgName.equals("com.facebook.katana")){
            return "fackbook";
        }else if (pkgName.equals("com.whatsapp")){
            return "whatsapp";
        }else if (pkgName.equals("com.instagram.android")){
            return "instagram";
        }else if (pkgName.equals("com.twitter.android")){
            return "twitter";
        }else if (pkgName.equals("com.uc.elverix")){
            return "ElveRix";
        }else{
            return "";
        }
    }

}
