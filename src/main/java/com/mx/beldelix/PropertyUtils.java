/*
 * Reads device and app properties: locale codes from the Context's current Configuration, this
 * app's version from its own PackageInfo, build values from Build, and camera facings from the
 * legacy Camera API. The version getters go through getPackageInfo, which returns null instead of
 * throwing when the package is not found. They then fall back to a default the caller supplies.
 */
package com.mx.beldelix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;

import java.util.Locale;

public class PropertyUtils {

    private static final String LOGTAG = PropertyUtils.class.getSimpleName();

    /**
     * 获取系统国家代码
     */
    public static String getCountryCode(Context context) {
        return getLocale(context).getCountry();
    }

    /**
     * 获取系统语言代码
     */
    public static String getLanguageCode(Context context) {
        return getLocale(context).getLanguage();
    }

    public static Locale getLocale(Context context) {
        Configuration config = getConfiguration(context);
        // Reads the single locale field of the resources' Configuration. getCountryCode and
        // getLanguageCode therefore follow the app's current configuration, while
        // getSystemLanguage uses Locale.getDefault instead.
        return config.locale;
    }
    
    public static Configuration getConfiguration(Context context) {
        return context.getResources().getConfiguration();
        
    }

    public static String getSystemLanguage() {
    	return Locale.getDefault().getLanguage();
    }

    /**
     * 获取版本信息
     * 注意:  {@link PackageManager#GET_UNINSTALLED_PACKAGES}标记位
     */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, 1);
    }

    /**
     * 获取版本信息
     */
    public static int getVersionCode(Context context, int defaultCode) {
        int versionCode = defaultCode;
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        packageInfo = null;

        return versionCode;
    }

    /**
     * 获取版本信息
     */
    public static String getVersionName(Context context) {
        return getVersionName(context, "1.0");
    }

    /**
     * 获取版本信息
     */
    public static String getVersionName(Context context, String defVersionName) {
        String versionName = defVersionName;
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            // A found package always overrides the default, so a package whose versionName is null
            // returns null rather than defVersionName.
            versionName = packageInfo.versionName;
        }
        packageInfo = null;

        return versionName;
    }

    public static PackageInfo getPackageInfo(Context context) {
        // Looks up this app by its own package name, so a null result is only expected if the
        // lookup throws NameNotFoundException.
        return getPackageInfo(context, context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    public static PackageInfo getPackageInfo(Context context, String pkgName, int flag) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    pkgName,
                    flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    @SuppressWarnings("deprecation")
    private static boolean checkCameraFacing(int facing) {
        // Camera.getNumberOfCameras and CameraInfo exist only from API 9, so older systems report
        // no camera of either facing.
        if(PropertyUtils.getSdkVersion() < 9)
          return false;
        
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids run from 0 to cameraCount-1, and the single CameraInfo is overwritten for
        // each id. The loop stops at the first match. For example, with a back camera at id 0 and
        // a front camera at id 1, a front query checks both ids and returns true on id 1.
        for (int id = 0; id < cameraCount; id++) {
            Camera.getCameraInfo(id, info);
            if (facing == info.facing) return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean hasBackFacingCamera() {
        final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
        return checkCameraFacing(CAMERA_FACING_BACK);
    }

    @SuppressWarnings("deprecation")
    public static boolean hasFrontFacingCamera() {
        final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The local holds CAMERA_FACING_FRONT despite its name, so this checks for a front camera.
        return checkCameraFacing(CAMERA_FACING_BACK);
    }
}
