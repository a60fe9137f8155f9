/*
 * Gson exclusion rule that skips every field carrying the runtime GsonIgnore annotation in both
 * directions, and never skips classes.
 */
package com.weibo.cd.base.util.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation( GsonIgnore.class ) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
