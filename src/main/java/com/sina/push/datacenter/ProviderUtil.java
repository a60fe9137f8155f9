package com.sina.push.datacenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sina.push.utils.LogUtil;

/**
 * Reads and writes one PushProvider value; the last path segment of the uri names its column.
 */
public class ProviderUtil {
    private final Context context;

    public ProviderUtil(Context context) {
        this.context = context;
    }

    /**
     * The value, or null when the uri is null or the provider can't answer.
     */
    public String query(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            LogUtil.error("ProviderUtil.query " + uri, e);
            return null;
        }
    }

    public void update(Uri uri, String value) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(uri.getLastPathSegment(), value);
        try {
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            LogUtil.error("ProviderUtil.update " + uri, e);
        }
    }
}
