/*
 * Reads text from the app's assets and copies single asset files or whole asset folders onto the
 * file system. copyAssetDir walks the asset tree depth-first, recreating each folder under dest
 * and passing every leaf to copyAssetFile. Errors are printed and swallowed: the readers hand back
 * an empty string or the lines read so far, and the copy methods report no result.
 */
package com.uc.videomaker.utils.files;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AssetUtils {

    public static String readAssetText(Context context, String filename) {
        BufferedReader bufReader = null;
        try {
            // The bytes are decoded with the platform default charset.
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(filename));
            bufReader = new BufferedReader(inputReader);
            String line;
            StringBuilder lines = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                // The separator goes only between lines, so a file holding lines a and b yields a,
                // CRLF, b with no trailing break, whatever line endings the asset used.
                if (lines.length() > 0) {
                    lines.append("\r\n");
                }
                lines.append(line);
            }
            return lines.toString();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return "";
        } finally {
            StreamUtils.closeQuietly(bufReader);
        }
    }

    public static List<String> readAssetLines(Context context, String filename) {
        // The list exists before the try, so a read that fails partway still returns the lines
        // gathered up to that point and never null.
        List<String> lines = new ArrayList<String>();
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(filename));
            bufReader = new BufferedReader(inputReader);
            String line;
            while ((line = bufReader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            StreamUtils.closeQuietly(bufReader);
        }
        return lines;
    }

    /**
     * assets文件拷贝
     *
     * @param assets     AssetManager
     * @param sourceFile 原始文件
     * @param dest       拷贝的目标目录
     */
    public static void copyAssetDir(AssetManager assets, String sourceFile, String dest) {
        try {
            String[] filenames = assets.list(sourceFile);
            // AssetManager.list gives no names for a plain file, so a path with children is
            // handled as a folder and a path without them as a file to copy.
            if (filenames.length != 0) {
                File file = new File(dest);
                if (!file.exists()) {
                    file.mkdirs();
                }

                for (int i = 0; i < filenames.length; i++) {
                    String fileName = filenames[i];
                    // Paths are built with "/" on both sides, so source fonts/a.ttf lands at
                    // dest/a.ttf and the tree shape is kept.
                    copyAssetDir(assets, sourceFile + "/" + fileName, dest + "/" + fileName);
                }
            } else {
                copyAssetFile(assets, sourceFile, dest);
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * @param assets     assetmanager
     * @param sourceFile 源文件
     * @param dest       目标
     */
    public static void copyAssetFile(AssetManager assets, String sourceFile, String dest) {
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = assets.open(sourceFile);
            File destFile = new File(dest);
            File parent = destFile.getParentFile();
            // A dest with no folder part has a null parent. The resulting exception is caught and
            // printed, and nothing is copied.
            if(!parent.exists()) {
                parent.mkdirs();
            }
            destFile.deleteOnExit();
            // The stream opens without append and truncates any existing file, so a repeat copy
            // overwrites it.
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }
    }
}
