/*
 * Static helpers that check external storage state and free space, and that write, rename, delete,
 * empty and measure files and directories. Errors are swallowed or printed rather than thrown, so
 * callers learn of failure only through a return value, where the method has one.
 */
package com.weibo.cd.base.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean hasEnoughSpace(long requiredSpace) {
        boolean enough = true;
        if (isExternalStorageMounted()) {
            try {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                // Free space is available blocks times block size, and it must strictly exceed the
                // requirement, so equal space counts as not enough. If StatFs throws, the result
                // stays true.
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                long availableSize = availableBlocks * blockSize;
                enough = availableSize > requiredSpace;
            } catch (Exception e) {
            }
        } else {
            // Unmounted storage always reports not enough space.
            enough = false;
        }
        return enough;
    }

    public static void writeFile(String pathName, String content) {
        FileOutputStream fos = null;
        try {
            File file = new File(pathName);
            File dir = file.getParentFile();
            try {
                // Missing parent directories and the file are created first; the stream then
                // overwrites any existing content with the string's bytes in the platform default
                // charset.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(pathName);
                fos.write(content.getBytes());
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static boolean renameFile(String resFileName, String newFileName) {
        if (TextUtils.isEmpty(resFileName) || TextUtils.isEmpty(newFileName)) {
            return false;
        }
        File resFile = new File(resFileName);
        // Only an existing, non-empty regular file is renamed, and renameTo's result is returned;
        // an empty or missing file gives false.
        if (resFile.exists() && resFile.isFile() && resFile.length() > 0) {
            return resFile.renameTo(new File(newFileName));
        }
        return false;
    }

    public static void deleteFile(String fileName) {
        if(TextUtils.isEmpty(fileName)) {
            return;
        }
        File dirFile = new File(fileName);
        if (!dirFile.exists()) {
            return;
        }
        // Contents are removed depth first, because File.delete fails on a non-empty directory,
        // and then the directory itself is removed.
        if (dirFile.isDirectory()) {
            File[] fileArr = dirFile.listFiles();
            if (fileArr != null && fileArr.length > 0) {
                for (File currentFile : fileArr) {
                    if (currentFile.isDirectory()) {
                        deleteFile(currentFile.getPath());
                    } else {
                        currentFile.delete();
                    }
                }
            }
            dirFile.delete();
        } else {
            dirFile.delete();
        }
    }

    /**
     * Unlike deleteFile, keeps the given directory and removes only what is inside it, emptying
     * each subdirectory by recursion before deleting it. Does nothing for a path that is empty,
     * missing or not a directory.
     */
    public static void clearDirectory(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        File dirFile = new File(fileName);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }
        File[] fileArr = dirFile.listFiles();
        if (fileArr != null && fileArr.length > 0) {
            for (File currentFile : fileArr) {
                if (currentFile.isDirectory()) {
                    clearDirectory(currentFile.getPath());
                }
                currentFile.delete();
            }
        }
    }

    public static long getFolderSize(String fileName) {
        long size = 0;
        File dirFile = new File(fileName);
        if (!dirFile.exists()) {
            return size;
        }
        // Adds up file lengths through all nested directories; a path that names a regular file
        // gives 0.
        if (dirFile.isDirectory()) {
            File[] fileArr = dirFile.listFiles();
            if (fileArr != null && fileArr.length > 0) {
                for (File currentFile : fileArr) {
                    if (currentFile.isDirectory()) {
                        size += getFolderSize(currentFile.toString());
                    } else {
                        size += currentFile.length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Same sum as getFolderSize, but it starts from a File and accepts null; a regular file also
     * gives 0, not its own length.
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (file == null || !file.exists()) {
            return size;
        }
        if (file.isDirectory()) {
            File[] fileArr = file.listFiles();
            if (fileArr != null && fileArr.length > 0) {
                for (File currentFile : fileArr) {
                    if (currentFile.isDirectory()) {
                        size += getFolderSize(currentFile.toString());
                    } else {
                        size += currentFile.length();
                    }
                }
            }
        }
        return size;
    }

}
