/*
 * Turns string models into Uris and hands them to a Glide loader for Uris, so paths, file and
 * asset URIs, drawable ids and other schemed strings share one load path. Each of the three
 * factories wraps the Uri loader for a different data type, taken from the
 * MultiModelLoaderFactory. Parsing is static and keeps no state; the only per-instance state is
 * the wrapped loader.
 */
package com.weibo.cd.base.glide;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.weibo.cd.base.BaseApplication;
import com.weibo.cd.base.util.NumberUtil;

import java.io.File;
import java.io.InputStream;

public class StringLoaderExt<Data> implements ModelLoader {
    private final ModelLoader<Uri, Data> uriLoader;

    public StringLoaderExt(final ModelLoader<Uri, Data> uriLoader) {
        this.uriLoader = uriLoader;
    }

    @Override
    public LoadData buildLoadData(@NonNull final Object model, final int width, final int height, @NonNull final Options options) {
        // Casts the raw model to String, so a model that is not a String throws
        // ClassCastException; handles casts the same way.
        return loadDataFor((String) model, width, height, options);
    }

    @Override
    public boolean handles(@NonNull final Object model) {
        return canHandle((String) model);
    }

    public LoadData<Data> loadDataFor(@NonNull final String model, final int width, final int height, @NonNull final Options options) {
        final Uri uri = parseUri(model);

        if (uri == null) {
            // An empty or null model yields no Uri, so null is returned instead of load data.
            return null;
        }

        return uriLoader.buildLoadData(uri, width, height, options);
    }

    @Nullable
    private static Uri parseUri(final String model) {
        Uri uri;

        if (TextUtils.isEmpty(model)) {
            uri = null;
        } else if (model.charAt(0) == '/') {
            uri = fromFilePath(model);
        } else if (!GlideUri.FILE.matches(model) || GlideUri.ASSETS.matches(model)) {
            if (GlideUri.DRAWABLE.matches(model)) {
                uri = resourceUri(NumberUtil.parseInt(GlideUri.DRAWABLE.removeScheme(model)));
            } else {
                uri = Uri.parse(model);
                if (uri.getScheme() == null) {
                    uri = fromFilePath(model);
                }
            }
        } else {
            uri = fromFilePath(GlideUri.FILE.removeScheme(model));
        }

        return uri;
    }

    private static Uri fromFilePath(final String model) {
        return Uri.fromFile(new File(model));
    }

    private static Uri resourceUri(final int resId) {
        // Needs BaseApplication.instance to be set. An id the resources do not know makes these
        // getters throw Resources.NotFoundException.
        final Resources resources = BaseApplication.instance.getResources();

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(resId) + "/" +
                resources.getResourceTypeName(resId) + "/" +
                resources.getResourceEntryName(resId));
    }

    public boolean canHandle(@NonNull final String model) {
        // Always true, so Glide offers every String model to this loader.
        return true;
    }

    public static class StreamFactory implements ModelLoaderFactory<String, InputStream> {
        @Override
        @NonNull
        public ModelLoader<String, InputStream> build(final MultiModelLoaderFactory multiFactory) {
            return new StringLoaderExt<>(multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public static class FileDescriptorFactory implements ModelLoaderFactory<String, ParcelFileDescriptor> {
        @Override
        @NonNull
        public ModelLoader<String, ParcelFileDescriptor> build(final MultiModelLoaderFactory multiFactory) {
            return new StringLoaderExt<>(multiFactory.build(Uri.class, ParcelFileDescriptor.class));
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public static final class AssetFileDescriptorFactory implements ModelLoaderFactory<String, AssetFileDescriptor> {
        @Override
        public ModelLoader<String, AssetFileDescriptor> build(final MultiModelLoaderFactory multiFactory) {
            return new StringLoaderExt<>(multiFactory.build(Uri.class, AssetFileDescriptor.class));
        }

        @Override
        public void teardown() {
        }
    }
}
