/*
 * Holds an eagerly created singleton that keeps the activity last passed to freshCurrentActivity
 * through a weak reference, so holding it does not stop that activity from being collected.
 * getCurrentActivity returns null before the first call or after collection. The shared Handler is
 * built in the private constructor during class initialization, so it binds to the looper of the
 * thread that first uses the class.
 */
package com.mx.braretro;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * activity资源管理类，目前仅提供了获取当前的Activity函数<br/>
 * 实现原理：利用weakreference在不影响activity被GC的情况下获取当前的activity
 */
public final class MxActivityManager {

	private static MxActivityManager sInstance = new MxActivityManager();

	private WeakReference<Activity> mCurrentActivityWeakRef;

	private Handler mLeisurelyHandler;

	private MxActivityManager() {
		mLeisurelyHandler = new Handler();
	}

	/**
	 * 获取MxActivityManager的instance。
	 */
	public static MxActivityManager getsInstance() {
		return sInstance;
	}
	
	public void freshCurrentActivity(Activity activity) {
		mCurrentActivityWeakRef = new WeakReference<Activity>(activity);
	}

	/**
	 * 获取当前Activity。
	 */
	public Activity getCurrentActivity() {
		Activity currentActivity = null;
		if (mCurrentActivityWeakRef != null) {
			currentActivity = mCurrentActivityWeakRef.get();
		}
		return currentActivity;
	}

	/**
	 * 获取专门创建的Handler实例
	 */
	public Handler getLeisurelylHandler() {
		return mLeisurelyHandler;	
	}

}
