/*
 * Fetches a server configuration XML and acts on each of its sections. Resource files are
 * downloaded when their version is newer or the file is missing, and configuration pairs are
 * written to preferences. A browser version entry drives update broadcasts, and notification
 * entries schedule an alarm. checkServerConf runs an XmlResourceRequest with a
 * ServerConfigHandler, whose doParse dispatches on each start tag. Resource paths, versions and
 * languages are shared through preferences under keys starting with "res.". init supplies the
 * application context that checkServerConf and the package check rely on, so it has to run first.
 */
package com.mx.garralia;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mx.garralia.tasks.XmlResourceRequest;
import com.mx.garralia.utils.HttpUtils;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.MxActivityManager;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.xmlhandler.XmlHandlerBase;
import com.mx.beldelix.FileUtils;
import com.mx.beldelix.Log;
import com.mx.beldelix.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Receives the download and network-enabled actions it registers for in init.
 */
public class UpdateManager implements BroadcastDispatcher.BroadcastListener {

	public final static String UPDATED_NAVIGATION = "navigation";

	public final static String UPDATED_SKIN = "skin";

	public final static String UPDATED_PLUGINS = "addons";

	public final static String UPDATED_QUICKDIAL = "quickdial";
	
	public final static String UPDATED_AD = "ad";
	
	public final static String UPDATED_TOPSITE = "topsites";
	
	public final static String UPDATED_SPECIAL_UA_WEBSITES = "special_ua_websites";
	
	public final static String UPDATED_SEARCH_ENGINE_IDENTIFIER = "search_engine_identifier";

	public final static String UPDATED_EXTRA_WHITELIST = "extra_whitelist";

	public final static String UPDATED_DIRTY_URL = "dirty_url";

	public final static String UPDATED_DIRTY_URL_VERSION = "dirty_url_version";

	public final static String UPDATED_DIRTY_URL_FLAG = "dirty_url_flag";

	public final static String UPDATED_AUTO_FILL = "auto_fill";

	public final static String UPDATED_AUTO_FILL_VERSION = "auto_fill_version";

	public final static String PREF_BROWSER_UPDATE_CHECK = "browser_update_check";

	private static UpdateManager updateManager = null;

	/**
	 * Used as the default for PREF_BROWSER_UPDATE_CHECK when that preference has never been
	 * stored.
	 */
	public boolean browserUpdateCheck = true;

	private static final String LOGTAG = "UpdateManager";

	/**
	 * All resource keys share this prefix, for example "res.skin" (file path), "res.skin.url",
	 * "res.skin.lang" and "res.skin.en.ver".
	 */
	private static final String RES_PREFIX = "res.";

	public static final String TAG_RESOURCE = "resource";
	
	public static final String TAG_CONFIG = "configuration";
	
	public static final String TAG_VERSION = "version";
	
	public static final String TAG_NOTIFICATION = "notification";
	
	public static final String CONFIG_OPTION_WRITE_IF_NO_SET = "write-if-no-set";
	
	public static final String CONFIG_OPTION_WRITE_ON_FIRSTTIME = "write-on-first";

	private Context mAppContext;
	
	/**
	 * Set by each checkServerConf call and copied by the handler when it is built. False marks a
	 * manual check, which broadcasts version results even when there is no update.
	 */
	private boolean mCheckInBackground = true;

	private UpdateManager() {
	}

	public void init(Context ctx) {
		mAppContext = ctx.getApplicationContext();
		BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.RES_DOWNLOAD",
				this);
		BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.action.network.enabled",
		                this);
	}

	/**
	 * Creates the single instance lazily, on the first call.
	 */
	public static UpdateManager getInstance() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * When the stored language differs from lang, getResourceVersion returns -1 and the
	 * language-less "res.<key>.ver" is read instead, with a default of 0. Example: stored "en",
	 * lang "fr", ver 3, no fallback key, so oldVer is 0 and 3 > 0 reports an update.
	 */
	private boolean resourceHasUpdate(String resourceKey, int ver, String lang) {
		int oldVer = getResourceVersion(resourceKey, lang);
		if(oldVer<0){
			oldVer = MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
					+ resourceKey + ".ver", 0);
		}

		Log.i(LOGTAG, "ver: " + ver + "  oldver: " + oldVer);
		if (ver > oldVer )
			return true;
		else 
			return false;
	}

	/**
	 * Writes only the per-language version and the current language; the language-less ".ver" key
	 * is never written here and is only read as a fallback.
	 */
	private void updateResourceVersionAndLanguage(String resourceKey, int ver,
			String lang) {
		MxBrowserProperties.getInstance().setPreferenceValues(RES_PREFIX
				+ resourceKey + "." +lang + ".ver", ver);
		MxBrowserProperties.getInstance().setPreferenceValues(RES_PREFIX
				+ resourceKey + ".lang", lang);
	}
	
	/**
	 * Returns -1 when the stored language is empty or differs from lang. Otherwise it tries three
	 * keys in order; for key "skin" and lang "en" these are "res.skin.en.ver", "res.skinen.ver"
	 * and then "res.skin.ver", which defaults to 0.
	 */
	public int getResourceVersion(String resourceKey,String lang){
		int version = -1;
		String resLang = getResourceLanguage(resourceKey);
		if(TextUtils.isEmpty(resLang)||!resLang.equalsIgnoreCase(lang)){
			//language different, we return -1 so the stored version is not used.
			return version;
		}
		version = MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
				+ resourceKey + "." + lang +".ver", -1);
		if(version<0){
			//for compatible
			version = MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
					+ resourceKey + lang +".ver", -1);
		}
		if(version<0){
			//for compatible
			version = MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
					+ resourceKey + ".ver", 0);
		}
		return version;
	}
	public String getResourceLanguage(String resourceKey) {
		return MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
				+ resourceKey + ".lang", "");
	}
	/**
	 * The mode is set before the handler is built, because the handler captures it. A null or
	 * empty lang throws IllegalStateException before any request is made. A malformed URL is only
	 * printed and no request runs.
	 */
	public void checkServerConf(String configUrl, boolean checkInbackground,String lang) {		
		mCheckInBackground = checkInbackground;
		ServerConfigHandler configHander = new ServerConfigHandler(lang);
		XmlResourceRequest request;
		try {
			Log.i(LOGTAG, "configUrl=" + configUrl);
			request = new XmlResourceRequest(mAppContext, configUrl,
					configHander);
			MxTaskManager.getInstance().executeTask(request);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a key that was never registered.
	 */
	public String getResourceFileName(String resourceKey) {
		return MxBrowserProperties.getInstance().getPreferenceValues(RES_PREFIX
				+ resourceKey, null);
	}

	/**
	 * The path is FILES_DIR/<key> plus the suffix taken from the url. Paths that resolve outside
	 * FILES_DIR, such as a key containing "..", are rejected with null. Path and url are stored
	 * before any download, so getResourceFileName can return a path whose file does not exist yet.
	 */
	private String registerResource(String resourceKey, String url) {
		String suffix = StringUtils.extractSuffix(url);
		String fullName = MxBrowserProperties.FILES_DIR + "/" + resourceKey
				+ suffix;
		if (!isInsideFilesDir(fullName)) {
			Log.i(LOGTAG, "resource path outside files dir: " + resourceKey);
			return null;
		}
		MxBrowserProperties.getInstance().setPreferenceValues(RES_PREFIX
				+ resourceKey, fullName);
		MxBrowserProperties.getInstance().setPreferenceValues(RES_PREFIX
				+ resourceKey + ".url", url);
		return fullName;
	}

	/**
	 * Canonical paths resolve ".." segments. The trailing separator stops a sibling directory
	 * whose name merely starts with the base name from matching. An IOException counts as outside.
	 */
	private static boolean isInsideFilesDir(String path) {
		try {
			String base = new File(String.valueOf(MxBrowserProperties.FILES_DIR)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Version and language are stored only after a successful download, so a failed download still
	 * reports an update and is retried on the next check. The broadcast is also delivered to this
	 * class's own onReceiveAction.
	 */
	private void downloadResource(String resourceKey, String url,
			String saveAs, int ver,String lang) {
		Intent pendingIntent = new Intent("com.mx.garralia.RES_DOWNLOAD");
		pendingIntent.putExtra(TAG_RESOURCE, resourceKey);
		if (HttpUtils.downloadFile(url, saveAs)) {
			Log.i("nav",
					resourceKey + "  :" + url + "  :" + saveAs + " success");
			updateResourceVersionAndLanguage(resourceKey, ver, lang);
			BroadcastDispatcher.getInstance().sendBroadcast(pendingIntent);
		}
	}

	class ServerConfigHandler extends XmlHandlerBase {
		private String mLanguage;
		// this check's own mode, kept when a later check changes the manager's
		private final boolean mCheckInBackground = UpdateManager.this.mCheckInBackground;
		/**
		 * Rejects a null or empty language code.
		 */
		public ServerConfigHandler(String lang){
			if(lang==null||"".equals(lang))
			{
				throw new IllegalStateException("language code can't be empty");					
			}
			mLanguage = lang;
			
		}

		@Override
		public void doParse(XmlPullParser xmlpull, int eventCode) {
			// Tags are handled only while the handler's language equals the current system
			// language. If the system language changed after the check started, the whole document
			// is ignored.
			if (eventCode == XmlPullParser.START_TAG&&mLanguage.equalsIgnoreCase(MxBrowserProperties.getSysLanguage())) {
				String tag = xmlpull.getName();
				Log.i(LOGTAG, "serverConfigHandler tag = " + tag);
				if (tag.equals(TAG_RESOURCE)) {
					handleResource(xmlpull);
				} else if (tag.equals(TAG_CONFIG)) {
					handleConfig(xmlpull);
				} else if (tag.equals(TAG_VERSION)) {
					handVersionUpdate(xmlpull);
				}else if (tag.equals(TAG_NOTIFICATION)) {
					handNotification(xmlpull);
				}
			}
		}

		/**
		 * Only "browser" elements whose package matches this app are used, and a missing package
		 * attribute counts as "com.mx.garralia". If several match, the last one wins. With no
		 * match the method returns before touching any preference.
		 */
		private void handVersionUpdate(XmlPullParser xmlpull) {
			Document doc = buildDocument(xmlpull);
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			String name = null;
			String changeLogUrl = null;
			String updateurl = null;
			String version = null;
			String autoupdate = null;
			String packageName = null;
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				Log.e(LOGTAG, "node=" + node.getNodeType());
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					name = e.getAttribute("name");
					if (name.equals("browser")) {
					    if (e.hasAttribute("package")) {
					        packageName = e.getAttribute("package");
					    } else {
					        packageName = "com.mx.garralia";
					    }
					    if (!packageName.equals(mAppContext.getPackageName())) {
					        continue; 
					    }
						updateurl = e.getAttribute("url");
						updateurl = updateurl.trim();
						version = e.getAttribute("version");
						autoupdate = e.getAttribute("autoupdate");
					}
					if (name.equals("message")) {
						changeLogUrl = e.getAttribute("url");
					}
				}
			}
			if (updateurl == null){
				return;
			}
			// getAttribute returns "" for a missing attribute, so an absent or non-numeric version
			// makes parseInt throw.
			int ver = Integer.parseInt(version);
			MxBrowserProperties.getInstance().setPreferenceValues("new_version",
					ver);
			MxBrowserProperties.getInstance().setPreferenceValues("new_version_url",
					updateurl);
			String changeLog = HttpUtils.getBodyString(changeLogUrl);
			MxBrowserProperties.getInstance().setPreferenceValues("new_version_changelog", changeLog);

			Intent intent = new Intent("com.mx.action.VERSION_UPDATE");
			intent.putExtra("new_version_url", updateurl);
			intent.putExtra("version", ver);
			// Newer version in background mode: broadcasts after a delay, but only if the
			// update-check preference is on. Newer version in manual mode: broadcasts at once. Not
			// newer: broadcasts only in manual mode, with has_new_version false.
			if (ver > MxBrowserProperties.VERSION_CODE) { // has
				// update
				intent.putExtra("has_new_version", true);
				if (mCheckInBackground  
				        && MxBrowserProperties.getInstance().getPreferenceValues(
			                    PREF_BROWSER_UPDATE_CHECK, browserUpdateCheck)) {
				    // Forces the notification only for the exact string "true".
				    boolean forceNotify = "true".equals(autoupdate);
					intent.putExtra("changelog", changeLog);
					intent.putExtra("upd_chk_man", false);
					intent.putExtra("force_nty", forceNotify);
					Log.i(LOGTAG,"send action after five second");
					// Posts to the leisurely handler, which delays the broadcast by 4000 ms.
					MxActivityManager.getsInstance().getLeisurelylHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							BroadcastDispatcher.getInstance().sendBroadcast(intent);
						}
					},4000);
				}else if(!mCheckInBackground) 
				{					
					intent.putExtra("upd_chk_man", true);
					BroadcastDispatcher.getInstance().sendBroadcast(intent);
				}

			} else {// no update
				if (!mCheckInBackground) {
					intent.putExtra("has_new_version", false);
					intent.putExtra("upd_chk_man", true);
					BroadcastDispatcher.getInstance().sendBroadcast(intent);
				}
			}
		}
		
		/**
		 * Every element shares the "notification" resource key, so each element is compared
		 * against the version the previous one wrote. The version is recorded even when the url is
		 * empty or no alarm was set, which uses up that version.
		 */
		private void handNotification(XmlPullParser xmlpull){
			Document doc = buildDocument(xmlpull);
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					String newVersion = e.getAttribute("version");
					String url = e.getAttribute("url");
					int ver = Integer.parseInt(newVersion);
					if (resourceHasUpdate("notification", ver,mLanguage) && !TextUtils.isEmpty(url)) {
						String notification = HttpUtils.getBodyString(url);	
						Intent intent = new Intent("com.mx.garralia.SHOW_NOTIFYCATION");
						intent.putExtra(TAG_NOTIFICATION, notification);
						// Schedules the notification to show 5000 ms later.
						BroadcastDispatcher.getInstance().setAlarmNotify(intent, 5*1000);
					} 
					updateResourceVersionAndLanguage("notification", ver, mLanguage);					
				}
			}
		}

		/**
		 * "write-if-no-set" writes only when the stored value equals the "NOVALUE" sentinel,
		 * compared trimmed and ignoring case. "write-on-first" writes only while is_first_use is
		 * true. Any other or missing option always writes. getAttribute yields "" when option is
		 * absent, so trim never sees null.
		 */
		private void handleConfig(XmlPullParser xmlpull) {
		    // Read once before the loop, so every entry in this section sees the same value. It is
		    // cleared afterwards, so a later configuration section sees false.
		    boolean isFirstUse = MxBrowserProperties.getInstance().getPreferenceValues(
                    "is_first_use", true);
			Document doc = buildDocument(xmlpull);
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					String key = e.getAttribute("key");
					String value = e.getAttribute("value");
					String option = e.getAttribute("option");
					Log.i("XmlHandler", "configration:key=" + key + ",value="
							+ value);
					if(option.trim().equalsIgnoreCase(CONFIG_OPTION_WRITE_IF_NO_SET)) {
						String defaultValue = "NOVALUE";
						String tmpvalue = MxBrowserProperties.getInstance().getPreferenceValues(key, defaultValue);
						if(tmpvalue.trim().equalsIgnoreCase(defaultValue))						
							MxBrowserProperties.getInstance().setPreferenceValues(key, value);
					}else if(option.trim().equalsIgnoreCase(CONFIG_OPTION_WRITE_ON_FIRSTTIME)){
					    if(isFirstUse){
					        MxBrowserProperties.getInstance().setPreferenceValues(key, value);
					    }
					}      
					else {
						MxBrowserProperties.getInstance().setPreferenceValues(key, value);
					}
				}
			}
			if(isFirstUse){
			    MxBrowserProperties.getInstance().setPreferenceValues("is_first_use", false);
			}
		}

		/**
		 * Registration comes first, so an entry whose path falls outside FILES_DIR is skipped.
		 * Otherwise the file is downloaded if its version is newer for this language or the file
		 * is missing.
		 */
		private void handleResource(XmlPullParser xmlpull) {
			Document doc = buildDocument(xmlpull);
			Element root = doc.getDocumentElement();
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					String resourceKey = e.getAttribute("name");
					String version = e.getAttribute("version");
					String url = e.getAttribute("url");
					Log.i("XmlHandler", "resourceKey: " + resourceKey
							+ "  version: " + version);
					int ver = Integer.parseInt(version);				
					String saveAs = registerResource(resourceKey, url);
					if (saveAs == null) {
						continue;
					}
					if (resourceHasUpdate(resourceKey, ver,mLanguage) || !FileUtils.fileExists(saveAs)) {
						downloadResource(resourceKey, url, saveAs, ver,mLanguage);
					}
				}
			}
		}
	}

	/**
	 * For the download action nothing is done beyond checking the key. When the network comes back
	 * and is_first_use is still true, meaning no configuration section has been processed yet, the
	 * check is rerun in background mode using the system language.
	 */
	@Override
	public void onReceiveAction(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.mx.garralia.RES_DOWNLOAD")) {
			String resourceKey = intent.getStringExtra(TAG_RESOURCE);
			if (TextUtils.isEmpty(resourceKey)) {
				return;
			}
		}else if (action.equals("com.mx.action.network.enabled")) {
		    boolean isFirstUse = MxBrowserProperties.getInstance().getPreferenceValues(
                    "is_first_use", true);
            if (isFirstUse) {
                Log.d(LOGTAG, "when first install and then restore the network, we need to reload the data from service");
                checkServerConf(MxBrowserProperties.CONFIG_URL, true, MxBrowserProperties.getSysLanguage());
            }
		}
	}

}
