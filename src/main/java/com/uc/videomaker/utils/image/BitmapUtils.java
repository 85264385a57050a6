package com.uc.videomaker.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uc.videomaker.utils.files.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Null when the file is missing or can't be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a PNG, creating the parent folder; false when that fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    public static boolean save(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, path);
    }
}
