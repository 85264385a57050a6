/*
 * Checks, lists, deletes, copies, reads, writes and unzips files on local storage. Several methods
 * print and swallow errors and signal failure through a false result or an empty string. unzip
 * instead throws IOException and SecurityException and relies on isChildOf to keep entries inside
 * the target folder. markForDeletion renames its target before handing it to deleteRecursively.
 */
package com.uc.videomaker.utils.files;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件操作工具类
 */
public class FileUtils {

    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            return new File(path).exists();
        }
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static List<File> listFilesRecursive(File dir, FileFilter filter, boolean needDir) {
        List<File> list = new ArrayList<File>();
        // A missing path or a plain file gives an empty list, not null.
        if (!dir.exists() || dir.isFile()) {
            return list;
        }
        File[] firstLevelFiles = dir.listFiles(filter);
        // listFiles returns null on an I/O error or when the folder can't be read, and that case
        // also ends in an empty list.
        if (firstLevelFiles == null) {
            return list;
        }
        List<File> filesList = Arrays.asList(firstLevelFiles);
        // Without needDir, only the first level is returned, as the fixed-size list from
        // Arrays.asList, so adding to it or removing from it throws.
        if (!needDir) {
            return filesList;
        }
        // With needDir, the walk is breadth-first: entries are taken from the front and children
        // appended at the back, so all of dir's entries come before any grandchild. filter applies
        // at every level, so a folder it rejects is neither listed nor entered.
        LinkedList<File> folderStack = new LinkedList<File>(filesList);
        while (!folderStack.isEmpty()) {
            File fileFolder = folderStack.removeFirst();
            list.add(fileFolder);
            if (!fileFolder.isDirectory()) {
                continue;
            }
            File[] files = fileFolder.listFiles(filter);
            if (files == null) {
                continue;
            }
            for (File file : files) {
                folderStack.addLast(file);
            }
        }
        return list;
    }

    public static boolean markForDeletion(String dir) {
        final File file = new File(dir);
        return markForDeletion(file);
    }

    public static boolean markForDeletion(final File file) {
        boolean success = false;
        // The file is first renamed to a fixed name in the same folder, so /a/b/cache becomes
        // /a/b/to_be_delete. If the rename fails, nothing is deleted and false is returned.
        final File renamedFile = new File(file.getParent(), "to_be_delete");
        if (file.renameTo(renamedFile)) {
            if (deleteRecursively(renamedFile)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * 递归删除文件
     *
     * @param dir 需要删除的目录
     * @return true标识删除成功
     */
    public static boolean deleteRecursively(String dir) {
        final File file = new File(dir);
        return deleteRecursively(file);
    }

    /**
     * 递归删除文件
     *
     * @param file 需要删除的目录
     * @return true标识删除成功
     */
    public static boolean deleteRecursively(File file) {
        // Children are deleted first because File.delete only removes an empty folder. The first
        // child that fails stops the walk and returns false, leaving the remaining entries in
        // place.
        if (file.isDirectory()) {
            final String[] children = file.list();
            // A null list from an I/O error skips the children, and the folder's own delete is
            // still tried.
            if (children != null && children.length > 0) {
                for (final String child : children) {
                    final boolean success = deleteRecursively(new File(file, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        boolean success = false;
        try {
            success = file.delete();
        } catch (Throwable throwable) {
            ThrowableExtension.printStackTrace(throwable);
        }
        return success;
    }

    public static boolean isChildOf(File child, File parent) {
        if (child == null || parent == null) {
            return false;
        }
        boolean samePrefix = false;
        try {
            String childPath = child.getCanonicalPath();
            String parentPath = parent.getCanonicalPath();
            // The trailing slash stops a sibling with a shared prefix from matching, so
            // /data/app2/x is not inside /data/app. Canonical paths resolve .. and links first, so
            // /data/app/../etc/x is checked as /data/etc/x, and parent itself gives false.
            if (!parentPath.endsWith("/")) {
                parentPath = parentPath + "/";
            }
            samePrefix = childPath.startsWith(parentPath);
        } catch (IOException e) {
            // An IOException while resolving either path leaves the result false.
            ThrowableExtension.printStackTrace(e);
        }
        return samePrefix;
    }

    /**
     * 解压zip文件到destPath路径
     *
     * @param zipFilePath 需要解压的文件路径
     * @param destPath    解压后的指定目标路径
     * @throws IOException I/O异常
     */
    public static void unzip(String zipFilePath, String destPath) throws IOException {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFilePath));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Any entry name holding "../" aborts the whole extraction with a
                // SecurityException, and entries already written stay on disk.
                if (entryName.contains("../")) {
                    /**
                     * Zip directory traversal vulnerability
                     * 避免路径越界攻击
                     */
                    throw new SecurityException("Invalid zip entry found!");
                }
                // Directory entries end with a slash that is cut off, so "img/" becomes
                // destPath/img, and mkdirs also creates any missing parent folders.
                if (entry.isDirectory()) {
                    /**
                     * 获取压缩条目名，删除带尾部的斜杠，创建目录。（毕竟destPath路径也是目标文件夹路径） 目标不存在的包括子层级目录，会创建子目录
                     */
                    String name = entryName.substring(0, entryName.length() - 1);
                    File file = new File(destPath + File.separator + name);
                    file.mkdirs();
                } else {
                    File file = new File(destPath + File.separator + entryName);
                    // The resolved path is checked again against destPath. An entry that would
                    // land outside it ends the unzip at once with no error, so later entries are
                    // not extracted.
                    if (!isChildOf(file, new File(destPath))) {
                        return;
                    }

                    // Parent folders are made here too, since an archive need not list a folder
                    // entry before the files inside it.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    file.createNewFile();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int read;
                        // zis.read returns -1 at the end of the current entry, not of the archive,
                        // so this loop copies exactly one entry.
                        while ((read = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, read);
                            fos.flush();
                        }
                    } finally {
                        StreamUtils.closeQuietly(fos);
                    }
                }
            }
        } finally {
            StreamUtils.closeQuietly(zis);
        }
    }

    public static void writeStringToFile(String pathStr, String data) {
        File file = new File(pathStr);
        File fileDir = file.getParentFile();
        // A bare file name has no parent folder, so this step is skipped.
        if ((fileDir != null) && !fileDir.exists()) {
            try {
                fileDir.mkdirs();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        FileOutputStream fout = null;
        BufferedOutputStream bos = null;
        try {
            // The stream opens without append, so existing content is replaced.
            fout = new FileOutputStream(file);
            bos = new BufferedOutputStream(fout);
            // getBytes uses the platform default charset, the same charset readFileAsString
            // decodes with.
            byte[] bytes = data.getBytes();
            bos.write(bytes);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            try {
                // bos is closed first so its buffered bytes are flushed into fout before fout
                // closes.
                if (bos != null) {
                    bos.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public static String readFileAsString(String filePath) {
        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {
            int fileLen = (int) file.length();
            byte[] content = new byte[fileLen];
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                // One read call must fill the whole array, and a short read returns an empty
                // string instead of partial text. An empty file reads 0 of 0 bytes and also gives
                // an empty string.
                int len = bis.read(content, 0, fileLen);
                if (len < fileLen) {
                    return "";
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return "";
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return new String(content);
        }
        // Missing paths and folders also give an empty string, the same result as an empty file.
        return "";
    }


    /**
     * 复制单个文件
     *
     * @param oldPath 原文件路径
     * @param newPath 复制后路径
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean result = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(oldPath);
            File file = new File(newPath);
            // If the target's folder is missing, createNewFile throws, and the catch below makes
            // the method return false.
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(newPath);
            byte[] buffer = new byte[8 * 1024];
            int byteRead;
            while ((byteRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, byteRead);
            }
            result = true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // On any failure newPath is deleted, which removes a partial copy and also any file
            // that stood there before the call.
            new File(newPath).delete();
        } finally {
            StreamUtils.closeQuietly(fis);
            StreamUtils.closeQuietly(fos);
        }
        return result;
    }


    public static boolean createNewFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        try {
            // The result is false both when the file already exists and when creation throws, for
            // example because the parent folder is missing.
            result = file.createNewFile();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    public static String getFileName(String filePath) {
        // Only the last path segment is returned, so /a/b/c.mp4 gives c.mp4.
        return (new File(filePath)).getName();
    }
}
