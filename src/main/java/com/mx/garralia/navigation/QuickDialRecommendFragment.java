/*
 * Shows a paged list of recommended sites from a remote JSON feed and lets the user add or remove
 * each one as a quick dial. Each page is cached in a per-language, per-country file. A cached page
 * is shown first, then refetched and replaced only when the remote body's MD5 differs. Background
 * workers do all file, network and database work and report back through mHandler, which alone
 * changes the adapter and the row views. Scrolling to the bottom asks for the next page, with
 * isLoadingMore blocking overlapping requests. A failed or final page steps mCurrentPage back.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.utils.HttpUtils;
import com.mx.braretro.LocalIOWorker;
import com.mx.braretro.MxListView;
import com.mx.braretro.MxTaskManager;
import com.mx.beldelix.FileUtils;
import com.mx.beldelix.Log;
import com.mx.beldelix.StringUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickDialRecommendFragment extends Fragment implements OnItemClickListener, OnScrollListener {
	private static final String LOGTAG = "QuickDialRecommendFragment";
	/**
	 * Keys read from the feed: "content" holds the item array and "nextpage" the paging flag; the
	 * rest are read per item by the adapter and onItemClick.
	 */
	private static final String JSON_KEY_CONTENT = "content";
	private static final String JSON_KEY_APPNAME = "appname";
	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_CATEGORY = "categorytitle";
	private static final String JSON_KEY_ICON = "icon";
	private static final String JSON_KEY_RECOMMEND = "iscommend";
	private static final String JSON_KEY_NEW = "isnew";
	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_NEXTPAGE = "nextpage";

	/**
	 * Each message code is a fixed offset from one base, so the nine what values stay distinct
	 * from each other.
	 */
	private static final int MSG_BASE = LOGTAG.hashCode();
	private static final int MSG_UPDATE_DATA = MSG_BASE + 1;
	private static final int MSG_UPDATE_FAVICON = MSG_BASE + 2;
	private static final int MSG_UPDATE_ADD_STATUS = MSG_BASE + 3;
	private static final int MSG_QUICKDIAL_ADD = MSG_BASE + 4;
	private static final int MSG_QUICKDIAL_DELETE = MSG_BASE + 5;
	private static final int MSG_UPDATE_NO_NEXT_DATA = MSG_BASE + 6;
	private static final int MSG_LOADING_MORE = MSG_BASE + 7;
	private static final int MSG_FAILURE_LOADING = MSG_BASE + 8;
	private static final int MSG_FIRST_PAGE_LOADING_FROM_REMOTE = MSG_BASE + 9;

	/**
	 * Prefix of each page's cache file; loadData appends the page number and ".json", so page 2
	 * becomes this prefix plus "2.json".
	 */
	private static final String dataFileBase = MxBrowserProperties.FILES_DIR + "/"
			+ MxBrowserProperties.LANGUAGE_CODE + "_" + MxBrowserProperties.COUNTRY_CODE + "_quickdial_recommend";
	public static final String PREF_NAME = "qd_rcmd";
	/**
	 * The %name% placeholders are substituted by fillParameters before each request.
	 */
	private static final String REQUEST_URL = "http://apps.example/webapp/getapp.php?os=Android" + "&dev=%dev%"
			+ "&apl=%apl%" + "&country=%country%" + "&lang=%lan%" + "&nav=1" + "&page=%page%" + "&cv=%version_code%";

	private RecommendAdapter mAdapter;
	private MxListView mListView;
	/**
	 * Page most recently requested, starting at 1; it goes up on a bottom scroll and back down
	 * when a page fails or reports no next page.
	 */
	private int mCurrentPage = 1;
	/**
	 * Holds one boolean per site, keyed by the MD5 of its decoded URL, recording whether its add
	 * button shows the added state.
	 */
	private SharedPreferences mPrefs;

	private TextView mPromptView;
	private ProgressBar mProgressBar;

	/**
	 * Stays false until the first scroll-state change, so onScroll calls made during the initial
	 * layout never trigger paging.
	 */
	private boolean isFromUserScroll = false;
	/**
	 * Set when a next-page load starts and cleared by resetNotLoading, so one bottom reach asks
	 * for one page at a time.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Set only by showLoadedFailureEmptyView; it lets a tap on the root layout retry from page 1.
	 */
	private boolean isLoadedFailedFlag = false;

	/**
	 * Runs on the thread that created the fragment, so every adapter and view change is made here
	 * rather than on the worker threads that post the messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_DATA) {
				Log.i(LOGTAG, "QuickDialRecommendFragmenthandleMessage UPDATE_DATA");
				resetNotLoading();
				JSONArray jsArray = (JSONArray) msg.obj;
				try {
					for (int i = 0; i < jsArray.length(); i++) {
						JSONObject jsObj = jsArray.getJSONObject(i);
						// A page can arrive twice, first from cache and then from the network, so
						// items already listed are skipped instead of shown again.
						if (!itemInList(mAdapter.mData, jsObj)) {
							mAdapter.mData.add(jsObj);
						}
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == MSG_UPDATE_FAVICON) {
				Log.i(LOGTAG, "handleMessage Update Favicon");
				Object[] objs = (Object[]) msg.obj;
				ImageView imgView = (ImageView) objs[0];
				Bitmap bmp = null;
				if (objs[1] != null) {
					bmp = (Bitmap) objs[1];
				}
				// A row view reused for another site meanwhile keeps that site's icon.
				if (objs[2].equals(imgView.getTag())) {
					imgView.setImageBitmap(bmp);
				}
			} else if (msg.what == MSG_UPDATE_ADD_STATUS) {
				Log.i(LOGTAG, "handleMessage Update adding status");
				Object[] objs = (Object[]) msg.obj;
				ImageView imgView = (ImageView) objs[0];
				Boolean added = (Boolean) objs[1];
				// The tag holds the URL of the last row bound to this view; a result for an
				// earlier URL is dropped.
				if (!objs[2].equals(imgView.getTag())) {
					return;
				}
				if (added) {
					imgView.setBackgroundResource(R.drawable.quickdial_mostvisited_added);
				} else {
					imgView.setBackgroundResource(R.drawable.quickdial_mostvisited_add);
				}
			} else if (msg.what == MSG_QUICKDIAL_ADD) {
				Log.i(LOGTAG, "handleMessage Add QuickDial");
				showToast(getActivity(), R.string.quick_dial_add_success);
				QuickDialDbWrapper.notifyQuickDialUpdated();
			} else if (msg.what == MSG_UPDATE_NO_NEXT_DATA) {
				Log.i(LOGTAG, "handleMessage NO_NEXT_DATA");
				onNoNextPageOrFailure();
			} else if (msg.what == MSG_LOADING_MORE) {
				Log.i(LOGTAG, "handleMessage loading more");
			} else if (msg.what == MSG_FAILURE_LOADING) {
				// The page step-back runs whatever the list holds; only the message shown depends
				// on whether anything was loaded before.
				onNoNextPageOrFailure();
				if (mAdapter.mData.size() == 0) {
					showLoadedFailureEmptyView();
				} else {
					showToast(getActivity(), R.string.quickdial_add_recommend_toast_failure_loading);
				}
				Log.i(LOGTAG, "handleMessage failure loading data");
			} else if (msg.what == MSG_FIRST_PAGE_LOADING_FROM_REMOTE) {
				showLoadingEmptyView();
			} else if (msg.what == MSG_QUICKDIAL_DELETE) {
				showToast(getActivity(), R.string.qd_deleted);
			}

		}
	};

	/**
	 * Steps the page back so the next bottom scroll asks for the same page again; for example a
	 * failed page 3 leaves mCurrentPage at 2, and the next scroll requests page 3 once more.
	 */
	private void onNoNextPageOrFailure() {
		mCurrentPage--;
		resetNotLoading();
	}

	/**
	 * Clears the loading flag only after 500 ms, so scroll events fired while the new rows are
	 * laid out do not at once start another page.
	 */
	private void resetNotLoading() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isLoadingMore = false;
			}
		}, 500);
	}

	/**
	 * Does nothing without a context, which happens when a message arrives after the fragment has
	 * left its activity.
	 */
	private void showToast(Context context, int resId) {
		if (context != null) {
			Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the view in code: a RelativeLayout holding a centred empty view and a full-size list
	 * that shows that empty view while the adapter has no items.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPrefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		RelativeLayout mLayout = new RelativeLayout(getActivity());
		int bgResId = R.drawable.list_bg;
		mLayout.setBackgroundResource(bgResId);
		// Only after a failed first load is shown does a tap here reset to page 1 and load again;
		// other taps are ignored.
		mLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLoadedFailedFlag) {
					mCurrentPage = 1;
					loadData(mCurrentPage);
				}
			}
		});

		LinearLayout mEmptyLayout = (LinearLayout) View.inflate(getActivity(),
				R.layout.quick_dialog_recommend_emptyview, null);
		mProgressBar = (ProgressBar) mEmptyLayout.findViewById(R.id.qd_recommend_loading);
		mPromptView = (TextView) mEmptyLayout.findViewById(R.id.qd_recommend_loaded_prompt);

		RelativeLayout.LayoutParams mEmptyParams = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		mEmptyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mEmptyLayout.setLayoutParams(mEmptyParams);
		// Starts hidden; the list view shows it while the adapter is empty.
		mEmptyLayout.setVisibility(View.GONE);
		mLayout.addView(mEmptyLayout);

		mListView = new MxListView(getActivity());
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.quickdial_listview_divider)));
		mListView.setDividerHeight(1);
		mAdapter = new RecommendAdapter();
		mCurrentPage = 1;
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyLayout);
		mLayout.addView(mListView, new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
		Log.i(LOGTAG, "onCreateView ...");
		return mLayout;
	}

	/**
	 * Starts the first load once the activity exists, since loadData and the handlers use
	 * getActivity().
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(LOGTAG, "onActivityCreated");
		loadData(mCurrentPage);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Redrawing the rows when the page becomes visible calls getView again, which rereads each
	 * site's add status from the quick dial database.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(mListView!=null&&isVisibleToUser){
			mListView.invalidateViews();
		}
		Log.i(LOGTAG, "setUserVisibleHint isVisibleToUser = " + isVisibleToUser);
	}

	/**
	 * With a cached file the page is shown from disk first and then refetched; without one only
	 * the network is used, and for page 1 the loading prompt is shown while it waits.
	 */
	private void loadData(final int page) {
		Log.i(LOGTAG, "reloadData page =" + page);
		final File currentDataFile = new File(dataFileBase + page + ".json");
		if (currentDataFile.exists()) {
			LocalIOWorker.getInstance().append(new Runnable() {
				@Override
				public void run() {
					Log.i(LOGTAG, "sendReloadMessage load from local");
					String data = FileUtils.readFileToString(currentDataFile);
					sendUpdateDataMessage(data);
					fetchRemoteData(page, currentDataFile);
				}
			});
		} else {
			if (page == 1) {
				mHandler.sendEmptyMessage(MSG_FIRST_PAGE_LOADING_FROM_REMOTE);
			}
			fetchRemoteData(page, currentDataFile);
		}
	}

	/**
	 * Fetches the page on a task thread and caches it. With a cache file, an empty reply is
	 * ignored because the cached copy is already shown. A body that differs from the cache is sent
	 * to the list and saved only if it parses. Without a cache file, an empty reply is reported as
	 * a load failure.
	 */
	private void fetchRemoteData(final int page, final File destFile) {
		MxTaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				String requestUrl = fillParameters(REQUEST_URL, page);
				String remoteData = HttpUtils.getBodyString(requestUrl);
				Log.i(LOGTAG, "sendReloadMessage load from web requestUrl=" + requestUrl + ";defaultFile="
						+ destFile);
				if (destFile.exists()) {
					if (!TextUtils.isEmpty(remoteData)) {
						String localData = FileUtils.readFileToString(destFile);
						String remoteMd5 = StringUtils.getMD5(remoteData.getBytes());
						String localMd5 = StringUtils.getMD5(localData.getBytes());
						Log.i(LOGTAG, "fetchRemoteData destFile exists localmd5 =" + localMd5 + ";remoteMd5="
								+ remoteMd5);
						// Comparing MD5 digests of both bodies avoids sending the same page to the
						// list a second time; if they match nothing more happens.
						if (!localMd5.equals(remoteMd5)) {
							// 缓存列表更新
							Log.i(LOGTAG, "Remote data is different from the local side. Send refresh message.");
							boolean dataValid = sendUpdateDataMessage(remoteData);
							if (dataValid) {
								FileUtils.saveFile(remoteData, destFile);
							}
						}
					}
				} else {
					if (TextUtils.isEmpty(remoteData)) {
						mHandler.sendEmptyMessage(MSG_FAILURE_LOADING);
					} else {
						Log.i(LOGTAG, "fetchRemoteData No local data use the remote side");
						boolean dataValid = sendUpdateDataMessage(remoteData);
						if (dataValid) {
							FileUtils.saveFile(remoteData, destFile);
						}
					}
				}
			}
		});
	}

	/**
	 * Posts to the UI thread because loadData may call this from any thread.
	 */
	private void showLoadingEmptyView() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
				mPromptView.setVisibility(View.VISIBLE);
				mPromptView.setText(R.string.qd_recommend_loading);
			}
		});
	}

	/**
	 * Sets the retry flag together with the failure prompt, so a tap on the layout reloads page 1.
	 */
	private void showLoadedFailureEmptyView() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isLoadedFailedFlag = true;
				mProgressBar.setVisibility(View.GONE);
				mPromptView.setText(R.string.qd_recommend_loaded_failure);
			}
		});
	}

	/**
	 * Parses a page body and posts its "content" array to the handler; it returns false on any
	 * parse error so callers do not cache the body.
	 */
	private boolean sendUpdateDataMessage(String rawString) {
		try {
			JSONObject jsObj = new JSONObject(rawString);
			JSONArray jsArray = jsObj.getJSONArray(JSON_KEY_CONTENT);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_DATA);
			// A missing "nextpage" counts as true; only an explicit false sends the no-next-page
			// message, which is posted after the data message.
			boolean hasNext = jsObj.optBoolean(JSON_KEY_NEXTPAGE, true);
			msg.obj = jsArray;
			mHandler.sendMessage(msg);
			if (!hasNext) {
				mHandler.sendEmptyMessage(MSG_UPDATE_NO_NEXT_DATA);
			}
		} catch (JSONException e) {
			// A bad page is reported as a failure only when nothing is listed yet, so a bad later
			// page leaves the current list without a prompt.
			if (mAdapter.mData.size() == 0) {
				mHandler.sendEmptyMessage(MSG_FAILURE_LOADING);
			}
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Fills every placeholder in the request template with a fixed device type of "1" and the
	 * browser's properties; for page 3 "%page%" becomes "3".
	 */
	private String fillParameters(String url, int page) {
		String deviceType = "1";
		url = url.replace("%dev%", deviceType)
				.replace("%apl%", String.valueOf(MxBrowserProperties.SDK_VER));
		url = url.replace("%country%", MxBrowserProperties.COUNTRY_CODE).replace("%lan%",
				MxBrowserProperties.LANGUAGE_CODE);
		url = url.replace("%page%", String.valueOf(page)).replace("%version_code%",
				String.valueOf(MxBrowserProperties.VERSION_CODE));
		return url;
	}

	/**
	 * Names the icon file by the MD5 of its URL, so an icon URL maps to one file and later binds
	 * find it on disk.
	 */
	private String getIconPath(String iconUrl) {
		String localName = StringUtils.getMD5(iconUrl.getBytes());
		return MxBrowserProperties.MX_QUICKDIAL_RECOMMEND_ICONS_DIR + localName;
	}

	/**
	 * Tags the view with the local path before any async work, so the handler can discard a result
	 * once the row is rebound to another icon. If the download fails, no message is sent and the
	 * view keeps its current image.
	 */
	private void asyncUpdateFavIcon(final ImageView imgView, final String iconUrl) {
		final String localPath = getIconPath(iconUrl);
		imgView.setTag(localPath);
		final File file = new File(localPath);
		if (file.exists()) {
			LocalIOWorker.getInstance().append(new Runnable() {
				@Override
				public void run() {
					Log.i(LOGTAG, "asyncUpdateFavicon using local file");
					sendUpdateFavIconMessage(localPath, imgView);
				}
			});
		} else {
			MxTaskManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					Log.i(LOGTAG, "asyncUpdateFavIcon from web " + "iconUrl=" + iconUrl + ";localPath=" + localPath);
					if (HttpUtils.downloadFile(Uri.decode(iconUrl), localPath)) {
						sendUpdateFavIconMessage(localPath, imgView);
					}
				}
			});
		}
	}

	/**
	 * Reads the added state off the UI thread and posts it for the button. A click toggles the
	 * stored flag. A plain bind resets the flag from whether the quick dial database holds the
	 * URL, so changes made elsewhere are picked up.
	 */
	private void asyncUpdateAddStatus(final ImageView imgView, final String appUrl, final boolean isFromUserClick) {
		imgView.setTag(appUrl);
		LocalIOWorker.getInstance().append(new Runnable() {
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(MSG_UPDATE_ADD_STATUS);
				String key = StringUtils.getMD5(appUrl.getBytes());
				boolean currentStatus = mPrefs.getBoolean(key, false);
				boolean toUpdateStatus = currentStatus;
				if (isFromUserClick) {
					toUpdateStatus = !currentStatus;
					mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
				} else {
					if (QuickDialDbWrapper.isExistQuickDialItem(appUrl)) {
						toUpdateStatus = true;
						mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
					} else {
						toUpdateStatus = false;
						mPrefs.edit().putBoolean(key, toUpdateStatus).commit();
					}
				}
				Object[] objs = { imgView, toUpdateStatus, appUrl };
				msg.obj = objs;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Decodes the bitmap on the worker thread; the path travels with the message so the handler
	 * can check it against the view's tag.
	 */
	private void sendUpdateFavIconMessage(String localPath, ImageView imgView) {
		Message msg = mHandler.obtainMessage(MSG_UPDATE_FAVICON);
		Bitmap bmp = BitmapFactory.decodeFile(localPath);
		Object[] objs = { imgView, bmp, localPath };
		msg.obj = objs;
		mHandler.sendMessage(msg);
	}

	/**
	 * Two items match only when their whole JSON text is identical, so an item that changed any
	 * field is added as a new row.
	 */
	private boolean itemInList(ArrayList<JSONObject> lists, JSONObject item) {
		for (JSONObject tempItem : lists) {
			if (tempItem.toString().equals(item.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adapter over the parsed feed items; its list is changed only inside the handler.
	 */
	private class RecommendAdapter extends BaseAdapter {
		ArrayList<JSONObject> mData = new ArrayList<JSONObject>();

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public JSONObject getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Reuses recycled rows through a ViewHolder stored as the row's tag. Each bind restarts
		 * the async icon and add-status lookups, whose results are matched by the tags on the
		 * image views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.quickdial_recommend_item, null);
				holder.mFavIcon = (ImageView) convertView.findViewById(R.id.quickdial_recommend_favicon);
				holder.mSiteName = (TextView) convertView.findViewById(R.id.quickdial_recommend_sitename);
				holder.mFeatureNew = (TextView) convertView.findViewById(R.id.quickdial_recommend_feature_new);
				holder.mFeatureHot = (TextView) convertView.findViewById(R.id.quickdial_recommend_feature_hot);
				holder.mDescription = (TextView) convertView.findViewById(R.id.quickdial_recommend_description);
				holder.mCategory = (TextView) convertView.findViewById(R.id.quickdial_recommend_category);
				holder.mAdd = (ImageView) convertView.findViewById(R.id.quickdial_recommend_add);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject currentData = mData.get(position);
			holder.mSiteName.setText(currentData.optString(JSON_KEY_APPNAME));
			holder.mDescription.setText(currentData.optString(JSON_KEY_DESCRIPTION));
			holder.mCategory.setText(currentData.optString(JSON_KEY_CATEGORY));
			holder.mFeatureNew.setText(R.string.app_center_title_newest);
			holder.mFeatureHot.setText(R.string.app_center_title_index);
			if (currentData.optInt(JSON_KEY_NEW) == 1) {
				// The badge visibility is set only when it differs, because a recycled row may
				// still show the state of the item it held before.
				if (holder.mFeatureNew.getVisibility() == View.GONE) {
					holder.mFeatureNew.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.mFeatureNew.getVisibility() == View.VISIBLE) {
					holder.mFeatureNew.setVisibility(View.GONE);
				}
			}
			if (currentData.optInt(JSON_KEY_RECOMMEND) == 1) {
				if (holder.mFeatureHot.getVisibility() == View.GONE) {
					holder.mFeatureHot.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.mFeatureHot.getVisibility() == View.VISIBLE) {
					holder.mFeatureHot.setVisibility(View.GONE);
				}
			}
			lastPosition = position;
			asyncUpdateFavIcon(holder.mFavIcon, currentData.optString(JSON_KEY_ICON));
			// The URL is decoded here the same way as in onItemClick, so both build the same
			// preference key and database lookup.
			asyncUpdateAddStatus(holder.mAdd, Uri.decode(currentData.optString(JSON_KEY_URL)), false);
			return convertView;
		}

		private int lastPosition = -1;

	}

	/**
	 * Caches one row's child views so a recycled row is rebound without calling findViewById
	 * again.
	 */
	private class ViewHolder {
		ImageView mFavIcon;
		TextView mSiteName;
		TextView mFeatureNew;
		TextView mFeatureHot;
		TextView mDescription;
		TextView mCategory;
		ImageView mAdd;
	}

	/**
	 * Toggles the tapped site in the quick dial database: an existing entry is deleted, otherwise
	 * it is added with the cached icon if one decodes. The add button is flipped at once from the
	 * stored flag rather than from the database result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageView imgView = (ImageView) view.findViewById(R.id.quickdial_recommend_add);
		JSONObject currentData = mAdapter.getItem(position);
		final String url = Uri.decode(currentData.optString(JSON_KEY_URL));
		final String iconUrl = currentData.optString(JSON_KEY_ICON);
		final String appName = currentData.optString(JSON_KEY_APPNAME);
		Log.d(LOGTAG, "QuickDialRecommendFragmentrecommend:pos" + position);
		LocalIOWorker.getInstance().append(new Runnable() {
			@Override
			public void run() {
				boolean exists = QuickDialDbWrapper.isExistQuickDialItem(url);
				if (exists) {
					QuickDialDbWrapper.deleteQuickDialItems(url);
					mHandler.sendEmptyMessage(MSG_QUICKDIAL_DELETE);
					QuickDialHelper.getInstance().markQuickdialModified();
				} else {
					String iconPath = getIconPath(iconUrl);
					// Decoding gives null when the icon file is missing or unreadable, and that
					// null is passed on to addWebToQuickDial.
					Bitmap icon = BitmapFactory.decodeFile(iconPath);
					long result = QuickDialDbWrapper.addWebToQuickDial(appName, url, iconUrl, icon);
					QuickDialHelper.getInstance().markQuickdialModified();
					Log.i(LOGTAG, "onItemClick result = " + result + "iconPath=" + iconPath);
					mHandler.sendEmptyMessage(MSG_QUICKDIAL_ADD);
				}
			}
		});
		asyncUpdateAddStatus(imgView, url, true);
	}

	/**
	 * First visible position at the last user-driven scroll, used to tell which way the list
	 * moved.
	 */
	private int mLastFirstVisibleItem = -1;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Log.i(LOGTAG, "onScroll firstVisibleItem =" + firstVisibleItem + ";visibleItemCount=" + visibleItemCount
				+ ";totalItemCount=" + totalItemCount + ";mLastFirstVisibleItem=" + mLastFirstVisibleItem);
		// Loads the next page only when the first visible position grew since the last call and
		// the last visible row is the last item. For example, first 5, visible 5 and total 10 give
		// 5 + 5 = 10, which is the bottom.
		if (isFromUserScroll) {
			int loadItemsCount = firstVisibleItem + visibleItemCount;
			boolean isScrollUp = mLastFirstVisibleItem < firstVisibleItem;
			boolean reachBottom = loadItemsCount == totalItemCount ? true : false;
			Log.i(LOGTAG, "onScroll isLoadingMore =" + isLoadingMore + ";isScrollUp=" + isScrollUp + ";reachBottom="
					+ reachBottom);
			if (!isLoadingMore && isScrollUp) {
				if (reachBottom) {
					isLoadingMore = true;
					mHandler.sendEmptyMessage(MSG_LOADING_MORE);
					mCurrentPage++;
					loadData(mCurrentPage);
				}
			}
			mLastFirstVisibleItem = firstVisibleItem;
		}
	}

	/**
	 * Any state change marks later scroll events as user-driven; the flag is never cleared.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isFromUserScroll = true;
		Log.i(LOGTAG, "onScrollStateChanged scrollState=" + scrollState);
	}
}
