/*
 * SQLite helper for sinapush.db, used in place of SharedPreferences so the values can be shared
 * through PushProvider. The database has a preference table holding one row with gdid, gx_gdid and
 * appid columns, and a pushdata table of msgid values. On upgrade, the old preference table is
 * renamed to _temp and both tables are recreated, which empties pushdata. transferData then copies
 * values from the old key/value rows into the new single row and into the "sina_push_pref"
 * PushPreferences, all inside one transaction.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushPreferences;

/**
 * 
 * 自建表，替代SharedPreferences
 * 
 * 方便与其他应用共享数据
 * 
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sinapush.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases with the
     * stored version as oldVersion.
     */
    private static final int VERSION = 7;
    /**
     * 数据表的初始化
     *
     * create table：建表
     *
     * insert data:插入一行数据
     *
     * column:gdid，gx_gdid,appid
     * **/
    private static final String create_table_sql_preference = "create table if not exists "
            + Const.TABLENAME_PREFERENCE
            + "("
            + Const.KEY_GDID + " text,"
            + Const.KEY_GX_GDID + " text,"
            + Const.KEY_APPID + " text);";

    /**
     * This is an unfinished INSERT statement; every use appends its own values clause, either
     * literal empty strings or "?" placeholders.
     */
    private static final String initData = "insert into "
            + Const.TABLENAME_PREFERENCE
            + "("
            + Const.KEY_GDID + ","
            +Const.KEY_GX_GDID+","
            + Const.KEY_APPID
            + ") ";

    private static final String create_table_push_data = "create table if not exists "
            + Const.TABLENAME_PUSHDATA
            + "("
            + Const.KEY_MSGID+" text);";


    private Context context;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(create_table_sql_preference);
        // Seeds the single row that PushProvider.query reads and PushProvider.update changes.
        // Without it, updates would match no row.
        db.execSQL(initData+ "values('','','');");

        db.execSQL(create_table_push_data);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            try {
                // Exceptions are caught and logged, not rethrown. If any step throws,
                // setTransactionSuccessful is never reached, so endTransaction rolls back the
                // drops, the rename and the inserts.
                db.beginTransaction();

                db.execSQL("DROP TABLE IF EXISTS "+Const.TABLENAME_PUSHDATA);

                // The old table is renamed rather than dropped so transferData can still read its
                // key/value rows after the new table takes the same name.
                db.execSQL("ALTER TABLE " + Const.TABLENAME_PREFERENCE + " RENAME TO _temp");


                db.execSQL(create_table_sql_preference);


                db.execSQL(create_table_push_data);

                // transferData inserts the one row of the new preference table; for unknown
                // versions it inserts empty strings. The temporary table must still exist at this
                // point.
                transferData(db, oldVersion, "_temp");
                db.execSQL("DROP TABLE IF EXISTS _temp");

                db.setTransactionSuccessful();

            } catch (SQLException e) {
                LogUtil.error("DB.onUpdate " + e.getMessage());
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
            } finally {
                db.endTransaction();
                LogUtil.debug("DB update finish!");
            }

        }
    }

    /*** upgrade to transfer data*/
    private void transferData(SQLiteDatabase db, int oldVersion,
                             String tempTabl) {
        LogUtil.info("DataBase update, transfer data from version: "+oldVersion);
        PushPreferences preferences = PushPreferences.getInstance(context,
                "sina_push_pref", 0);
        // Versions 2 to 6 stored key/value rows, read with getValueByKey. Any other old version
        // gets an empty row.
        switch (oldVersion) {
            case 2:{
                // For version 2, only key.aid is read from the old table. gdid and appid come from
                // the preferences themselves and are copied to key.gwid and the new row, and
                // key.uid is copied to key.uid.new.
                String xaid=getValueByKey(db, tempTabl, "key.aid");

                if (!TextUtils.isEmpty(xaid)){
                    preferences.putString("key.aid",xaid);
                }
                String appid=preferences.getString("key.appid","");
                String gdid=preferences.getString("key.gdid","");

                long uid=preferences.getLong("key.uid",0L);
                preferences.putLong("key.uid.new",uid);
                preferences.putString("key.gwid",gdid);

                // gx_gdid is left empty because this path never reads one.
                db.execSQL(initData+ "values(?,'',?);", new Object[]{gdid, appid});

                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:{

                String appid=getValueByKey(db, tempTabl, "key.appid");
                String gdid=getValueByKey(db,tempTabl,"key.gdid");
                String gx_gdid=getValueByKey(db,tempTabl,"key.gx.gdid");
                String xaid = getValueByKey(db, tempTabl, "key.aid");
                String gsid = getValueByKey(db, tempTabl, "key.gsid");
                String uid= getValueByKey(db, tempTabl, "key.uid");
                // The row is inserted even when some keys were missing, since getValueByKey gives
                // "" for absent keys.
                db.execSQL(initData+ "values(?,?,?);", new Object[]{gdid, gx_gdid, appid});

                // Only non-empty values are written, so existing preference entries are not
                // overwritten with blanks.
                if (!TextUtils.isEmpty(xaid)){
                    preferences.putString("key.aid",xaid);
                }

                if (!TextUtils.isEmpty(gsid)){
                    preferences.putString("key.gsid",gsid);
                }

                if (!TextUtils.isEmpty(uid)){
                    // A non-numeric uid makes Long.parseLong throw. The generic catch in onUpgrade
                    // then rolls back the whole upgrade.
                    preferences.putLong("key.uid.new",Long.parseLong(uid));
                }

                if (!TextUtils.isEmpty(gdid)){
                    preferences.putString("key.gwid",gdid);
                }
                break;
            }
            default:
                db.execSQL(initData+ "values('','','');");
                break;
        }
    }

    /**
     * Returns the value column of the first row whose key column equals key. It returns "" when no
     * row matches, or when the query or column read throws; the error is logged and the cursor is
     * still closed.
     */
    private String getValueByKey(SQLiteDatabase db, String tableName, String key) {

        String value = "";
        Cursor cursor = null;

        try {


            cursor = db.query(tableName, null, "key=?",
                    new String[] { key }, null, null, null);

            if (cursor.getCount() == 0) {
                return "";
            }

            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor
                        .getColumnIndex("value"));
            }

        } catch (Exception e) {
            LogUtil.error("getValueByKey: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.verbose("SinaPushDB->getValueByKey:[" + key + ", " + value
                + "]");

        return value;
    }

}
