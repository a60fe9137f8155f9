/*
 * Holds the string prefixes that tell file, asset and drawable model strings apart, with
 * case-insensitive matching and prefix removal.
 */
package com.weibo.cd.base.glide;

import java.util.Locale;

public enum GlideUri {
    FILE("file://"),
    ASSETS("file:///android_asset/"),
    DRAWABLE("drawable://"),
    UNKNOWN("");

    GlideUri(String scheme) {
        prefix = scheme;
    }

    private String prefix;

    public boolean matches(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(prefix);
    }

    public String removeScheme(String uri) {
        if (!matches(uri)) {
            throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, prefix));
        }

        return uri.substring(prefix.length());
    }
}
