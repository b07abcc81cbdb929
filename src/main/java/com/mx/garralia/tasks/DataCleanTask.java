/*
 * Background task that, when created with the CLEAN_WEBKIT_CACHE command, empties the app's cache
 * directory and deletes the webviewCache.db database; any other command id does nothing.
 */
package com.mx.garralia.tasks;

import android.content.Context;
import android.os.Handler;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.beldelix.FileUtils;

public class DataCleanTask extends MxAsyncTaskRequest {
	
	public static final int CLEAN_WEBKIT_CACHE = 1;
	
	/**
	 * Set once in the constructor and only compared with CLEAN_WEBKIT_CACHE.
	 */
	private int mCommandId;
	private Context mContext = null;
	
	public DataCleanTask(Context context, Handler handler, int taskId, int commandId) {
		super(handler, taskId);
		mCommandId = commandId;
		mContext = context;
	}

	@Override
	protected void doTaskInBackground() {
		if (mCommandId == CLEAN_WEBKIT_CACHE) {
			//delete cache
			FileUtils.deleteDir(mContext.getCacheDir());				
			//delete cache record file
			mContext.deleteDatabase("webviewCache.db");
		}
	}
}
