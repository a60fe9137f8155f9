/*
 * Static JSON conversion through one shared Gson, so every call applies the same naming, exclusion
 * and null rules.
 */
package com.weibo.cd.base.util.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class JsonUtil {

    /**
     * Java field names map to lower-case underscore keys (userName becomes user_name), GsonIgnore
     * fields are skipped, and null fields are written out as explicit nulls.
     */
    public static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy( FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES )
            .setExclusionStrategies( new GsonExclusionStrategy() )
            .serializeNulls()
            .create();


    public static <T> T fromJson(final String json, final Class<T> classOfT) {
        return gson.fromJson( json, classOfT );
    }

    public static <T> T fromJson(final JsonElement json, final Type typeOfT) {
        return gson.fromJson( json, typeOfT );
    }

    public static String toJson(final Object object) {
        return gson.toJson( object );
    }
}
