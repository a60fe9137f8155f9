/*
 * Builds the content-provider authority and content URIs for the shared push data store, and holds
 * the table, column and match-code constants that DataBaseHelper and PushProvider both use. The
 * authority is a fixed prefix, or a different prefix for two specific package names, followed by
 * the app id read from manifest metadata.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

import com.sina.push.utils.AppUtils;

@SuppressWarnings("all")
public class Const {

    /**
     *
     * 数据库相关
     *
     * **/

    public static String  get_Authority(Context context){

        String auth ="com.sina.push.pushprovider.";

        // PROVIDER replaces the "!" here, so for the package com.sina.weibog3 the prefix becomes
        // "com.sina.push.g3.pushprovider.".
        if(PACKAGENAME_G3.equals(context.getPackageName()))
            auth="com.sina.push.g3.!".replace("!",PROVIDER);
        else if(PACKAGENAME_LITE.equals(context.getPackageName()))
            auth="com.sina.push.lite.!".replace("!",PROVIDER);

        try {
            auth+= AppUtils.Metadata.getString(context, KEY_META_APPID);
        } catch (Exception e) {
            e.printStackTrace();
            auth="";
        }
        return  auth;
    }

    private static final String PROVIDER="pushprovider.";
    /**
     * 历史版本的包名
     * **/
    private static final String PACKAGENAME_G3 ="com.sina.weibog3";
    private static final String PACKAGENAME_LITE ="com.sina.weibolite";

    /**
     *
     * 持久化的字段
     *  1：gdid
     *  2：gx_gdid
     *  3：appid
     *
     * **/
    public static final int CODE_GDID=1;
    /**
     * These codes are the match codes that PushProvider registers with its UriMatcher, one per
     * column of the preference row.
     */
    public static final int CODE_GX_GDID=2;
    public static final int CODE_APPID=3;

    /** 表名*/
    public static final String TABLENAME_PREFERENCE="sinapush_preference";
    public static final String TABLENAME_PUSHDATA="pushdata";


    public static final  String KEY_GDID="gdid";
    public static final  String KEY_GX_GDID="gx_gdid";
    public static final  String KEY_APPID="appid";

    public static final String KEY_MSGID="msgid";
    public static final String KEY_META_APPID = "sinapush_appid";




    /*****
     * content:
     *
     * get the uri of database
     *
     * ******/

    public static  Uri get_URI_GDID(Context context){
        // The path segment after "push/" matches the one PushProvider registers for CODE_GDID. The
        // same holds for the two methods below.
        return Uri.parse("content://"+get_Authority(context)+"/push/gdid");
    }

    public static  Uri get_URI_GX_GDID(Context context){
        return Uri.parse("content://"+get_Authority(context)+"/push/gx_gdid");
    }

    public static  Uri get_URI_APPID(Context context){
        return Uri.parse("content://"+get_Authority(context)+"/push/appid");
    }


}
