package com.weibo.cd.base.network.cache;

import com.weibo.cd.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable values across launches: one file per key in the app's cache directory.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Replaces the value stored under the key; a value that can't be written leaves no entry.
     */
    public synchronized void put(String key, Serializable value) {
        File file = getFile(key);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(value);
        } catch (Exception e) {
            file.delete();
        }
    }

    /**
     * The value stored under the key, or null when there is none or it can't be read.
     */
    public synchronized Object get(String key) {
        File file = getFile(key);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands the value stored under the key (or null) to the callback, at once.
     */
    @SuppressWarnings("unchecked")
    public <T> void get(String key, GetCallback<T> callback) {
        callback.onSuccess((T) get(key));
    }

    private File getFile(String key) {
        return new File(new File(BaseApplication.instance.getCacheDir(), "object_cache"), key);
    }
}
