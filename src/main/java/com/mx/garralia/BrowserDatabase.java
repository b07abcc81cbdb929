/*
 * Registers the user database name, version and table-creation callback with SqliteDbManager and
 * hands out the database through it. init must run before getUserDb, since getUserDb passes the
 * context that init stores.
 */
package com.mx.garralia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mx.braretro.SqliteDbManager;

/**
 * The user's database: the quick dials and their carousel entries.
 */
public class BrowserDatabase {

    private static final String USER_DB_NAME = "mxuser.db";
    private static final int USER_DB_VERSION = 1;

    private static BrowserDatabase sInstance;

    private Context mContext;

    public static synchronized BrowserDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new BrowserDatabase();
        }
        return sInstance;
    }

    public void init(Context context) {
        // Keeps the application context, not the activity passed in, because this instance lives
        // for the whole process.
        mContext = context.getApplicationContext();
        SqliteDbManager.getInstance().registerAppDataBase(USER_DB_NAME, USER_DB_VERSION,
                new SqliteDbManager.DbInitCallBack() {
                    @Override
                    public void onCreate(String dbName, SQLiteDatabase db) {
                        // Column order here is the order of MxTableDefine.QUICK_DIAL_PROJECTION;
                        // deleted and user_modified get 0 when an insert leaves them out.
                        db.execSQL("CREATE TABLE mxquickdial (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + " quickdial_id INTEGER, title TEXT, url TEXT, icon_url TEXT, icon BLOB,"
                                + " source INTEGER, position INTEGER, deletable INTEGER,"
                                + " deleted INTEGER NOT NULL DEFAULT 0, screen TEXT, language TEXT,"
                                + " flag INTEGER, is_folder INTEGER, parent_id TEXT,"
                                + " user_modified INTEGER DEFAULT 0)");
                        // Column order matches MxTableDefine.QUICK_DIAL_CAROUSEL_PROJECTION.
                        db.execSQL("CREATE TABLE mxquickdial_carousel (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + " qd_id INTEGER, carouse_title TEXT, carouse_url TEXT, carousel_icon_url TEXT,"
                                + " carousel_icon BLOB, carousel_pos INTEGER, carousel_screen TEXT,"
                                + " version INTEGER)");
                    }

                    @Override
                    public void onUpgrade(String dbName, SQLiteDatabase db, int oldver, int newver) {
                    }
                });
    }

    public SQLiteDatabase getUserDb() {
        return SqliteDbManager.getInstance().getDataBase(mContext, USER_DB_NAME);
    }
}
