/*
 * Keeps one process-wide list of folders, each flagged as temporary, cache or both, so they can be
 * emptied or measured together. Callers add folders through the singleton. The clear methods empty
 * matching directories with FileUtil.clearDirectory but keep the folders themselves, and
 * getCacheSize adds up FileUtil.getFolderSize over the cache folders.
 */
package com.weibo.cd.base.util;

import java.util.ArrayList;
import java.util.List;

public class FileSystem {

    private List<Folder> folders = new ArrayList<>();

    private FileSystem() {

    }

    public static class Folder {
        String path;
        boolean temporary;
        boolean cache;

        public Folder(String path, boolean temporary, boolean cache) {
            this.path = path;
            this.temporary = temporary;
            this.cache = cache;
        }

        @Override
        public boolean equals(Object o) {
            // Folders are equal by path alone, so addFolder keeps the first registration of a path
            // and ignores the flags of any later one.
            if (this == o) return true;
            if (!(o instanceof Folder)) return false;
            Folder folder = (Folder) o;
            return path.equals(folder.path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }

    private static FileSystem instance = new FileSystem();

    public static FileSystem getInstance() {
        return instance;
    }

    public void addFolder(Folder folder) {
        if (!folders.contains(folder)) {
            folders.add(folder);
        }
    }

    public void clearTemporaryFolders() {
        for (Folder folder : folders) {
            if (folder.temporary) {
                FileUtil.clearDirectory(folder.path);
            }
        }
    }

    public void clearCacheFolders() {
        for (Folder folder : folders) {
            if (folder.cache) {
                FileUtil.clearDirectory(folder.path);
            }
        }
    }

    public long getCacheSize() {
        long cacheSize = 0;
        for (Folder folder : folders) {
            if (folder.cache) {
                cacheSize += FileUtil.getFolderSize(folder.path);
            }
        }
        return  cacheSize;
    }
}
