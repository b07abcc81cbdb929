/*
 * Keeps the browser's quick-dial grid in step with a downloaded quickdial XML resource and a
 * carousel web service. The server list is parsed into the shared in-memory list mQuickDialList,
 * which is then merged into the local database by quickdial id. When old records keyed by host
 * exist, the merge instead maps them onto the new items by host. After a merge, rows that lack an
 * icon get an icon URL, either from that list or from a remote lookup, and a QuickDialTask
 * downloads the images. setupQuickdialData runs the whole chain on the LocalIOWorker thread
 * (merge, icons, carousel, carousel icons) and then calls every registered listener.
 */
package com.mx.garralia.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.UpdateManager;
import com.mx.garralia.navigation.QuickDialDbWrapper.QuickDialItemData;
import com.mx.garralia.navigation.QuickDialTask.QuickDialData;
import com.mx.garralia.utils.HttpUtils;
import com.mx.garralia.utils.MxHttpClient;
import com.mx.garralia.tasks.MxTaskDefine;
import com.mx.braretro.LocalIOWorker;
import com.mx.braretro.MxTaskManager;
import com.mx.braretro.xmlhandler.XmlHandlerBase;
import com.mx.braretro.xmlhandler.XmlParser;
import com.mx.beldelix.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class QuickDialHelper {
	private static final String LOGTAG = "QuickDialHelper";

	/**
	 * Single shared instance, created by the first getInstance call; nothing in this class clears
	 * it.
	 */
	private static QuickDialHelper mQuickDialHelper;

	/**
	 * Server items parsed from the quickdial XML, in document order. initQuickDialData replaces
	 * the list, and it is emptied on a parse failure or a language mismatch. The merge,
	 * deleteLocalItemForServerDelete and findMxAddressIcon all read it.
	 */
	private ArrayList<QuickDialDbWrapper.QuickDialItemData> mQuickDialList = new ArrayList<QuickDialDbWrapper.QuickDialItemData>();
	public static QuickDialHelper getInstance() {
		if (mQuickDialHelper == null) {
			mQuickDialHelper = new QuickDialHelper();
		}
		return mQuickDialHelper;
	}

	/**
	 * The private constructor means getInstance is the only way in. The listener map holds its
	 * keys weakly, so registering a listener does not keep it alive.
	 */
	private QuickDialHelper() {
		mListenerMap = new WeakHashMap<UpdateQuickDialListener, Object>();
	}

	private void updateFolder(Map<Long, Long> oldFolderIds,List<QuickDialItemData> childQdList) {
		if(oldFolderIds==null){
			return;
		}
		if (childQdList!=null){
			 for (QuickDialDbWrapper.QuickDialItemData data:childQdList){
				 String oldparentid= data.parentId;
			if (oldparentid!=null &&oldparentid.length()>0 ){
				int parentidint = Integer.valueOf(oldparentid);
				if(parentidint>0){
				 long parentid= Long.valueOf(oldparentid);
				long newparentid= oldFolderIds.get(parentid);
				 data.parentId= newparentid+"" ;
				 QuickDialDbWrapper.insertQuickDialItem(data);	
				} 
				}
			}
			 childQdList.clear();
		}
		
		for(Long oldid:oldFolderIds.keySet()){
			  Long newid=oldFolderIds.get(oldid);
			  QuickDialDbWrapper.updateFolder(newid);
		}
		
		
	}

	/**
	 * The listener is registered before the job is queued, so the notify at the end of the job
	 * reaches it; it stays registered afterwards. The merge runs first so that rows it adds
	 * without an icon are found by updateIcon. The carousel update runs before updateCarouselIcon
	 * because that method queries the rows the update inserts.
	 */
	public void setupQuickdialData(final Context context, String ua, UpdateQuickDialListener listener) {
		// Locked because notifyListeners iterates the same map on the worker thread.
		synchronized (mListenerMap) {
			mListenerMap.put(listener, WEAKHASHMAP_VALUE);
		}
		LocalIOWorker.getInstance().appendAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
			    Log.d(LOGTAG, " setupQuickdialData:Run");
				insertQuickDialFromXMl(context);
				updateIcon();
				Log.i(LOGTAG,"Quickdial backup update check");
				updateQuickDialCarousel(context);
				updateCarouselIcon();
				notifyListeners();
				
				
			}
		});
	}

	/**
	 * Callbacks run on the calling thread while the map lock is held; from setupQuickdialData that
	 * is the LocalIOWorker thread, so a listener must move to the UI thread itself.
	 */
	public void notifyListeners() {
		synchronized (mListenerMap) {
			Set<UpdateQuickDialListener> listeners = mListenerMap.keySet();
			for (UpdateQuickDialListener key : listeners) {
				key.updateQuickDial();
			}
		}
	}

	/**
	 * Added at the back of the worker queue, whereas setupQuickdialData jumps to the front.
	 */
	public void updateIconAsync() {
		LocalIOWorker.getInstance().append(new Runnable() {
			@Override
			public void run() {
				updateIcon();
			}
		});
	}
	
	/**
	 * Posts, as the single form field "idlist", the id and version of each local carousel item for
	 * the current language, e.g. [{"id":5,"version":3}]. The reply is a JSON array of item
	 * strings. For each entry, that id's old carousel rows are deleted and its carousel children
	 * inserted. A JSON error part way through keeps the entries already applied and drops the
	 * rest.
	 */
	protected void updateQuickDialCarousel(Context context){
	  
	    String sysLang = MxBrowserProperties.getInstance().getLanguageCode(context);
    
        HashMap<Integer, QuickDialDbWrapper.QuickDialItemData> quickdialsLocal = QuickDialDbWrapper.getRecommendQuickDialIDListWithCarousel(sysLang);
       

        // With no local carousel items there is nothing to ask about, so no request is sent.
        if (quickdialsLocal.size()<=0){
            return;
        }
        
        
        
        
        JSONArray JSonArray = new JSONArray();
       
        for(Integer key : quickdialsLocal.keySet()) {
            QuickDialDbWrapper.QuickDialItemData item = quickdialsLocal.get(key);

            JSONObject jObjt = new JSONObject();
            // If a put fails, the error is logged and the partly filled object is still added to
            // the array.
            try {

                jObjt.put("id", item.id);
                jObjt.put("version", item.version);

            } catch (JSONException e) {
                 Log.e(LOGTAG, e.getMessage(), e);

            }
            JSonArray.put(jObjt);
        }
        
        String jSonStr = JSonArray.toString();
         BasicNameValuePair project_id = new BasicNameValuePair("idlist",jSonStr );

        Log.d(LOGTAG, "carousel post:"+jSonStr);
     
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 
        nameValuePairs.add(project_id);
        String res = HttpUtils.postParameters(MxBrowserProperties.QUICKDIAL_CAROUSEL_URL, nameValuePairs);


   
    
      Log.d(LOGTAG, "carousel response:"+res);
         
            
      // A null or empty response leaves the carousel tables exactly as they were.
      if(!TextUtils.isEmpty(res)){
          try {
            JSONArray updates = new JSONArray(res);
           for (int i=0; i<updates.length(); i++){
              // Deleting first means an item sent again replaces its children instead of adding a
              // second set.
              QuickDialItemData qd = new QuickDialItemData(updates.getString(i));
              QuickDialDbWrapper.deleteQuickDialCarouselRecords(qd.id);
              QuickDialDbWrapper.insertQuickDialCarouselItems(qd.carouselsChildren);
           }
        } catch (JSONException e) {
            Log.e(LOGTAG, e.getMessage()+"", e);
         
        }
      }
     
    }


	/**
	 * Synchronized so that two merges cannot interleave on mQuickDialList. The stored version and
	 * the "new" flag are written only when the parsed list is non-empty, so an empty or failed
	 * parse is tried again on the next run.
	 */
	public synchronized void insertQuickDialFromXMl(Context context) {
	    String sysLang = MxBrowserProperties.getSysLanguage();
	    String language = UpdateManager.getInstance().getResourceLanguage(
                "quickdial");
	    // No downloaded quickdial resource yet, so there is nothing to merge.
	    if(TextUtils.isEmpty(language)){
	        return;
	    }
	    
	    // The resource belongs to another language. The in-memory list and the carousel table are
	    // dropped, but rows in the quick-dial table are left alone.
	    if(!language.equals(sysLang)){
	        Log.d(LOGTAG, "local quickdail resource doesn't match current lang,wait to  new quickdial downloaded broadcast");
	        deleteLocalQuickDialResource(language);
	        QuickDialDbWrapper.clearQuickDialCarouselTable();
	        return;
	    }
	    
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Preference keys are PREF_QUICK_DIAL_NEW + "0" + language, with suffixes "ver" for the
		// version and "_ismodified" for the user-edit flag.
		String uid = _uid;
		
		int resVersion = UpdateManager.getInstance().getResourceVersion(
				"quickdial", sysLang);
	
		// Returns -1 when nothing is stored, so a resource of version 0 or higher counts as newer
		// the first time.
		int localVersion = getLocalQuickdialVersion(preferences,uid, sysLang);
		

		HashMap<Integer, QuickDialDbWrapper.QuickDialItemData> quickdialsLocal = QuickDialDbWrapper.getRecommendQuickDialIDList(language);

		Log.i(LOGTAG, "resVersion=" + resVersion + ",localVersion="
				+ localVersion);
		// If the versions are equal, the merge still runs while any non-folder local item lacks an
		// icon URL, title or URL.
		if (!shouldUpdateQuickdial(resVersion,localVersion,quickdialsLocal)) {
			Log.i(LOGTAG, "quickdial has no update,do nothing");
			return;
		}
		initQuickDialData();
		Log.i(LOGTAG, "QuickDialHelperparseQuickDialXMl is working : mQuickDialList.size(): "+mQuickDialList.size());
		
		
		if (mQuickDialList.size() > 0) {
			ArrayList<QuickDialData> iconUrlList = new ArrayList<QuickDialData>();

			// Old recommended records keyed by host. An empty map selects the id-based merge;
			// otherwise the host-based migration in the else branch runs.
			HashMap<String, QuickDialDbWrapper.QuickDialItemData> quickdialsold = QuickDialDbWrapper
					.getRecommendQuickDialIDListOld();
			Log.d(LOGTAG, "QuickDialHelper quickdialold size:"+quickdialsold.size());
			if (quickdialsold.isEmpty()) {
				// Becomes true once a merge has finished for this uid and language.
				boolean addQuickdialSucNew = preferences.getBoolean(
						PREF_QUICK_DIAL_NEW + uid + sysLang, false);
				Log.d(LOGTAG, "local quickdial size=" + quickdialsLocal.size());
				for(Integer key : quickdialsLocal.keySet()) {
					QuickDialDbWrapper.QuickDialItemData item = quickdialsLocal
							.get(key);
					Log.d(LOGTAG, "local quickdial title="+item.title+",id=" + item.id+",pos="+item.position);
					

				}
				// Runs before the merge, so server-removed items the user never edited are gone
				// before positions are handed out.
				deleteLocalItemForServerDelete(quickdialsLocal);
				
				if (!addQuickdialSucNew && quickdialsLocal.isEmpty()){
				    QuickDialDbWrapper.updateQuickDialItemPos(0, mQuickDialList.size());
				}
				int newTopNum = 0;
				
				for (int x = 0; x < mQuickDialList.size(); x++){
				
					QuickDialItemData item = mQuickDialList.get(x);
	
					
					// First fill with no local items: each server item is inserted as parsed,
					// keeping its document position.
					if (!addQuickdialSucNew && quickdialsLocal.isEmpty()) {
					    QuickDialDbWrapper.insertQuickDialItem(item);
						Log.i(LOGTAG, "insertQuickDialFromXMl FirstTimeInsert quickdial:" + item.title
								+ ",id=" + item.id+",top = "+item.align+",pos="+item.position);
						
					} else if (!quickdialsLocal.containsKey(item.id)) {
						
						// 如果本地存储没有，那么有可能是服务器新加的
						if (isQuickdialModified()){
						    //修改过,新的添加到末位
						    if ("top".equals(item.align)){
						         // When the user has edited the grid, "top" items count 0, 1, 2…
						         // in the order new ones appear. Other new items go after the
						         // current maximum position, e.g. max 9 gives 10. With no user
						         // edits, the server index x is used.
						         item.position = newTopNum++;
						    } else {
						        item.position = QuickDialDbWrapper.getMaxPosition()+1;
						    }
						    
						} else {
						    //没有修改过，使用服务器的顺序
						    item.position = x;
						}
						
						// Set only for items newly added by this branch.
						item.flag = 1;
						QuickDialDbWrapper.insertQuickDialItem(item,true);
						
						Log.i(LOGTAG, "add new quickdial:" + item.title
								+ ",id=" + item.id+",top = "+item.align+",sort="+item.sort+",pos="+item.position);
						continue;
					} else {
						QuickDialItemData itemLocal = quickdialsLocal
								.get(item.id);
						// An item the user edited is skipped entirely, including any icon change.
						if(itemLocal.userModified){
							continue;
						}
						// A locally deleted item comes back, placed at the end, only when the
						// server title differs. With the same title it keeps the deleted flag set
						// during parsing.
						if (itemLocal.deleted && !itemLocal.title.equalsIgnoreCase(item.title)) {
							item.deleted = false;
							item.position = QuickDialDbWrapper.getMaxPosition()+1;
						}

						// The row is rewritten only when both url and title are present. The last
						// argument is true while the user has not edited the grid.
						if (!TextUtils.isEmpty(item.url)
								&& !TextUtils.isEmpty(item.title))
							QuickDialDbWrapper.updateQuickDial(item,
									itemLocal.rowId,!isQuickdialModified());

						// When the icon URL changes (for example from a.png to b.png), the stored
						// icon blob is cleared and a download is queued for the same row.
						if (!TextUtils.isEmpty(item.iconUrl) && !item.iconUrl
								.equals(itemLocal.iconUrl)) {
							ContentValues values = new ContentValues();
							values.putNull("icon");

							QuickDialDbWrapper.updateQuickDial(values,
									itemLocal.rowId);
							QuickDialData data = new QuickDialData(
									itemLocal.rowId, item.iconUrl);
							iconUrlList.add(data);
						}
						Log.i(LOGTAG, "update quickdial:" + item.title
                                + ",id=" + item.id+",top = "+item.align+",sort="+item.sort+", position="+item.position);
					}

				}
			} else {
				Log.d(LOGTAG,
						"update old quickdial resources..................");
				// Holds URLs of server items whose host matches an old record but whose language
				// differs; these are still inserted as new rows in the second pass.
				ArrayList<String> specialAddList = new ArrayList<String>();
				// Each old record takes the first server item with the same host and language. It
				// copies that item's deleted flag, parent and position onto it and rewrites the
				// old row in place, so the row id is kept.
				for (Entry<String, QuickDialItemData> itemOldEntry : quickdialsold
						.entrySet()) {
					boolean findUpdate = false;
					String host = itemOldEntry.getKey();
					
					QuickDialItemData itemOld = itemOldEntry.getValue();
					for (int x = 0; x < mQuickDialList.size(); x++) {
						QuickDialItemData item = mQuickDialList.get(x);
						Uri uri = Uri.parse(item.url);
						String hostNew = uri.getHost();
						if (hostNew != null && hostNew.equals(host)) {
							Log.d(LOGTAG,
									"QuickDialHelperintemOld:"
											+ itemOld.toString());
							if (item.language.equals(itemOld.language)) {
								item.deleted = itemOld.deleted;
								item.parentId = itemOld.parentId;
								item.position = itemOld.position;
								QuickDialDbWrapper.updateQuickDial(item,
										itemOld.rowId,false);
								QuickDialData data = new QuickDialData(
										itemOld.rowId, item.iconUrl);
								iconUrlList.add(data);
								findUpdate = true;
								Log.i(LOGTAG,  "update old quickdial resource "
										+ itemOld.title + ",new id="
										+ item.id+",item.deleted="+item.deleted);
								break;
							} else {
								
								specialAddList.add(item.url);
							}

						}
					}
					// No server item matched, so the row stays but is marked source 2.
					if (!findUpdate) {
						Log.i(LOGTAG, "old quickdial resource "
								+ itemOld.title
								+ " has no update,change to user add item");
						itemOld.source = 2;
						QuickDialDbWrapper.updateQuickDial(itemOld,
								itemOld.rowId,false);
					}
				}

				// Second pass: a server item is skipped when its host matched an old record and
				// its URL is not in specialAddList; every other item is inserted. A null host
				// never matches a key, so such items are inserted.
				for (int x = 0; x < mQuickDialList.size(); x++) {
					QuickDialItemData item = mQuickDialList.get(x);
					Uri uri = Uri.parse(item.url);
					String host = uri.getHost();
					if (quickdialsold.containsKey(host)) {
					    if (!specialAddList.contains(item.url)){
						Log.i(LOGTAG,  "old quickdial resources don't contain new item,insert as deleted:"
								+ item.title + ",id=" + item.id);
						continue;
					    
					}
					}
					QuickDialDbWrapper.insertQuickDialItem(item);
					Log.i(LOGTAG,  "old quickdial resources don't contain new item:"
							+ item.title + ",id=" + item.id);

				}
				
				// Same cleanup as in the id-based path, run after the migration.
				deleteLocalItemForServerDelete(quickdialsLocal);
			}

			// All icon changes from this merge go into one download task.
			if (iconUrlList.size() > 0) {
				MxTaskManager.getInstance().executeTask(
						new QuickDialTask(MxTaskDefine.UPDATE_QUICK_DIAL, iconUrlList));
			}

			// Recorded only after a non-empty list was merged, so the next run compares against
			// resVersion.
			MxBrowserProperties.getInstance().setPreferenceValues(
					PREF_QUICK_DIAL_NEW + uid + sysLang, true);
			setLocalQuickdialVersion(preferences,uid, sysLang, resVersion);
		}

	}
	//删除服务器已去掉且用户未修改过的本地记录
	protected void deleteLocalItemForServerDelete(HashMap<Integer, QuickDialItemData> quickdialsLocal){
	    HashMap<String ,QuickDialItemData> serverList = new HashMap<String,QuickDialItemData>(); 
	    for (int i=0; i<mQuickDialList.size(); i++){
	        QuickDialItemData item = mQuickDialList.get(i);
	        Uri uri = Uri.parse(item.url);
	        serverList.put(uri.getHost(), item);
	    }
	    
	    for(Integer quickdialId : quickdialsLocal.keySet()) {
	        QuickDialItemData item =quickdialsLocal.get(quickdialId);
	        Uri uri = Uri.parse(item.url);
	        if(serverList.containsKey(uri.getHost())){
	            continue;
	        }
	        
	        if (item.userModified){
	            continue;
	        }
	        
	        //服务器去除掉的记录，如果不是用户自己修改过的，就要删掉
	        long recordId = item.rowId;
	        
	        Log.i(LOGTAG, "deleteLocalItemForServerDelete item=" +item.url);
	        QuickDialDbWrapper.deleteQuickDialItem(recordId, true);
	    }
	    
	}
	
	
	/**
	 * Key is the prefix + uid + language + "ver"; -1 means never merged.
	 */
	private int getLocalQuickdialVersion(SharedPreferences preferences, String uid, String sysLang){
		return preferences.getInt(PREF_QUICK_DIAL_NEW + uid + sysLang + "ver", -1);
	}

	private void setLocalQuickdialVersion(SharedPreferences preferences, String uid, String sysLang, int version){
		// commit writes synchronously, which is acceptable because callers run on the worker
		// thread.
		preferences.edit().putInt(PREF_QUICK_DIAL_NEW + uid + sysLang + "ver", version).commit();
	}
	
	/**
	 * Builds an http GET carrying query parameters type=4 and url, then reads "png-url" from the
	 * JSON body. Any failure, an empty body or a missing field yields "", never null, which
	 * updateIcon treats as "no icon found". The call blocks on the network.
	 */
	public String findNormalAddressIcon(String url) {
		Log.i("findNormalAddressIcon", "url:" + url);
		if (TextUtils.isEmpty(url)) {
			return "";
		}

		String getUrl = null;

		String scheme = "http";
		String authority = "favicon.service.example";
		String mxClientTypeAndroid = "4";

		Builder builder = new Builder();
		builder.scheme(scheme);
		builder.authority(authority);
		builder.appendQueryParameter("type", mxClientTypeAndroid);
		builder.appendQueryParameter("url", url);

		getUrl = builder.toString();

		Log.i("findNormalAddressIcon", "getUrl:" + getUrl);

		if (TextUtils.isEmpty(getUrl))
			return "";

		String body = null;
		String iconUrl = "";

		try {
			MxHttpClient http = new MxHttpClient();

			body = http.getBodyString(getUrl);
			Log.i("findNormalAddressIcon", "body:" + body);
			if (TextUtils.isEmpty(body))
				return "";

			JSONObject jo = new JSONObject(body);

			iconUrl = jo.getString("png-url");
			Log.i("findNormalAddressIcon", "iconUrl:" + iconUrl);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(iconUrl)) {
			return "";
		}
		return iconUrl;
	}
	
	/**
	 * A newer resource means update and an older one means skip. Equal versions mean update only
	 * when a non-folder item lacks data; e.g. res 5, local 5, one item with an empty iconUrl gives
	 * true. Folders are exempt because they may have no URL.
	 */
	private boolean shouldUpdateQuickdial(int resVersion,int localVersion,HashMap<Integer, QuickDialItemData> quickdialsLocal){
		boolean shouldUpdate = true;
		if(resVersion > localVersion){
			shouldUpdate = true;
		}else if(resVersion == localVersion){
			shouldUpdate = false;

			for(QuickDialItemData item : quickdialsLocal.values()){
				//---如果有网址为空的文件夹,不影响
				if(!item.isFolder && (TextUtils.isEmpty(item.iconUrl)
						|| TextUtils.isEmpty(item.title) || TextUtils.isEmpty(item.url))){
           
					 shouldUpdate = true;
					 break;
				}
			}
		}else{
			shouldUpdate = false;
		}

		return shouldUpdate;
	}

	/**
	 * Parses the resource lazily if the list is empty. Only an exact URL string match counts, and
	 * null is returned when nothing matches.
	 */
	public String findMxAddressIcon(String url) {
		if (mQuickDialList.size() == 0) {
			initQuickDialData();
		}

		String iconUrl = null;
		for (int i = 0; i < mQuickDialList.size(); i++) {
			QuickDialItemData item = mQuickDialList.get(i);
			if (item.url.equals(url)) {
				iconUrl = item.iconUrl;
				break;
			}

		}
		return iconUrl;

	}

	/**
	 * Without a resource path, the list keeps its previous contents.
	 */
	private void initQuickDialData() {
		final String resPath = UpdateManager.getInstance()
				.getResourceFileName("quickdial");
		if (resPath == null) {
			return;
		}
		final MyQuickDialHandler handler = new MyQuickDialHandler();
		final XmlParser parser = new XmlParser(handler);
		try {
			final File file = new File(resPath);
			// A missing file also leaves the list unchanged.
			if (file != null && file.exists()) {
				// On any parse or I/O failure the exception is only printed and mQuickDialList is
				// emptied, so the resource is not taken as applied and is parsed again later.
				final InputStream in = new FileInputStream(file);
				try {
					parser.parse(in);
					updateWithNewList(handler.mList);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mQuickDialList.clear();

		}
	}

	/**
	 * Carries the deleted flag from the old list to the new one for the same non -1 id, but only
	 * while the new item is deletable. E.g. old id 7 deleted and new id 7 with is_delete=false
	 * gives not deleted. The list is then replaced.
	 */
	private void updateWithNewList(
			ArrayList<QuickDialDbWrapper.QuickDialItemData> list) {
		for (QuickDialDbWrapper.QuickDialItemData quickDialItemData : mQuickDialList) {
			for (QuickDialDbWrapper.QuickDialItemData quickDialItemDataNew : list) {
				if (quickDialItemData.id != -1
						&& quickDialItemData.id == quickDialItemDataNew.id) {
					quickDialItemDataNew.deleted = quickDialItemDataNew.deletable
							&& quickDialItemData.deleted;
				}
			}
		}
		mQuickDialList.clear();
		mQuickDialList.addAll(list);
	}

	private void deleteLocalQuickDialResource(String lang) {
		mQuickDialList.clear();
	}

	/**
	 * Builds an item on each <item> start tag and keeps it at the end tag unless it needs a newer
	 * app version or SDK. startPos also counts filtered items, so positions can skip: A, B
	 * (filtered), C give A=0 and C=2.
	 */
	class MyQuickDialHandler extends XmlHandlerBase {
		QuickDialItemData item = null;
		String language = null;
		int startPos = -1;
		ArrayList<QuickDialItemData> mList = new ArrayList<QuickDialItemData>();

		/**
		 * Read once, then stamped on every item parsed by this handler.
		 */
		protected MyQuickDialHandler() {
			language = UpdateManager.getInstance().getResourceLanguage(
					"quickdial");
		}

		@Override
		public void doParse(XmlPullParser xmlpull, int eventCode) {
			if (eventCode == XmlPullParser.START_TAG) {
				String tag = xmlpull.getName();
				if (tag.equals("item")) {
					item = new QuickDialItemData();
					item.source = 1;
					item.title = xmlpull.getAttributeValue("", "title");
					item.url = xmlpull.getAttributeValue("", "url");
					item.url = MxBrowserProperties.getInstance().fillParameters(
							item.url);
					// The first non-empty value among sticonurl, iconurl and spiconurl is used.
					item.iconUrl = xmlpull.getAttributeValue("", "sticonurl");
					if (TextUtils.isEmpty(item.iconUrl)) {
						item.iconUrl = xmlpull.getAttributeValue("", "iconurl");
					}
					if (TextUtils.isEmpty(item.iconUrl)) {
						item.iconUrl = xmlpull
								.getAttributeValue("", "spiconurl");
					}
					String supportFromStr = xmlpull.getAttributeValue("",
							"support_from");
					String supportSdkStr = xmlpull.getAttributeValue("",
							"support_sdk");

					// A missing value becomes 0, so the item has no minimum version.
					if (TextUtils.isEmpty(supportFromStr)) {
						supportFromStr = "0";
					}

					if (TextUtils.isEmpty(supportSdkStr)) {
						supportSdkStr = "0";
					}

					item.supportFrom = Integer.parseInt(supportFromStr);
					item.supportSdk = Integer.parseInt(supportSdkStr);
					
					String quickdialid = xmlpull.getAttributeValue("",
                            "quickdialid");
					String screen = xmlpull.getAttributeValue("",
                            "screen");
					String deletable = xmlpull.getAttributeValue("",
							"is_delete");
					String align= xmlpull.getAttributeValue("","align");
					String sort = xmlpull.getAttributeValue("", "sort");
					// -1 marks an item without an id; updateWithNewList never matches on it.
					if (TextUtils.isEmpty(quickdialid)) {
						item.id = -1;
					} else {
						item.id = Integer.parseInt(quickdialid);
					}
					
					// Any other screen value, or none, becomes "normal".
					if ("fullh".equals(screen)){
					    item.screen ="fullh";
					    
					} else if ("fullv".equals(screen)){
	                    item.screen ="fullv";
                        
                    } else {
                        item.screen = "normal";
                    }

					// A missing is_delete means deletable. Otherwise Boolean.valueOf is true only
					// for "true" in any case, so "1" gives false.
					item.deletable = TextUtils.isEmpty(deletable) ? true
							: Boolean.valueOf(deletable);
					// Anything other than "top" is stored as "end".
					if ("top".equals(align)){
	                    item.align ="top";
					} else {
					    item.align = "end";
					}
					 
					startPos++;
					// Without a sort attribute, the sort equals the running position.
					item.sort = sort==null?startPos:Integer.parseInt(sort);
					item.position = startPos;
					item.language = language;
				}
			} else if (eventCode == XmlPullParser.END_TAG) {
				String tag = xmlpull.getName();
				if (tag.equalsIgnoreCase("item")) {
					// Items needing a newer app version or SDK are dropped and never added to
					// mList.
					if (item.supportFrom > MxBrowserProperties.VERSION_CODE
							|| item.supportSdk > MxBrowserProperties.SDK_VER) {
						return;
					}
					
					Log.i(LOGTAG, "doParse: title: "+item.title+",deleteable="+item.deletable+",delete="+item.deleted);

					mList.add(item);
				}
			}
		}

	}

	/**
	 * Nothing in this class clears this flag. Once set, new server items are appended instead of
	 * taking their server index, and updates pass false to updateQuickDial.
	 */
	public void markQuickdialModified() {
		String sysLang = MxBrowserProperties.getSysLanguage();

		String uid = _uid;
		MxBrowserProperties.getInstance().setPreferenceValues(
				PREF_QUICK_DIAL_NEW + uid + sysLang + "_ismodified", true);
		
	}

	public boolean isQuickdialModified() {
		String sysLang = MxBrowserProperties.getSysLanguage();

		String uid = _uid;
		
		return MxBrowserProperties.getInstance().getPreferenceValues(
				PREF_QUICK_DIAL_NEW + uid + sysLang + "_ismodified", false);
	}
	/**
	 * Called from notifyListeners after each setupQuickdialData run.
	 */
	public interface UpdateQuickDialListener {
		void updateQuickDial();
	}
	private String PREF_QUICK_DIAL_NEW = "PREF_QUICK_DIAL_NEW";

	private String _uid = "0";
	/**
	 * Placeholder value: the map serves only as a set of weakly held listeners.
	 */
	private final Object WEAKHASHMAP_VALUE = new Object();
	private WeakHashMap<UpdateQuickDialListener, Object> mListenerMap;

	/**
	 * Fills icons for every row the database reports as having no icon.
	 */
	public void updateIcon() {
		final Cursor cursor = QuickDialDbWrapper.queryQuickDialEmptyIconItems();
		updateIcon(cursor);

	}

	public void updateIcon(Cursor cursor) {

		ArrayList<QuickDialData> iconUrlList = new ArrayList<QuickDialData>();
		while (cursor.moveToNext()) {
			// 图标不存在，需要去下载
			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			String icon_url = cursor.getString(cursor
					.getColumnIndex("icon_url"));
			String url = cursor.getString(cursor
					.getColumnIndex("url"));
			boolean isFolder = cursor
					.getInt(cursor
							.getColumnIndex("is_folder")) > 0;
			if (isFolder)
				continue;

			Log.i("/nfindNormalAddressIcon", "url:" + url);
			if (url.startsWith("mx://")) {// 以mx://开头的采用本地资源中的图标
				if (TextUtils.isEmpty(icon_url)) {
					icon_url = this.findMxAddressIcon(url);
				}
			} else {// 普通网址
				if (TextUtils.isEmpty(icon_url)) {
					// 图标为空
					icon_url = this.findNormalAddressIcon(url);
				}
			}

			if (TextUtils.isEmpty(icon_url)) {
				continue;
			}
			QuickDialDbWrapper.updateQuickDialIconUrl(id, icon_url);
			QuickDialData data = new QuickDialData(id, icon_url);
			iconUrlList.add(data);
		}
		cursor.close();

		if (iconUrlList.size() > 0)
			MxTaskManager.getInstance().executeTask(
					new QuickDialTask(MxTaskDefine.UPDATE_QUICK_DIAL, iconUrlList));

	}
	
	/**
	 * Queues every carousel row that lacks an icon, using its stored carousel_icon_url. The
	 * overridden callback stores the downloaded bytes by icon URL and then notifies observers of
	 * the quick-dial data.
	 */
	public void updateCarouselIcon() {
	   
	    Cursor cursor = QuickDialDbWrapper.queryQuickDialCarouselEmptyIconItems();
         ArrayList<QuickDialData> iconUrlList = new ArrayList<QuickDialData>();
         while (cursor.moveToNext()) {
             // 图标不存在，需要去下载
             long id = cursor.getLong(cursor
                     .getColumnIndex("_id"));
             String icon_url = cursor.getString(cursor
                     .getColumnIndex("carousel_icon_url"));
             QuickDialData data = new QuickDialData(id, icon_url);
             iconUrlList.add(data);
         }
         cursor.close();
         
         if (iconUrlList.size() > 0) {
            QuickDialTask task= new QuickDialTask(MxTaskDefine.UPDATE_QUICK_DIAL, iconUrlList){
              @Override
                protected void onDrawableDownloaded(QuickDialData data,
                        byte[] pic) {
                 QuickDialDbWrapper.updateQuickDialCarouselItem(data.iconUrl, pic);
                 QuickDialDbWrapper.notifyQuickDialUpdated();
          
                    
                }
            };
            //不忽略已存在的相同任务
            task.setCanIgnoreIfExist(false);
            
           MxTaskManager.getInstance()
                    .executeTask(task);
         }
         
    }

}
