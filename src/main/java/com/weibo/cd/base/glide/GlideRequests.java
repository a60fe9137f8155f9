/*
 * Subclass of Glide's RequestManager whose entry points return GlideRequest, so loads started from
 * it get the typed builder. Its short-named overrides and load overrides forward to named
 * wrappers. Those wrappers call the superclass method of the same short name and cast the result.
 * asType is the exception: it constructs a GlideRequest itself, with this manager. The protected
 * options hook wraps any plain RequestOptions in a GlideOptions before passing it on.
 */
package com.weibo.cd.base.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    // Library entry points forward to the GlideRequest-typed variants below.
    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Bitmap bitmap) {
        return fromBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Drawable drawable) {
        return fromDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Uri uri) {
        return fromUri(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final File file) {
        return fromFile(file);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@NonNull final Class resourceClass) {
        // Routes to asType, which builds the GlideRequest here rather than calling the superclass.
        return asType(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable @DrawableRes @RawRes final Integer resourceId) {
        return fromResourceId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Object o) {
        return fromObject(o);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final String string) {
        return fromString(string);
    }

    @Override
    @Deprecated
    @CheckResult
    public RequestBuilder a(@Nullable final URL url) {
        return fromUrl(url);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final byte[] arr) {
        return fromBytes(arr);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder c() {
        // asBitmap calls super.c() directly, so this override is not re-entered.
        return asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder d() {
        return asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final Bitmap bitmap) {
        // Declared to return Object, but the object returned at runtime is the GlideRequest from
        // the matching from* wrapper.
        return fromBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final Drawable drawable) {
        return fromDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final Uri uri) {
        return fromUri(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final File file) {
        return fromFile(file);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable @DrawableRes @RawRes final Integer resourceId) {
        return fromResourceId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final Object o) {
        return fromObject(o);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final String string) {
        return fromString(string);
    }

    @Override
    @Deprecated
    @CheckResult
    public Object load(@Nullable final URL url) {
        return fromUrl(url);
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final byte[] arr) {
        return fromBytes(arr);
    }

    public GlideRequests(@NonNull final Glide glide, @NonNull final Lifecycle lifecycle, @NonNull final RequestManagerTreeNode treeNode, @NonNull final Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> asType(@NonNull final Class<ResourceType> resourceClass) {
        // Calls the package-private GlideRequest constructor with the inherited fields a and b,
        // this manager and resourceClass. resourceClass fixes the type argument, so
        // asType(Bitmap.class) yields a GlideRequest<Bitmap>.
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Bitmap> asBitmap() {
        // The cast expects super.c() to return a GlideRequest; a plain RequestBuilder would throw
        // ClassCastException here.
        return (GlideRequest<Bitmap>) super.c();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.d();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromBitmap(@Nullable final Bitmap bitmap) {
        // Every from* wrapper is typed GlideRequest<Drawable>. A load started on this manager
        // without asBitmap or asType is therefore typed as a Drawable request.
        return (GlideRequest<Drawable>) super.a(bitmap);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromDrawable(@Nullable final Drawable drawable) {
        return (GlideRequest<Drawable>) super.a(drawable);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromString(@Nullable final String string) {
        return (GlideRequest<Drawable>) super.a(string);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromUri(@Nullable final Uri uri) {
        return (GlideRequest<Drawable>) super.a(uri);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromFile(@Nullable final File file) {
        return (GlideRequest<Drawable>) super.a(file);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromResourceId(@Nullable @DrawableRes @RawRes final Integer resourceId) {
        return (GlideRequest<Drawable>) super.a(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequest<Drawable> fromUrl(@Nullable final URL url) {
        return (GlideRequest<Drawable>) super.a(url);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromBytes(@Nullable final byte[] arr) {
        return (GlideRequest<Drawable>) super.a(arr);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> fromObject(@Nullable final Object o) {
        return (GlideRequest<Drawable>) super.a(o);
    }

    @Override
    protected void a(@NonNull final RequestOptions requestOptions) {
        // A GlideOptions is passed on as it is. Anything else is fed to applyOptions on a fresh
        // GlideOptions, and that new object is passed up instead. For example, a plain
        // RequestOptions arrives, is applied onto new GlideOptions(), and the superclass receives
        // the GlideOptions. So the superclass receives only GlideOptions from this hook.
        if (requestOptions instanceof GlideOptions) {
            super.a(requestOptions);
        } else {
            super.a(new GlideOptions().applyOptions(requestOptions));
        }
    }
}
