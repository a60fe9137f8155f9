/*
 * Extends Glide's RequestBuilder so that loading calls return a GlideRequest carrying its
 * TranscodeType, which keeps the generic type through a chain. Two sets of inherited entry points,
 * the short-named a and b methods and the load overloads, both forward to named wrappers such as
 * fromString or apply. Each wrapper calls the superclass method of the same short name and casts
 * the result to GlideRequest<TranscodeType>. That cast is unchecked, because the type argument is
 * erased at runtime. The constructor is package-private, so instances come from this package,
 * where GlideRequests builds them with itself as the request manager.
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
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extends the raw RequestBuilder, so TranscodeType exists only in this class's signatures and in
 * the casts below.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder implements Cloneable {
    // Library entry points forward to the GlideRequest-typed variants below.
    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Bitmap bitmap) {
        // Java picks the target by argument type. A bare a(null) is ambiguous among these nullable
        // overloads, so a caller must cast null to pick one.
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
    public RequestBuilder a(@NonNull final TransitionOptions transitionOptions) {
        return transition(transitionOptions);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final RequestListener requestListener) {
        return listener(requestListener);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@NonNull final RequestOptions requestOptions) {
        return apply(requestOptions);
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
    public RequestBuilder a(@Nullable @DrawableRes @RawRes final Integer resourceId) {
        return fromResourceId(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder a(@Nullable final Object model) {
        // Takes any model that no more specific overload accepts. For example, a Long lands here,
        // because the Integer overload does not accept it.
        return fromObject(model);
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
    public RequestBuilder b() {
        // copy() calls super.b() directly, so forwarding here cannot loop back into this override.
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable final RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        // Cloning goes through copy() rather than Object.clone(), so the result is whatever
        // super.b() returns, cast to GlideRequest.
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public Object load(@Nullable final Bitmap bitmap) {
        // The load overloads are declared to return Object, so callers using them see only Object.
        // The object at runtime is still the GlideRequest returned by the wrapper.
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
    public Object load(@Nullable final Object model) {
        return fromObject(model);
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

    GlideRequest(@NonNull final Glide glide, @NonNull final RequestManager requestManager, @NonNull final Class transcodeClass, @NonNull final Context context) {
        // The raw Class argument is passed to the superclass as the transcode class, unchanged.
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> apply(@NonNull final RequestOptions requestOptions) {
        // Same shape as every wrapper below: a superclass call with the matching short name, then
        // a cast. The JVM cannot verify the TranscodeType part of that cast.
        return (GlideRequest<TranscodeType>) super.a(requestOptions);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> transition(@NonNull final TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequest<TranscodeType>) super.a(transitionOptions);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> listener(@Nullable final RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.a(requestListener);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> addListener(@Nullable final RequestListener<TranscodeType> requestListener) {
        return (GlideRequest<TranscodeType>) super.b(requestListener);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromObject(@Nullable final Object model) {
        return (GlideRequest<TranscodeType>) super.a(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromBitmap(@Nullable final Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.a(bitmap);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromDrawable(@Nullable final Drawable drawable) {
        return (GlideRequest<TranscodeType>) super.a(drawable);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromString(@Nullable final String string) {
        return (GlideRequest<TranscodeType>) super.a(string);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromUri(@Nullable final Uri uri) {
        return (GlideRequest<TranscodeType>) super.a(uri);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromFile(@Nullable final File file) {
        return (GlideRequest<TranscodeType>) super.a(file);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromResourceId(@Nullable @DrawableRes @RawRes final Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.a(resourceId);
    }

    @Deprecated
    @CheckResult
    public GlideRequest<TranscodeType> fromUrl(@Nullable final URL url) {
        return (GlideRequest<TranscodeType>) super.a(url);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fromBytes(@Nullable final byte[] arr) {
        return (GlideRequest<TranscodeType>) super.a(arr);
    }

    @CheckResult
    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.b();
    }
}
