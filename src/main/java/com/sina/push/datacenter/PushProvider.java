/*
 * ContentProvider that exposes the single preference row of sinapush.db to other apps. It
 * registers three paths, push/gdid, push/gx_gdid and push/appid, under the authority from
 * Const.get_Authority, and each path maps to one column. query returns just that column. update
 * writes whatever columns it is given to the preference table. insert, delete and getType do
 * nothing.
 */
package com.sina.push.datacenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sina.push.utils.LogUtil;

public class PushProvider extends ContentProvider{

    private UriMatcher matcher;
    private DataBaseHelper dbHelper = null;

    @Override
    public boolean onCreate() {
        // The helper only opens the database when getReadableDatabase or getWritableDatabase is
        // first called.
        dbHelper = new DataBaseHelper(this.getContext());
        matcher=new UriMatcher(UriMatcher.NO_MATCH);
        // All three paths share one authority. If get_Authority returned "", they are registered
        // under an empty authority.
        matcher.addURI(Const.get_Authority(this.getContext()),"push/gdid",Const.CODE_GDID);
        matcher.addURI(Const.get_Authority(this.getContext()),"push/gx_gdid",Const.CODE_GX_GDID);
        matcher.addURI(Const.get_Authority(this.getContext()),"push/appid",Const.CODE_APPID);

        LogUtil.verbose("matcher init");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
       String key[];
        switch (matcher.match(uri)){
            case Const.CODE_GDID:
                 key=new String[]{Const.KEY_GDID};
                break;

            case Const.CODE_GX_GDID:
                 key=new String[]{Const.KEY_GX_GDID};
                break;

            case Const.CODE_APPID:
                key=new String[]{Const.KEY_APPID};
                break;

            default:
                throw new IllegalArgumentException("Not support Uri:" + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(Const.TABLENAME_PREFERENCE);
        builder.setStrict(true);
        // The caller's projection and sortOrder are ignored; only selection and selectionArgs are
        // passed through.
        Cursor cursor = builder.query(dbHelper.getReadableDatabase(), key, selection,
                selectionArgs, null, null, null);
        return cursor;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {

        // The URI is not matched here, so any URI reaching the provider updates every preference
        // row matching selection s with the given values.
        int count = dbHelper.getWritableDatabase().update(Const.TABLENAME_PREFERENCE, contentValues, s,strings);
        return count;

    }
}
