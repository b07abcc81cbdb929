/*
 * Writes single preference values, either to the Context's default SharedPreferences or to a given
 * instance, choosing between the asynchronous apply and the synchronous commit of
 * SharedPreferences.Editor. Every setter puts one key and value on a fresh editor and passes it to
 * applyOrCommit. That method decides by APPLY_METHOD_IS_AVAILABLE, a flag fixed at class load from
 * MxBrowserProperties.SDK_VER. The NonBlock variants call the same setters directly when apply
 * exists. Otherwise they wrap the write in a Runnable and hand it to LocalIOWorker instead of
 * committing in place.
 */
package com.mx.beldelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mx.garralia.MxBrowserProperties;
import com.mx.braretro.LocalIOWorker;

/**
 * 此类方法要保存的信息应该是非阻塞方式的
 */
public class SharedPrefUtils {
	
	/**
	 * The private constructor keeps the class from being instantiated; all of its members are
	 * static.
	 */
	private SharedPrefUtils(){}

    /* 在SDK9以后的版本中，保持SharedPreferences的更改中可以避免使用阻塞的方式 */
    private static final boolean APPLY_METHOD_IS_AVAILABLE = MxBrowserProperties.SDK_VER >= 9;
    private static final String LOGTAG = "SharedPrefUtils";

    /**
     * 尽量使用非阻塞的apply方法, API9以后的版本可以用
     * 
     * @param context
     * @param key
     * @param value
     * @return
     */
    public static boolean setDefaultPreferenceValue(Context context, String key, String value) {
        // Each default-preferences overload resolves PreferenceManager's default file for the
        // Context and delegates to the matching typed setPreferenceValue. Its return value
        // therefore comes from applyOrCommit.
        return setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    public static boolean setDefaultPreferenceValue(Context context, String key, int value) {
        return setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 保证线程安全的向default SharedPreferences写入
     * 
     * @param context
     * @param key
     * @param value
     */
    public static boolean setDefaultPreferenceValue(Context context, String key, boolean value) {
        return setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    public static boolean setDefaultPreferenceValue(Context context, String key, long value) {
        return setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }
    
    public static boolean setDefaultPreferenceValue(Context context, String key, float value) {
    	return setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 尽量使用非阻塞的apply方法, API9以后的版本可以用
     * 
     * @param pref
     * @param key
     * @param value
     * @return
     */
    public static boolean setPreferenceValue(SharedPreferences pref, String key, int value) {
        // Each call opens its own Editor, so one key goes out per apply or commit. Setting several
        // keys through these methods means several separate writes rather than one batch.
        SharedPreferences.Editor editor = pref.edit().putInt(key, value);
        return applyOrCommit(editor);
    }

    /**
     * 尽量使用非阻塞的apply方法, API9以后的版本可以用
     * 
     * @param pref
     * @param key
     * @param value
     * @return
     */
    public static boolean setPreferenceValue(SharedPreferences pref, String key, String value) {
        // SharedPreferences treats a null String value as removing the key.
        SharedPreferences.Editor editor = pref.edit().putString(key, value);
        return applyOrCommit(editor);
    }

    /**
     * 保证线程安全的向default SharedPreferences写入
     * 
     * @param pref
     * @param key
     * @param value
     */
    public static boolean setPreferenceValue(SharedPreferences pref, String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit().putBoolean(key, value);
        return applyOrCommit(editor);
    }

    public static boolean setPreferenceValue(SharedPreferences pref, String key, long value) {
        SharedPreferences.Editor editor = pref.edit().putLong(key, value);
        return applyOrCommit(editor);
    }
    
    public static boolean setPreferenceValue(SharedPreferences pref, String key, float value) {
    	SharedPreferences.Editor editor = pref.edit().putFloat(key, value);
    	return applyOrCommit(editor);
    }
    
    /**
     * apply returns nothing and schedules the disk write, so on that path this method reports true
     * whatever the later write outcome. Only the commit path returns a real success flag, which is
     * false when the write fails.
     */
    private static boolean applyOrCommit(SharedPreferences.Editor editor) {
    	boolean retVal = true;
    	if(isApplyMethodAvailable()) {
    		editor.apply();
    		Log.i(LOGTAG, "applyOrCommit apply!!!");
    	} else {
    		retVal = editor.commit();
    		Log.i(LOGTAG, "applyOrCommit commit!!!");
    	}
    	return retVal;
    }
    
	/**
	 * Wraps the load-time constant, so the SDK check is evaluated once for the class rather than
	 * on each write.
	 */
	private static boolean isApplyMethodAvailable() {
		return APPLY_METHOD_IS_AVAILABLE;
	}

	/**
     * 保证非阻塞方式的给default SharedPreferences写入
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void setDefaultPreferenceValueNonBlock(Context context, 
            String key, String value) {
        // These NonBlock overloads return void, so callers get no success flag on either path.
        setPreferenceValueNonBlock(
                PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 保证非阻塞方式的给default SharedPreferences写入
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void setDefaultPreferenceValueNonBlock(Context context, 
            String key, int value) {
        setPreferenceValueNonBlock(
                PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 保证线程安全的向default SharedPreferences写入
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void setDefaultPreferenceValueNonBlock(Context context, 
            String key, boolean value) {
        setPreferenceValueNonBlock(PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 保证非阻塞方式的给default SharedPreferences写入
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void setDefaultPreferenceValueNonBlock(Context context, 
            String key, long value) {
        setPreferenceValueNonBlock(
                PreferenceManager.getDefaultSharedPreferences(context), key, value);
    }

    /**
     * 保证非阻塞方式的给个SharedPreferences写入
     * 
     * @param pref
     * @param key
     * @param value
     */
    public static void setPreferenceValueNonBlock(final SharedPreferences pref, 
            final String key, final String value) {

        // When apply exists the setter already returns without waiting for disk, so it runs
        // directly. LocalIOWorker is used only when SDK_VER is below 9, where the setter would
        // commit synchronously.
        if (isApplyMethodAvailable()) {
            setPreferenceValue(pref, key, value);
            return;
        }

        // The Runnable captures the final pref, key and value parameters. The boolean from commit
        // is discarded, because this method returns void.
        LocalIOWorker.getInstance().append(new Runnable() {

            @Override
            public void run() {
                setPreferenceValue(pref, key, value);
            }
        });
    }

    /**
     * 保证非阻塞方式的给default SharedPreferences写入
     * 
     * @param pref
     * @param key
     * @param value
     */
    public static void setPreferenceValueNonBlock(final SharedPreferences pref, 
            final String key, final int value) {

        // Same split as the String variant: a direct write when apply exists, otherwise the write
        // is deferred to LocalIOWorker.
        if (isApplyMethodAvailable()) {
            setPreferenceValue(pref, key, value);
            return;
        }

        LocalIOWorker.getInstance().append(new Runnable() {

            @Override
            public void run() {
                setPreferenceValue(pref, key, value);
            }
        });
    }

    /**
     * 保证线程安全的向default SharedPreferences写入
     * 
     * @param pref
     * @param key
     * @param value
     */
    public static void setPreferenceValueNonBlock(final SharedPreferences pref, 
            final String key, final boolean value) {

        if (isApplyMethodAvailable()) {
            setPreferenceValue(pref, key, value);
            return;
        }

        LocalIOWorker.getInstance().append(new Runnable() {

            @Override
            public void run() {
                setPreferenceValue(pref, key, value);
            }
        });
    }
    
    /**
     * 保证非阻塞方式的给default SharedPreferences写入
     *
     * @param pref
     * @param key
     * @param value
     */
    public static void setPreferenceValueNonBlock(final SharedPreferences pref, 
            final String key, final long value) {

        if (isApplyMethodAvailable()) {
            setPreferenceValue(pref, key, value);
            return;
        }

        LocalIOWorker.getInstance().append(new Runnable() {

            @Override
            public void run() {
                setPreferenceValue(pref, key, value);
            }
        });
    }

}
