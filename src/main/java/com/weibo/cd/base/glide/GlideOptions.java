/*
 * Gives Glide's RequestOptions a subclass whose setters return GlideOptions, so chained calls keep
 * the subtype. Each inherited short-named method is overridden to call a named wrapper that is
 * typed as GlideOptions. Each wrapper calls the superclass method of the same short name and casts
 * the result back. Control goes from override to wrapper to superclass and never loops, because
 * the wrappers call super rather than making a virtual call. Each cast expects the superclass call
 * to return a GlideOptions; any other object makes the wrapper throw ClassCastException.
 */
package com.weibo.cd.base.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Declared final, and every wrapper below is final too, so the overrides in this class are the
 * only overrides of the inherited short-named methods.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
    // Library entry points forward to the GlideOptions-typed variants below.
    @Override
    @CheckResult
    public RequestOptions a() {
        // Goes through copy(), which calls super.a(). Returning a() here instead would call this
        // override again and recurse without end.
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@FloatRange(from = 0.0, to = 1.0) final float multiplier) {
        // Overload choice matters here. a(0.5f) lands in this method, but a(5) with an int literal
        // picks the drawable-resource overload below, and two ints pick the size overload.
        return sizeMultiplier(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@DrawableRes final int resourceId) {
        return drawableResource(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(final int width, final int height) {
        return size(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull final Priority priority) {
        return priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull final Option option, @NonNull final Object value) {
        return set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull final Transformation transformation) {
        return transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull final DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions a(@NonNull final RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull final Key key) {
        return signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull final DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull final Class resourceClass) {
        return decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(final boolean enabled) {
        return firstFlag(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions c(final boolean enabled) {
        return secondFlag(enabled);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() instead of using Object.clone(), so a clone is whatever super.a()
        // produces, cast to GlideOptions.
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d() {
        return firstPreset();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions e() {
        return secondPreset();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions f() {
        return thirdPreset();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions g() {
        return fourthPreset();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions h() {
        return fifthPreset();
    }

    @Override
    @NonNull
    public RequestOptions i() {
        // Forwards to firstMutation. Like this method, it carries no @CheckResult, so lint does
        // not flag callers that ignore the returned object.
        return firstMutation();
    }

    @Override
    @NonNull
    public RequestOptions j() {
        return secondMutation();
    }

    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) final float multiplier) {
        // Every wrapper below follows this shape: it calls the superclass method with the matching
        // short name and casts the result to GlideOptions.
        return (GlideOptions) super.a(multiplier);
    }

    @CheckResult
    @NonNull
    public final GlideOptions firstFlag(final boolean enabled) {
        return (GlideOptions) super.b(enabled);
    }

    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull final DiskCacheStrategy strategy) {
        return (GlideOptions) super.b(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull final Priority priority) {
        return (GlideOptions) super.a(priority);
    }

    @CheckResult
    @NonNull
    public final GlideOptions drawableResource(@DrawableRes final int resourceId) {
        return (GlideOptions) super.a(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideOptions secondFlag(final boolean enabled) {
        return (GlideOptions) super.c(enabled);
    }

    @CheckResult
    @NonNull
    public final GlideOptions size(final int width, final int height) {
        return (GlideOptions) super.a(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions signature(@NonNull final Key key) {
        return (GlideOptions) super.b(key);
    }

    @CheckResult
    public final GlideOptions copy() {
        return (GlideOptions) super.a();
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions set(@NonNull final Option<T> option, @NonNull final T value) {
        // The generic signature ties the value to the option's type for typed callers. The raw
        // override above reaches it with T inferred from raw arguments.
        return (GlideOptions) super.a(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions decode(@NonNull final Class<?> resourceClass) {
        return (GlideOptions) super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull final DownsampleStrategy strategy) {
        return (GlideOptions) super.a(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions firstPreset() {
        return (GlideOptions) super.d();
    }

    @CheckResult
    @NonNull
    public final GlideOptions secondPreset() {
        return (GlideOptions) super.e();
    }

    @CheckResult
    @NonNull
    public final GlideOptions thirdPreset() {
        return (GlideOptions) super.f();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fourthPreset() {
        return (GlideOptions) super.g();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fifthPreset() {
        return (GlideOptions) super.h();
    }

    @CheckResult
    @NonNull
    public final GlideOptions transform(@NonNull final Transformation<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyOptions(@NonNull final RequestOptions options) {
        // GlideRequests calls this on a fresh GlideOptions to turn plain RequestOptions into a
        // GlideOptions before passing them to the request manager.
        return (GlideOptions) super.a(options);
    }

    @NonNull
    public final GlideOptions firstMutation() {
        return (GlideOptions) super.i();
    }

    @NonNull
    public final GlideOptions secondMutation() {
        return (GlideOptions) super.j();
    }
}
