/*
 * Static helpers for reading assets, creating timestamped media files, deleting temp files,
 * copying files, saving bitmaps as JPEG, checking free space and dumping the current GL
 * framebuffer to an image. Media paths are a cache root plus a MyConstant subpath. The root is the
 * external cache dir when storage is mounted, write permission is granted and that dir exists;
 * otherwise it is the internal cache dir. createMediaFile and tempFilesRoot apply this same rule,
 * so the delete helpers look where files were created. Failures are mostly printed and returned as
 * empty, null or false results instead of thrown.
 */
package com.garbeto.media.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.constant.MyConstant;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    /**
     * 读取assets里的文件
     */
    public static String getStringFromAssets(Context ct, String file) {
        // Returned as is when opening or reading the asset fails.
        String data = "";
        InputStream in = null;
        try {
            in = ct.getAssets().open(file);
            data = readStream(in);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            closeQuietly(in);
        }
        return data;
    }
    /**
     * 读取assets里的文件
     */
    public static byte[] getBytesFromAssets(Context ct, String file) {
        // Stays null if opening or reading fails; the array is sized from available() and filled
        // by a single read.
        byte[] data = null;
        InputStream in = null;
        try {
            in = ct.getAssets().open(file);
            data = new byte[in.available()];
            in.read(data);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            closeQuietly(in);
        }
        return data;
    }

    /**
     * Closes closeable if it is not null, printing rather than throwing a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private static String readStream(InputStream is) throws IOException {
        // Collects all bytes, then decodes them with the platform default charset in toString().
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        int size;
        byte[] buffer = new byte[1024 * 4];
        while ((size = is.read(buffer)) != -1) {
            sb.write(buffer, 0, size);
        }
        return sb.toString();
    }

    public static Bitmap getImageFromAssetsFile(Context ct, String filename) {
        Bitmap image = null;
        AssetManager am = ct.getResources().getAssets();
        try {
            InputStream is = am.open(filename);
            // Null when the asset opens but cannot be decoded as an image.
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return image;
    }

    public static void deleteFileByPath(String path){
        // Null or empty paths are ignored; a failed delete is not reported.
        if(TextUtils.isEmpty(path)){
            return;
        }
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }


    public static File createLiteAudioFile(final Context context) {
        return createMediaFile(context, MyConstant.AUDIO_PATH, 1);
    }

    public static File createLiteVideoFile(final Context context) {
        return createMediaFile(context, MyConstant.VIDEO_PATH, 2);
    }

    public static File createSaveVideoFile(final Context context) {
        return createMediaFile(context, MyConstant.SAVE_PATH, 2);
    }

    public static File createLiteImageFile(final Context context) {
        return createMediaFile(context, MyConstant.IMAGE_PATH, 3);
    }

    public static void deleteAllTempFiles(final Context context) {
        deleteAllVideos(context);
        deleteAllAudios(context);
        deleteAllImages(context);
    }

    /**
     * @param context
     *            Context
     * @param fileType
     *            int：1 is 音频文件(.aac)，2 is 视频文件(.mp4)，3 is 图片文件(.jpg)
     * @return File 生成的文件
     */
    private static File createMediaFile(final Context context, final String path, final int fileType) {
        // If reading the state throws one of the caught errors, state stays empty and the internal
        // cache dir is used.
        String state = "";
        try {
            state = android.os.Environment.getExternalStorageState();
        } catch (NullPointerException npe) {
            // ignored
        } catch (IncompatibleClassChangeError ie) {
            // ignored
        }
        File fileTmpDir = null;
        if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            // sdcard 应该可用
            if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                File dirPath = context.getExternalCacheDir();
                if (dirPath != null) {
                    fileTmpDir = new File(dirPath.getAbsolutePath() + path);
                }
            }
        }

        if (fileTmpDir == null) {
            File cacheDir = context.getCacheDir();
            fileTmpDir = new File(cacheDir.getAbsolutePath() + path);
        }

        if (!fileTmpDir.exists()) {
            // Only the directory is created; the returned File is not created on disk.
            fileTmpDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        // Name is yyyyMMdd_HHmmss plus the current milliseconds modulo 1000 (0–999), so files made
        // within the same second usually still differ.
        String time = timeStamp + "_" + (System.currentTimeMillis() % 1000);

        File mediaFile = null;
        switch (fileType) {
            case 1:
                mediaFile = new File(fileTmpDir, time + ".aac");
                break;
            case 2:
                mediaFile = new File(fileTmpDir, time + ".mp4");
                break;
            case 3:
                mediaFile = new File(fileTmpDir, time + ".jpg");
                break;
            // Any fileType other than 1, 2 or 3 leaves mediaFile null.
            default:
        }
        return mediaFile;
    }

    /**
     * Same root choice as createMediaFile, so temp files are deleted from where they were created.
     */
    private static File tempFilesRoot(final Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File dirPath = context.getExternalCacheDir();
            if (dirPath != null) {
                return dirPath;
            }
        }
        return context.getCacheDir();
    }

    public static void deleteAllVideos(final Context context) {
        // This looks in the same cache dir that createMediaFile uses.
        File sdDir = tempFilesRoot(context);

        File fileTmpDir = new File(sdDir.getAbsolutePath() + MyConstant.VIDEO_PATH);
        deleteAllFiles(fileTmpDir);
    }

    public static void deleteAllAudios(final Context context) {
        File sdDir = tempFilesRoot(context);

        File fileTmpDir = new File(sdDir.getAbsolutePath() + MyConstant.AUDIO_PATH);
        deleteAllFiles(fileTmpDir);
    }

    public static void deleteAllImages(final Context context) {
        File sdDir = tempFilesRoot(context);

        File fileTmpDir = new File(sdDir.getAbsolutePath() + MyConstant.IMAGE_PATH);
        deleteAllFiles(fileTmpDir);
    }

    /**
     * Depth first: children go before their directory, which is deleted as well, so
     * createMediaFile recreates it on next use. A path that doesn't exist is left alone; a null
     * listing still attempts to delete the directory.
     */
    public static void deleteAllFiles(final File fileOrDirectory) {
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        } else if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (null == files || files.length == 0) {
                fileOrDirectory.delete();
                return;
            }
            for (File child : files) {
                deleteAllFiles(child);
            }
            fileOrDirectory.delete();
        }
    }

    public static boolean copyFile(File source, File target) {
        // The target is deleted before the source is checked, so a missing source leaves no target
        // and returns false.
        if (target.exists()) {
            target.delete();
        }

        boolean isCopy = false;
        if (source.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(source);
                os = new FileOutputStream(target);
                byte[] buf = new byte[1024 * 8];
                int length = 0;
                while ((length = is.read(buf)) != -1) {
                    os.write(buf, 0, length);
                }
                // Set only after the whole stream is copied; a close failure afterwards does not
                // change it.
                isCopy = true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return isCopy;
    }

    public static String saveImageToSDForEdit(Bitmap bitmap, String dir, String originalName) {
        if (bitmap == null) {
            return "";
        }
        File images = new File(dir);
        if (!images.exists()) {
            // mkdir creates only the last level, so dir's parent must already exist.
            images.mkdir();
        }
        File imagePath = new File(images, originalName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // JPEG at quality 80; the path is returned even if writing failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            closeQuietly(fos);
        }
        return imagePath.getAbsolutePath();
    }

    public static String getSaveEditThumbnailDir(final Context context) {
        // 缓存缩略图路径
        File sdDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() : context.getCacheDir();

        File fileTmpDir = new File(sdDir.getAbsolutePath() + MyConstant.IMAGE_PATH);

        if (!fileTmpDir.exists()) {
            fileTmpDir.mkdirs();
        }
        return fileTmpDir.getAbsolutePath();
    }

    public static boolean hasLeastStorage() {
        // Free bytes on external storage when mounted, otherwise on the data partition, compared
        // with LEFT_STORAGE_LIMIT.
        boolean isExternalMounted = isExternalMounted();
        long availableSpare =
                isExternalMounted ? externalAvailableBytes() : internalAvailableBytes();

        return availableSpare >= MyConstant.LEFT_STORAGE_LIMIT;
    }

    /** 检测外存卡是否可以
     * Returns whether there is external storage:
     * either internal external storage or removable storage. */
    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Return available bytes on External storage if available. */
    private static long externalAvailableBytes() {
        long availableSpace = 0L;
        if (isExternalMounted()) {
            File root = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(root.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableSpace = stat.getAvailableBytes();
            } else {
                // The long cast comes before multiplying to avoid int overflow: 2,000,000 blocks ×
                // 4096 bytes = 8,192,000,000, far above the int maximum of 2,147,483,647.
                availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        }
        return availableSpace;
    }

    /** Returns available bytes on internal storage. */
    private static long internalAvailableBytes() {
        File root = Environment.getDataDirectory();
        StatFs stat = new StatFs(root.getPath());
        long availableSpace;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSpace = stat.getAvailableBytes();
        } else {
            availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        return availableSpace;
    }


    public static String saveImageToSD(Bitmap bitmap, String dir) {
        if (bitmap == null) {
            return "";
        }
        File images = new File(dir);
        if (!images.exists()) {
            images.mkdir();
        }
        // Named by current milliseconds, so two saves in the same millisecond collide; JPEG
        // quality is 75.
        String fileName = System.currentTimeMillis() + ".jpg";
        File imagePath = new File(images, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            closeQuietly(fos);
        }
        return imagePath.getAbsolutePath();
    }

    public static void frameBufferToImage(int EGL_W, int EGL_H) {

        // Four bytes per RGBA pixel: 720 × 1280 needs 3,686,400 bytes. Reads from the GL context
        // current on the calling thread, so this must run on that context's thread.
        ByteBuffer buf = ByteBuffer.allocateDirect(EGL_W * EGL_H * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.rewind();
        // glReadPixels returns rows bottom-first while Bitmap stores them top-first, so the rows
        // are flipped before saving.
        GLES20.glReadPixels(0, 0, EGL_W, EGL_H, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(EGL_W, EGL_H, Bitmap.Config.ARGB_8888);
        buf.rewind();
        // The RGBA bytes are copied unchanged, matching ARGB_8888's in-memory byte order.
        bmp.copyPixelsFromBuffer(buf);
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        Bitmap flipped = Bitmap.createBitmap(bmp, 0, 0, EGL_W, EGL_H, flip, false);
        saveImageToSD(flipped, "/sdcard/a/");
    }
}
