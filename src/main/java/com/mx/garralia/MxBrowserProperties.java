/*
 * Collects device, package and locale details and storage paths into process-wide fields, mostly
 * static, behind one lazily created instance. getInstance().init(context) stores the context,
 * fills the identity and locale fields in initCommonInfo, picks the regional config and quick-dial
 * URLs, and then lets initDir choose and create every storage directory. Most instance getters
 * dereference the stored context, so init must run before them. The static URL builders read
 * fields that init fills. The preference helpers are thin wrappers over the default
 * SharedPreferences of that context.
 */
package com.mx.garralia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mx.garralia.utils.AppUtils;
import com.mx.beldelix.Log;
import com.mx.beldelix.SharedPrefUtils;
import com.mx.beldelix.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's SdCardPath check is suppressed because the path fields below start with hard-coded
 * /sdcard defaults, which initDir later replaces with real locations.
 */
@SuppressLint("SdCardPath")
public class MxBrowserProperties {
    public static final boolean enableLogFlag = true;
    // throw
    public boolean throwExptionFlag = false;
    // debug modify
    public boolean enableDebugPanelFlag = true;
    public final static boolean enableUle88TrackFlag = false;
    public final static boolean enableMTKTrackFlag = true;
    // playing the audio/video directly by system.
    public final static boolean enablePlayAudioVideoDirectlyFlag = true;
    // enabling background push
    public final static boolean enableBackgroundPushService = true;
    public final static String sUserAgentBuiltin = null;
    // whether should remove "auto update" option.(Maxx)
    public final static boolean sShouldRemoveAutoUpdateOption = false;
    // Anonymity connection push
    public final static boolean enableAnonymityConnPush = true;
    public final static boolean enableShowSplashFlag = true;
    /**
     * Starts false; this class never assigns it.
     */
    public static boolean netAvailable = false;
    // 自制logo开关,true为自制logo
    public final static boolean YOURSELF_SPLASH_LOGO = false;

    /**
     * Single instance handed out by getInstance; it is created on the first call and kept for the
     * life of the process.
     */
    private static MxBrowserProperties sProp = null;

    /**
     * Placeholder held by CHANNEL_ID, AD_CHANNEL_ID and RELEASE_DATE until initCommonInfo
     * overwrites them.
     */
    public final static String UNKNOWN = "UNKNOWN";
    /**
     * The Build-derived constants here are read once, when the class loads.
     */
    public final static int SDK_VER = android.os.Build.VERSION.SDK_INT;
    public final static String SYSTEM_VERSION = android.os.Build.VERSION.RELEASE;
    public final static String DEV_MANUFACTURER = android.os.Build.MANUFACTURER;
    public static String CHANNEL_ID = UNKNOWN;
    public static String AD_CHANNEL_ID = UNKNOWN;
    public static String RELEASE_DATE = UNKNOWN;
    /**
     * Used both as the default-preference key that caches the channel id and as the manifest
     * meta-data key that getChannelIdPhone reads.
     */
    public final static String CHANNELKEY = "channelId";
    public final static String RELEASEKEY = "releaseDate";
    /**
     * 广告渠道资源的Id
     */
    public final static String ADCHANNELKEY = "_channelid";
    /**
     * Preference key under which getCloudDeviceId persists the id it generates, so later launches
     * reuse the same value.
     */
    public final static String PREF_KEY_CLOUD_DEVICE_ID = "cldd";
    /**
     * Stripped from channel ids with substring(3); the 3 matches this prefix's length, so changing
     * the prefix means changing both substring calls.
     */
    public final static String CHANNELIDPREFIX = "max";
    /**
     * Stays empty if the revision meta-data cannot be read.
     */
    public static String REVISION = "";
    /**
     * Zero until initCommonInfo runs, and also zero if the package lookup fails.
     */
    public static int VERSION_CODE = 0;
    /**
     * This field and the three after it are null until init fills them.
     */
    public static String VERSION_NAME;
    public static String IMEI;
    public static String ANDROID_ID;
    public static String CURRENT_PACKAGE_NAME;
    public final static String PHONE_MODEL = android.os.Build.MODEL;
    public final static String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
    /**
     * Null before init; initCommonInfo uses it to choose the Chinese or foreign URL set.
     */
    public static String LANGUAGE_CODE;
    public static String COUNTRY_CODE;
    public static String SIM_SERIAL = "";
    public static String MAC_ADDRESS = "";
    public static String MOBILE_CARRIER = "";
    /**
     * An empty value means the id has not been loaded or built yet; getCloudDeviceId fills it on
     * first use.
     */
    public static String CLOUD_DEVICE_ID = "";
    public static boolean isSupportWeChatTimeline = false;
    public static String MX_APP = "mxa";
    // config_url
    public static String CONFIG_URL_CN = "http://mm.vendor-cn.example/mxbrowser/update.jsp?source_type=%source_type%&channelid=%channelid%&revision=%revision%&version_code=%version_code%&language=%language%&country=%country%&update_version=1&imei=%imei%";
    public static String CONFIG_URL_FOREIGN = "http://mm.vendor-intl.example/mxbrowser/update.jsp?source_type=%source_type%&channelid=%channelid%&revision=%revision%&version_code=%version_code%&language=%language%&country=%country%&update_version=1&imei=%imei%";
    /**
     * Starts as the Chinese template; initCommonInfo swaps in the regional template and fills its
     * placeholders in place.
     */
    public static String CONFIG_URL = CONFIG_URL_CN;
    /**
     * Cached on the first getHelpUrl call; null means not computed yet.
     */
    private static String HELP_URL = null;
    public static String DEFAULT_FEEDBACK_URL = "http://mm.vendor-cn.example/feedback/feedback.php";
    public static String DEFAULT_FEEDBACK_VIEW_URL = "http://mm.vendor-cn.example/feedback/feedback-list.php";

    public static String DEFAULT_TRACE_URL = "http://mm.vendor-cn.example/bugcollect/bugreport.php";
    /**
     * Set only by init; null before that, which contextIsNull reports.
     */
    private Context mContext = null;

    public static String FILES_DIR = "";

    /**
     * Defaults to "phone" and is replaced from a string resource during init; isPhone, isTablet7
     * and isTablet10 compare against it.
     */
    public static String DEVICE_TYPE = "phone";

    /**
     * initCommonInfo replaces %imei% in this field and the next one, so after init they hold
     * finished URLs rather than templates.
     */
    public static String VOTE_STATUS_URL = "http://mm.vendor-cn.example/mxbrowser/vote.php?imei=%imei%";
    public static String CHANGE_VOTE_STATUS_URL = "http://mm.vendor-cn.example/mxbrowser/vote.php?imei=%imei%&status=%status%";

    public static String QUICKDIAL_CAROUSEL_URL_CN = "http://mm.vendor-cn.example/quickdialext/getexturl.php";
    public static String QUICKDIAL_CAROUSEL_URL_COM = "http://mm.vendor-intl.example/quickdialext/getexturl.php";
    /**
     * Replaced by the Chinese or foreign variant in initCommonInfo, following the same language
     * test as CONFIG_URL.
     */
    public static String QUICKDIAL_CAROUSEL_URL = QUICKDIAL_CAROUSEL_URL_CN;

    /**
     * Every /sdcard default in this block is a fallback that initDir overwrites with a path under
     * internal or external storage.
     */
    public static String MX_BROWSER_SKIN_DISABLE_SCAN_DIR = "/sdcard/MxBrowser/Data/Skin/.nomedia/";
    public static String MX_BROWSER_TEMP_DISABLE_SCAN_DIR = "/sdcard/MxBrowser/Temp/.nomedia/";
    public static String BANNERS_DIR = "/banners/";
    public static String MX_DATA_DIR = "/sdcard/MxBrowser/Data/";
    public static String MX_SKIN_DIR = "/sdcard/MxBrowser/Data/Skin/";
    public final static String MX_DOWNLOADS_DIR_OLD = "/sdcard/MxBrowser/Downloads/";
    /**
     * initDir sets the default and the current download directory to the same path;
     * getDefaultDownloadPath returns the default.
     */
    public static String MX_DOWNLOADS_DIR_DEFAULT = MX_DOWNLOADS_DIR_OLD;
    public static String MX_DOWNLOADS_DIR = MX_DOWNLOADS_DIR_DEFAULT;
    public static String MX_TEMP_DIR = "/sdcard/MxBrowser/Temp/";
    public static String MX_DATA_STATISTICS_DIR = "/sdcard/MxBrowser/Data/Statistic/";
    public static String MX_DATA_CRAWLER_DIR = "/sdcard/MxBrowser/Data/Crawler/";
    public static String MX_DATA_STATISTICS_UI_DIR = "/sdcard/MxBrowser/Data/StatisticsUi/";
    public static String MX_DATA_DIRTY_URL_DIR = "/sdcard/MxBrowser/Data/DirtyUrl/";
    public static String MX_DIY_SKIN_DIR = "/sdcard/MxBrowser/diySKin/.nomedia/";
    public static String MX_CLOUD_DIR = "/sdcard/MxBrowser/.Cloud/";
    public static String MX_AD_DIR = "/sdcard/MxBrowser/.ad/";
    public static String MX_AUTO_FILL_DIR = "/sdcard/MxBrowser/.autofill/";
    public static String MX_AD_PORTRAIT_DIR = "/sdcard/MxBrowser/.ad/portrait/";
    public static String MX_AD_LANDSCAPE_DIR = "/sdcard/MxBrowser/.ad/landscape/";
    /**
     * Computed at class load from the default cloud directory; initDir recomputes it after moving
     * MX_CLOUD_DIR.
     */
    public static String MX_TAB_RECORD_DIR = MX_CLOUD_DIR + "tabs/";
    public static String MX_CLOUD_FILE_DIR = "/sdcard/MxBrowser/Downloads/cloudFile/";
    public static String MX_CLOUD_DISK_DIR = "/sdcard/MxBrowser/.Cloud/disk/";
    public static String MX_READER_CHANNEL_NEWS_CACHE_DIR = "/sdcard/MxBrowser/.reader/";
    // 快速拨号推荐栏专用缓存图标(占用SD卡空间，要求.nomedia)
    public static String MX_QUICKDIAL_RECOMMEND_ICONS_DIR = "/sdcard/MXBrowser/.quickdial/";

    public static final String DEFAULT_FAVORITES_BOOKMARK_CURRENT_FLODER_ID = "default_favorites_bookmark_current_floder_id";

    private static final String LOGTAG = MxBrowserProperties.class.getSimpleName();

    /**
     * Lazily creates the shared instance; no locking surrounds the null check.
     */
    public static MxBrowserProperties getInstance() {
        if (sProp == null) {
            sProp = new MxBrowserProperties();
        }
        return sProp;
    }

    /**
     * Identity and URL setup runs before directory setup. Any exception from either is printed and
     * swallowed, so fields not reached keep their defaults or hold values from a partial run.
     */
    public void init(Context context) {
        mContext = context;
        try {
            initCommonInfo();
            initDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True until init has stored a context.
     */
    public boolean contextIsNull() {
        if (mContext == null) {
            return true;
        }

        return false;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reads the JVM "os.arch" property, which may be null.
     */
    public String getOsArchitecture() {
        return System.getProperty("os.arch");
    }

    /**
     * Case-sensitive substring test: "armv7l" gives true, while "aarch64" and an empty or null
     * property give false.
     */
    public final boolean isArm() {
        boolean isArm = false;
        String arch = getOsArchitecture();
        if (!TextUtils.isEmpty(arch)) {
            isArm = arch.contains("arm");
        }
        return isArm;
    }

    /**
     * Looks in three places in order: the static field, then the stored preference, then builds a
     * new id and persists it. Building needs IMEI and the context, so init must have run. Example:
     * md5 of IMEI + toHexString(30200), which is "75f8", + "0000".
     */
    public static String getCloudDeviceId() {
        if (CLOUD_DEVICE_ID.length() == 0) {
            // The preference read returns null when the key is absent, which the next check treats
            // the same as empty.
            CLOUD_DEVICE_ID = getInstance().getProperties().getString(PREF_KEY_CLOUD_DEVICE_ID, null);
            if (TextUtils.isEmpty(CLOUD_DEVICE_ID)) {
                // md5(imei) + hex(type) + "0000"
                StringBuilder builder = new StringBuilder();
                String imei = IMEI;
                String deviceid_md5 = StringUtils.getMD5(imei.getBytes());
                int type = 30200;
                builder.append(deviceid_md5);
                builder.append(Integer.toHexString(type));
                builder.append("0000");
                CLOUD_DEVICE_ID = builder.toString();
                // Saved so the same id comes back on later launches, even if IMEI then resolves
                // differently.
                SharedPrefUtils.setDefaultPreferenceValue(getInstance().getContext(), PREF_KEY_CLOUD_DEVICE_ID,
                        CLOUD_DEVICE_ID);
            }
        }
        return CLOUD_DEVICE_ID;
    }

    /**
     * Computed once per process. The "cloud_help" preference overrides a default that depends on
     * whether the JVM locale language contains "zh". Later locale or preference changes are not
     * seen.
     */
    public String getHelpUrl() {

        if (HELP_URL == null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String url = "http://mm.vendor-intl.example/helpcenter/help/";
            if (getSysLanguage().contains("zh")) {
                url = "http://mm.vendor-cn.example/helpcenter/help/";
            }
            HELP_URL = preferences.getString("cloud_help", url);
        }

        return HELP_URL;
    }

    /**
     * Returns the app cache directory with a trailing slash appended.
     */
    public String getAndroidTempDir() {
        return mContext.getCacheDir().getAbsolutePath() + "/";
    }

    /**
     * Builds one comma-separated "LABEL: value" line from android.os.Build fields, in a fixed
     * order.
     */
    public String getPhoneInfo() {
        String info = "BOARD: " + android.os.Build.BOARD;
        info += ", BOOTLOADER: " + android.os.Build.BOOTLOADER;
        info += ", BRAND: " + android.os.Build.BRAND;
        info += ", CPU_ABI: " + android.os.Build.CPU_ABI;
        info += ", CPU_ABI2: " + android.os.Build.CPU_ABI2;
        info += ", DEVICE: " + android.os.Build.DEVICE;
        info += ", DISPLAY: " + android.os.Build.DISPLAY;
        info += ", FINGERPRINT: " + android.os.Build.FINGERPRINT;
        info += ", HARDWARE: " + android.os.Build.HARDWARE;
        info += ", HOST: " + android.os.Build.HOST;
        info += ", ID: " + android.os.Build.ID;
        info += ", MANUFACTURER: " + android.os.Build.MANUFACTURER;
        info += ", MODEL: " + android.os.Build.MODEL;
        info += ", PRODUCT: " + android.os.Build.PRODUCT;
        info += ", RADIO: " + android.os.Build.RADIO;
        info += ", RADITAGSO: " + android.os.Build.TAGS;
        info += ", TIME: " + android.os.Build.TIME;
        info += ", TYPE: " + android.os.Build.TYPE;
        info += ", USER: " + android.os.Build.USER;
        info += ", VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE;
        info += ", VERSION.CODENAME: " + android.os.Build.VERSION.CODENAME;
        info += ", VERSION.INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL;
        info += ", VERSION.SDK: " + android.os.Build.VERSION.SDK;
        info += ", VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT;
        return info;
    }

    /**
     * This method and the two after it hard-code the /data/data/<package>/files/ location rather
     * than asking the context for its files directory.
     */
    public String getNavigationCreateUrl() {
        return "/data/data/" + mContext.getPackageName() + "/files/create_web_nav.html";
    }

    public String getNavigationLoadUrl() {
        return "/data/data/" + mContext.getPackageName() + "/files/load_web_nav.html";
    }

    public String getNavigationDataUrl() {
        return "/data/data/" + mContext.getPackageName() + "/files/newnavigation.html";
    }

    /**
     * Replaces each %name% placeholder with the current static value; placeholders the URL lacks
     * are left untouched. replaceAll treats the replacement text as a regex replacement, so a
     * value containing $ or \ is not copied literally. %aid% uses the literal replace instead.
     * Example: "&country=%country%" with COUNTRY_CODE "US" becomes "&country=US".
     */
    public String fillParameters(String url) {
        String newUrl = url.replaceAll("%source_type%", DEVICE_TYPE);
        newUrl = newUrl.replaceAll("%channelid%", CHANNEL_ID).replaceAll("%revision%", REVISION);
        newUrl = newUrl.replaceAll("%version_code%", "" + VERSION_CODE).replaceAll("%language%", "" + LANGUAGE_CODE);
        newUrl = newUrl.replaceAll("%country%", COUNTRY_CODE);
        newUrl = newUrl.replaceAll("%devices%", DEV_MANUFACTURER);
        newUrl = newUrl.replaceAll("%imei%", IMEI);
        newUrl = newUrl.replaceAll("%lan%", LANGUAGE_CODE);
        // May build and persist the cloud device id as a side effect if it has not been loaded
        // yet.
        newUrl = newUrl.replaceAll("%device_id%", getCloudDeviceId());
        newUrl = newUrl.replaceAll("%sdk_version%", "" + SDK_VER);
        newUrl = newUrl.replace("%aid%", ANDROID_ID);
        // Becomes 1 when Wi-Fi is available and 0 otherwise.
        newUrl = newUrl.replaceAll("%swi%", "" + getWifiParameters());
        // Becomes 1 only for the tablet10 device type.
        newUrl = newUrl.replaceAll("%devicetype%", "" + getTabletParamters());
        return newUrl;
    }

    /**
     * The order matters. The MAC pre-read comes first. IMEI, language, country and DEVICE_TYPE are
     * set before fillParameters and the vote URLs, which read them through IMEI, getCloudDeviceId
     * and isTablet10.
     */
    private void initCommonInfo() {
        preObtainMacAddress();
        CHANNEL_ID = getChannelId();
        AD_CHANNEL_ID = getChannelIdPhone(ADCHANNELKEY);
        RELEASE_DATE = getReleaseDate(RELEASEKEY);
        REVISION = getRevision();
        VERSION_NAME = getVersionName();
        IMEI = getImei();
        ANDROID_ID = getAndroidID();
        VERSION_CODE = getVersionCode();
        CURRENT_PACKAGE_NAME = mContext.getPackageName();
        FILES_DIR = mContext.getFilesDir().getAbsolutePath();

        LANGUAGE_CODE = getLanguageCode();
        COUNTRY_CODE = getCountryCode();
        DEVICE_TYPE = getDeviceType();
        Log.i(LOGTAG, "initCommonInfo deviceType=" + DEVICE_TYPE);

        MAC_ADDRESS = getLocalMacAddress();
        MOBILE_CARRIER = getMobileCarrier(mContext);
        SIM_SERIAL = getSIMSerialNumber(mContext);
        // A null or "zh" language picks the Chinese URLs, and anything else picks the foreign
        // ones. For example, "en" gives foreign. Unlike isCnRegion, the country is not checked
        // here.
        if (LANGUAGE_CODE == null || LANGUAGE_CODE.equals("zh")) {
            CONFIG_URL = CONFIG_URL_CN;
            QUICKDIAL_CAROUSEL_URL = QUICKDIAL_CAROUSEL_URL_CN;

        } else {
            CONFIG_URL = CONFIG_URL_FOREIGN;
            QUICKDIAL_CAROUSEL_URL = QUICKDIAL_CAROUSEL_URL_COM;
        }
        CONFIG_URL = fillParameters(CONFIG_URL);
        // After this replacement no %imei% remains, so calling init a second time leaves both vote
        // URLs unchanged.
        VOTE_STATUS_URL = VOTE_STATUS_URL.replaceAll("%imei%", IMEI);
        CHANGE_VOTE_STATUS_URL = CHANGE_VOTE_STATUS_URL.replaceAll("%imei%", IMEI);
        Log.e(LOGTAG, "config_url=" + CONFIG_URL + ",trace_url=" + DEFAULT_TRACE_URL);
    }

    /**
     * The value comes from the device_type string resource, so it follows whatever resource
     * variant the configuration selects.
     */
    private String getDeviceType() {
        Log.i(LOGTAG, "getDeviceType type acquiring");
        return mContext.getString(R.string.device_type);
    }

    /**
     * Exact, case-sensitive match; this applies to the two tablet checks as well.
     */
    public boolean isPhone() {
        return DEVICE_TYPE.equals("phone");
    }

    public boolean isTablet7() {
        return DEVICE_TYPE.equals("tablet7");
    }

    public boolean isTablet10() {
        return DEVICE_TYPE.equals("tablet10");
    }

    /**
     * Returns the context's default SharedPreferences, the same store that getChannelId and
     * getCloudDeviceId use.
     */
    public SharedPreferences getProperties() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * The banners path is built by appending the current BANNERS_DIR, so this relies on the
     * "/banners/" default still being in place; a second call would append the already absolute
     * path. The rest chooses internal or external storage for every other directory.
     */
    private void initDir() {
        // 初始化banners目录
        // /data/data/com.mx.garralia/files/banners/
        BANNERS_DIR = mContext.getFilesDir().getAbsolutePath() + BANNERS_DIR;
        createDirIfNoExists(BANNERS_DIR);
        // When external storage is not writable, every path moves under the app's private data
        // area.
        if (!AppUtils.canWriteExternalStorage()) {
            // 数据存储目录放在/data
            String basePath = "/data/data/" + mContext.getPackageName();
            // getDir creates the app_data directory if needed, so no explicit create call follows.
            MX_DATA_DIR = mContext.getDir("data", Context.MODE_PRIVATE)
                    .getAbsolutePath();

            MX_DOWNLOADS_DIR = Environment.getDownloadCacheDirectory()
                    .getAbsolutePath();
            File tp = new File(MX_DOWNLOADS_DIR);
            // Falls back to a private "download" folder when the system download cache is missing
            // or cannot be written.
            if (tp == null || (!tp.exists()) || (!tp.canWrite())) {
                MX_DOWNLOADS_DIR = basePath + "/download";
            }
            createDirIfNoExists(MX_DOWNLOADS_DIR);
            // Keeps the default equal to the chosen download path so getDefaultDownloadPath agrees
            // with MX_DOWNLOADS_DIR.
            MX_DOWNLOADS_DIR_DEFAULT = MX_DOWNLOADS_DIR;

            // The cache directory path carries no trailing slash here, while the external branch's
            // MX_TEMP_DIR ends with one.
            MX_TEMP_DIR = mContext.getCacheDir().getAbsolutePath();
            MX_SKIN_DIR = basePath + "/files/Skin/";
            createDirIfNoExists(MX_SKIN_DIR);

            MX_DATA_STATISTICS_DIR = basePath + "/Data/Statistic/";
            createDirIfNoExists(MX_DATA_STATISTICS_DIR);

            MX_DATA_STATISTICS_UI_DIR = basePath + "/Data/StatisticsUi/";
            createDirIfNoExists(MX_DATA_STATISTICS_UI_DIR);

            MX_DATA_DIRTY_URL_DIR = basePath + "/Data/DirtyUrl/";
            createDirIfNoExists(MX_DATA_DIRTY_URL_DIR);

            MX_DATA_CRAWLER_DIR = basePath + "/Data/Crawler/";
            createDirIfNoExists(MX_DATA_CRAWLER_DIR);

            // The ".nomedia" paths in this branch sit under MX_SKIN_DIR, not under separate Temp
            // and diySKin roots as in the external branch.
            MX_BROWSER_SKIN_DISABLE_SCAN_DIR = MX_SKIN_DIR + ".nomedia";
            createDirIfNoExists(MX_BROWSER_SKIN_DISABLE_SCAN_DIR);

            MX_BROWSER_TEMP_DISABLE_SCAN_DIR = MX_SKIN_DIR + "Temp/.nomedia/";
            createDirIfNoExists(MX_BROWSER_TEMP_DISABLE_SCAN_DIR);

            MX_DIY_SKIN_DIR = MX_SKIN_DIR + "diy/.nomedia";
            createDirIfNoExists(MX_DIY_SKIN_DIR);

            MX_CLOUD_DIR = basePath + "/.Cloud/";
            createDirIfNoExists(MX_CLOUD_DIR);

            MX_TAB_RECORD_DIR = MX_CLOUD_DIR + "tabs/";
            createDirIfNoExists(MX_TAB_RECORD_DIR);

            MX_CLOUD_FILE_DIR = MX_CLOUD_DIR + "Downloads/cloudFile/";
            createDirIfNoExists(MX_CLOUD_FILE_DIR);

            MX_CLOUD_DISK_DIR = MX_CLOUD_DIR + "disk/";
            createDirIfNoExists(MX_CLOUD_DISK_DIR);

            MX_READER_CHANNEL_NEWS_CACHE_DIR = basePath + "/.reader/";
            // Creates basePath/.reader/.nomedia, which also creates .reader itself.
            createNoMediaDir(MX_READER_CHANNEL_NEWS_CACHE_DIR);

            MX_QUICKDIAL_RECOMMEND_ICONS_DIR = basePath + "/.quickdial/";
            createNoMediaDir(MX_QUICKDIAL_RECOMMEND_ICONS_DIR);

        } else {// 允许写入外置卡目录
            // External layout: nearly everything lives under basePath/MxBrowser/, mirroring the
            // /sdcard defaults.
            String basePath = AppUtils.getExternalStoragePath();

            MX_DATA_DIR = basePath + "/MxBrowser/Data/";
            createDirIfNoExists(MX_DATA_DIR);

            MX_DOWNLOADS_DIR_DEFAULT = basePath + "/MxBrowser/Downloads/";
            createDirIfNoExists(MX_DOWNLOADS_DIR_DEFAULT);
            MX_DOWNLOADS_DIR = MX_DOWNLOADS_DIR_DEFAULT;

            MX_TEMP_DIR = basePath + "/MxBrowser/Temp/";
            createDirIfNoExists(MX_TEMP_DIR);

            MX_SKIN_DIR = basePath + "/MxBrowser/Data/Skin/";
            createDirIfNoExists(MX_SKIN_DIR);

            MX_DATA_STATISTICS_DIR = basePath + "/MxBrowser/Data/Statistic/";
            createDirIfNoExists(MX_DATA_STATISTICS_DIR);

            MX_DATA_STATISTICS_UI_DIR = basePath
                    + "/MxBrowser/Data/StatisticsUi/";
            createDirIfNoExists(MX_DATA_STATISTICS_UI_DIR);

            MX_DATA_DIRTY_URL_DIR = basePath + "/MxBrowser/Data/DirtyUrl/";
            createDirIfNoExists(MX_DATA_DIRTY_URL_DIR);

            MX_DATA_CRAWLER_DIR = basePath + "/MxBrowser/Data/Crawler/";
            createDirIfNoExists(MX_DATA_CRAWLER_DIR);

            MX_BROWSER_SKIN_DISABLE_SCAN_DIR = basePath
                    + "/MxBrowser/Data/Skin/.nomedia/";
            createDirIfNoExists(MX_BROWSER_SKIN_DISABLE_SCAN_DIR);

            MX_BROWSER_TEMP_DISABLE_SCAN_DIR = basePath
                    + "/MxBrowser/Temp/.nomedia/";
            createDirIfNoExists(MX_BROWSER_TEMP_DISABLE_SCAN_DIR);

            MX_DIY_SKIN_DIR = basePath + "/MxBrowser/diySKin/.nomedia/";
            createDirIfNoExists(MX_DIY_SKIN_DIR);

            MX_CLOUD_DIR = basePath + "/MxBrowser/.Cloud/";
            createDirIfNoExists(MX_CLOUD_DIR);

            MX_TAB_RECORD_DIR = MX_CLOUD_DIR + "tabs/";
            createDirIfNoExists(MX_TAB_RECORD_DIR);

            MX_CLOUD_FILE_DIR = basePath + "/MxBrowser/Downloads/cloudFile/";
            createDirIfNoExists(MX_CLOUD_FILE_DIR);

            MX_CLOUD_DISK_DIR = basePath + "/MxBrowser/.Cloud/disk/";
            createDirIfNoExists(MX_CLOUD_DISK_DIR);

            MX_READER_CHANNEL_NEWS_CACHE_DIR = basePath + "/MxBrowser/.reader/";
            createNoMediaDir(MX_READER_CHANNEL_NEWS_CACHE_DIR);

            // The quick-dial icon folder sits directly under basePath, outside the MxBrowser
            // folder.
            MX_QUICKDIAL_RECOMMEND_ICONS_DIR = basePath + "/.quickdial/";
            createNoMediaDir(MX_QUICKDIAL_RECOMMEND_ICONS_DIR);
        }
    }

    /**
     * 创建带.nomedia子目录的目录
     */
    private void createNoMediaDir(String path) {
        // A path that already ends in "/" yields "//.nomedia"; java.io.File collapses the doubled
        // separator.
        createDirIfNoExists(path + "/" + ".nomedia");
    }

    /**
     * 创建目录
     */
    private void createDirIfNoExists(String path) {
        // mkdirs also creates missing parents. Its boolean result is ignored, so a failed create
        // goes unnoticed here.
        File fp = new File(path);
        if (!fp.exists()) {
            fp.mkdirs();
        }
    }

    /**
     * Uses the stored channel id unless it is blank or equals the built-in fallback string. In
     * that case it tries an external provider app first, then the app's own meta-data, and stores
     * the result without blocking. Because getChannelIdPhone returns that fallback string on
     * lookup failure, such a value is resolved again on the next call.
     */
    public String getChannelId() {
        String val = getProperties().getString(CHANNELKEY, "");
        if (val == null || val.trim().equals("") || val.trim().equals("maxthon")) {
            val = getExternalChannelId(mContext);
            if (val == null) {
                val = getChannelIdPhone(CHANNELKEY);
            }
            SharedPrefUtils.setDefaultPreferenceValueNonBlock(mContext, CHANNELKEY, val);
        }
        return val;
    }

    /**
     * Finds activities that answer the cooperation intent action and reads "channel_id" from the
     * first match's application meta-data. It returns null when no activity matches or the key is
     * absent. Example: "max1234" becomes "1234".
     */
    private String getExternalChannelId(Context context) {
        String channelId = null;
        Intent cooperationPrivideChannelIntent = new Intent("com.mx.action.cooperation.mtk.provide.channelid");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> lists = packageManager.queryIntentActivities(cooperationPrivideChannelIntent,
                PackageManager.GET_META_DATA);
        if (lists.size() != 0) {
            Bundle mDataBundle = lists.get(0).activityInfo.applicationInfo.metaData;
            try {
                channelId = mDataBundle.getString("channel_id");
                if (channelId != null && channelId.startsWith(CHANNELIDPREFIX)) {
                    channelId = channelId.substring(3); // 去掉max前缀
                }
            } catch (ClassCastException ignored) {
            }
        }

        return channelId;
    }

    /**
     * Returns the meta-data value, which is null when the key is absent, or "" if the package
     * lookup throws.
     */
    private String getReleaseDate(String key) {
        String date = "";
        String temp = null;
        try {
            temp = getApplicationStringMeta(key);
            date = temp;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            date = "";
        }
        return date;
    }

    public String getLanguageCode() {
        return getLanguageCode(mContext);
    }

    /**
     * Reads the language from the resources' configuration locale, which can differ from
     * getSysLanguage's JVM default locale.
     */
    public String getLanguageCode(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale.getLanguage();
    }

    public String getCountryCode(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale.getCountry();
    }

    public String getCountryCode() {
        return getCountryCode(mContext);
    }

    /**
     * Joins the language and lower-cased country: "en" and "US" give "en-us"; an empty country
     * gives "en-".
     */
    public String getRegionLanguage(Context context) {
        return getLanguageCode(context) + "-" + getCountryCode(context).toLowerCase(Locale.ENGLISH);
    }

    public String getRegionLanguage() {
        return getRegionLanguage(mContext);
    }

    /**
     * Strips the prefix when present. It returns null when the key is absent, and the fallback
     * channel string when the package lookup fails.
     */
    private String getChannelIdPhone(String key) {
        String channel = null;
        try {
            channel = getApplicationStringMeta(key);
            if (channel != null && channel.startsWith(CHANNELIDPREFIX)) {
                channel = channel.substring(3); // 去掉max前缀
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            channel = "maxthon";
        }
        return channel;
    }

    /**
     * Reads one string meta-data entry from this app's own manifest <application> element.
     */
    private String getApplicationStringMeta(String key) throws NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        Bundle mDataBundle = ai.metaData;
        String value = mDataBundle.getString(key);
        return value;
    }

    /**
     * Any failure yields "", so REVISION is never left null by this path.
     */
    private String getRevision() {
        try {
            return getApplicationStringMeta("revision");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 if the package lookup throws.
     */
    private int getVersionCode() {
        int code = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            code = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public String getVersionName() {
        return getVersionName(mContext);
    }

    /**
     * Returns "1.0" only when the lookup throws; a missing versionName in the package info comes
     * back as null.
     */
    public String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0";
    }

    /**
     * Static, so it works before init, using the JVM default locale rather than the context
     * configuration.
     */
    public static String getSysLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the active network's extra-info string, or null when there is no active network.
     */
    public String getConnectonType() {
        String type = null;
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            type = info.getExtraInfo();
        }
        return type;
    }

    /**
     * Tests isAvailable on the active network, not isConnected.
     */
    public boolean isNetConnected() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    // wifi:1 , unknown:0
    public int getWifiParameters() {
        if (AppUtils.isWifiAvailable(mContext)) {
            return 1;
        }
        return 0;
    }

    // tablet10:1 other:0
    private int getTabletParamters() {
        if (isTablet10()) {
            return 1;
        }
        return 0;
    }

    /**
     * Prefers the telephony device id; when that is null or empty it falls back to the
     * colon-stripped MAC, or "0".
     */
    private String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String device = tm.getDeviceId();
        if (device == null || device.equals("")) {
            device = getLocalMacAddress();
        }
        return device;
    }

    /**
     * The setter and getter overloads all act on the context's default SharedPreferences.
     */
    public void setPreferenceValues(String key, String val) {
        SharedPrefUtils.setDefaultPreferenceValue(mContext, key, val);
    }

    public void setPreferenceValues(String key, int val) {
        SharedPrefUtils.setDefaultPreferenceValue(mContext, key, val);
    }

    public void setPreferenceValues(String key, boolean val) {
        SharedPrefUtils.setDefaultPreferenceValue(mContext, key, val);
    }

    public int getPreferenceValues(String key, int defval) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, defval);
    }

    public String getPreferenceValues(String key, String defval) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defval);
    }

    public boolean getPreferenceValues(String key, boolean defval) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, defval);
    }

    /**
     * Returns the cached "localimei" preference when one exists. Otherwise it queries getDeviceId
     * and caches the result only if it is non-null, non-empty and not "0", so a "0" from the MAC
     * fallback is returned but looked up again next time.
     */
    private String getImei() {
        String imei = "";
        final String PREF_KEY_LOCAL_IMEI = "localimei";
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
        String local_imei = p.getString(PREF_KEY_LOCAL_IMEI, imei);
        if (local_imei.equals(imei)) {
            local_imei = getDeviceId();
            if (local_imei != null && !local_imei.equals("0") && !local_imei.equals("")) {
                SharedPrefUtils.setPreferenceValue(p, PREF_KEY_LOCAL_IMEI, local_imei);
            }
        }
        return local_imei;
    }

    private String getAndroidID() {
        String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * getSimOperator returns the SIM's MCC+MNC digits, for example "310260", or an empty string
     * when there is no SIM. The system service comes from the stored context, not the parameter.
     */
    private String getMobileCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }

    public String getSIMSerialNumber(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getSimSerialNumber();
    }

    /**
     * Reports whether an ICC card is present.
     */
    public boolean hasSimCard(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.hasIccCard();
    }

    /**
     * Runs before any other MAC read. When the address reads "0" and Wi-Fi is off, it switches
     * Wi-Fi on and immediately off, leaving it off as before.
     */
    private void preObtainMacAddress() {
        String mac = getLocalMacAddress();
        if (mac.equals("0")) {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
                wifi.setWifiEnabled(false);
            }
        }
    }

    /**
     * Strips the colons, for example "02:00:00:00:00:00" becomes "020000000000". It returns "0"
     * when there is no connection info or no address.
     */
    public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            String address = info.getMacAddress();
            if (address == null) {
                address = "0";
            } else {
                address = address.replace(":", "");
            }
            return address;
        }
        return "0";
    }

    /**
     * Example result: "channelid=abc,version_code=12".
     */
    public String getInfo() {
        String info = "";
        try {
            info = "channelid=" + CHANNEL_ID + ",version_code=" + VERSION_CODE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The three feedback URLs are rebuilt on every call from the static fields; before init, IMEI
     * and LANGUAGE_CODE concatenate as "null".
     */
    public static String getFeedBackSendURL() {
        return DEFAULT_FEEDBACK_URL + "?" + "deviceid=" + IMEI + "&" + "lang=" + LANGUAGE_CODE;
    }

    public static String getFeedBackCheckURL() {
        return DEFAULT_FEEDBACK_URL + "?" + "deviceid=" + IMEI + "&" + "action=check" + "&lang=" + LANGUAGE_CODE;
    }

    public static String getFeedBackViewURL() {
        return DEFAULT_FEEDBACK_VIEW_URL + "?" + "deviceid=" + IMEI + "&" + "action=get" + "&lang=" + LANGUAGE_CODE;
    }

    /**
     * Reads the Global key name from API 17 on and the System key before that, through
     * Settings.System.getInt in both cases. A missing setting counts as 0, and only 1 returns
     * true.
     */
    public static boolean isAlwaysFinishActivitiesOptionEnabled(Context context) {
        int alwaysFinishActivitiesInt = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alwaysFinishActivitiesInt = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        } else {
            alwaysFinishActivitiesInt = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        }
        if (alwaysFinishActivitiesInt == 1) {
            return true;
        }
        return false;
    }

    /**
     * Chinese is detected from the JVM locale. Any country containing "TW" is excluded, so zh_CN
     * and zh_HK give true, zh_TW gives false, and any non-zh language gives false.
     */
    public boolean isCnRegion() {
        boolean isCn = false;
        String language = MxBrowserProperties.getSysLanguage();
        if (language.contains("zh")) {
            if (Locale.getDefault().getCountry().contains("TW")) {
                isCn = false;
            } else {
                isCn = true;
            }
        }
        return isCn;
    }

    /**
     * Builds the common statistics fields: for example "l" holds the region language such as
     * "zh-cn", and "version" holds the version name. On a JSONException it returns whatever keys
     * were put before the failure.
     */
    public JSONObject prepareBaseStasticsData() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("l", MxBrowserProperties.getInstance().getRegionLanguage());
            jsonData.put("sv", MxBrowserProperties.ANDROID_VERSION);
            jsonData.put("pn", MxBrowserProperties.CHANNEL_ID);
            jsonData.put("br", "");// brand
            jsonData.put("o", "");// bundle id
            jsonData.put("dt", "oc");// ams dev type
            jsonData.put("browser", "");
            jsonData.put("version", MxBrowserProperties.getInstance().getVersionName());
            Log.i(LOGTAG, "ActivationTracker prepareRequestData" + jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    /**
     * Returns the /sdcard default until initDir replaces it.
     */
    public final String getDefaultDownloadPath() {
        return MX_DOWNLOADS_DIR_DEFAULT;
    }

}
