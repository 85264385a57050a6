/*
 * Turns a Uri's path into a content Uri served by the app's FileProvider under a fixed authority,
 * using only the path of the given Uri.
 */
package com.uc.videomaker.utils.files;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

    public static Uri getUriForFile(Context context, Uri fileUri) {
        return FileProvider.getUriForFile(context, "com.uc.videomaker.provider" , new File(fileUri.getPath()));
    }
}
