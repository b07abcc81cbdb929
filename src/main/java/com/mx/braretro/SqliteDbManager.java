/*
 * Keeps a registry of named SQLite databases, each with a version and a callback for creation and
 * upgrade. A database must be registered with registerAppDataBase before getDataBase is called.
 * getDataBase builds the database's SQLiteOpenHelper on first use and returns the writable
 * database. closeDataBase closes the helper and drops the registration, so the name must be
 * registered again before it can be reopened.
 */
package com.mx.braretro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mx.beldelix.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SqliteDbManager {
	
	private static final String LOGTAG = "SqliteDbManager";
	
	private static SqliteDbManager mDbManager = null;
	
	public static SqliteDbManager getInstance(){
		if (mDbManager == null) {
			mDbManager = new SqliteDbManager();
		}
		return mDbManager;
	}
	
	private class DbInfo{
		public String mDbName;
		public int mVer;
		public DbInitCallBack mCallBack;
		/**
		 * Created lazily by getDataBase and kept until closeDataBase.
		 */
		public SQLiteOpenHelper mOpenHelper;
		DbInfo(String dbName, int version, DbInitCallBack callback){
			mDbName = dbName;
			mVer = version;
			mCallBack = callback;
		}
	}
	
	HashMap<String, DbInfo> mAllDatabases = new HashMap<String, DbInfo>();
	
	/**
	 * A second registration under the same name is ignored, so the first version and callback stay
	 * in force until the database is closed.
	 */
	public synchronized void registerAppDataBase(String dbName, final int version, DbInitCallBack callBack){
		DbInfo info = mAllDatabases.get(dbName);
		if (info == null) {
			info = new DbInfo(dbName, version, callBack);
			mAllDatabases.put(dbName, info);
		}
	}
	/**
	 * Returns true once the name is registered, even if getDataBase has not opened anything yet;
	 * unlike the other methods it is not synchronized.
	 */
	public boolean isOpenDatabase(String dbName){
		return mAllDatabases.containsKey(dbName); 
	}
	
	public synchronized SQLiteDatabase getDataBase(final Context context, final String dbName){
		
		DbInfo info = mAllDatabases.get(dbName);
		
		if (info != null) {
			if (info.mOpenHelper == null) {
				// The helper keeps the context of the first getDataBase call. It calls onCreate
				// for a new database file and onUpgrade when the stored version is lower than
				// mVer. Both forward to the registered callback together with the database name.
				info.mOpenHelper = new SQLiteOpenHelper(context, dbName, null, info.mVer) {
					
					@Override
					public void onCreate(SQLiteDatabase db) {
						Log.i("MXCREATEDB", "oncreate db : "+dbName);
						info.mCallBack.onCreate(dbName, db);
					}
					
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						info.mCallBack.onUpgrade(dbName, db, oldVersion, newVersion);
					}
				};
			}
			return info.mOpenHelper.getWritableDatabase();
		}else {
			throw new IllegalStateException("dbName:["+dbName+"] not registered or has already closed");
		}
	}
	
	
	public synchronized void closeDataBase(String dbname){
		DbInfo info = mAllDatabases.get(dbname);
		if (info == null) {
			throw new IllegalStateException("dbName: ["+dbname+"] not open or has closed");
		}else {
			if (info.mOpenHelper != null) {
				info.mOpenHelper.close();
			}
			mAllDatabases.remove(dbname);
		}
	}
	
	public synchronized void closeAll(){
		// iterate over a copy, closeDataBase removes entries from the map
		Iterator<String> iter = new ArrayList<String>(mAllDatabases.keySet()).iterator();
		while (iter.hasNext()) {
			String dbname = iter.next();
			closeDataBase(dbname);
		}
	}
	public static interface DbInitCallBack{
		public void onCreate(String dbName, SQLiteDatabase db);
		public void onUpgrade(String dbName, SQLiteDatabase db, int oldver, int newver);
	}
	

}
