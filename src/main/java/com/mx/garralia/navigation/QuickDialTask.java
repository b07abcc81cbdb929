/*
 * Downloads quick dial icons in the background and stores the bytes in the icon column of the
 * mxquickdial table. doTaskInBackground walks the list in order, fetching each URL with a new
 * MxHttpClient. Each successful response goes to onDrawableDownloaded, which updates the matching
 * rows by icon URL and announces the change. The QuickDialHelper listeners are told after every
 * item.
 */
package com.mx.garralia.navigation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.utils.MxHttpClient;
import com.mx.braretro.MxAsyncTaskRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class QuickDialTask extends MxAsyncTaskRequest {
    public static final int RECEIVE_IMAGE = 1;

    private ArrayList<QuickDialData> mIconUrl = new ArrayList<QuickDialData>();

    Handler mHandler = null;

    private HashMap<String, QuickDialHelper.UpdateQuickDialListener> mListenerMap;

    /**
     * The given list is kept by reference, so the caller must not change it while the task runs.
     */
    public QuickDialTask(int taskType, ArrayList<QuickDialData> iconUrl) {
        super(null, taskType);
        if (mIconUrl.size() > 0) {
            mIconUrl.clear();
        }
        mIconUrl = iconUrl;
    }

    @Override
    protected void doTaskInBackground() {
        // The size is read once before the loop; items added later are not fetched, and removing
        // items would break the index.
        int havePicNum = mIconUrl.size();
        if (havePicNum > 0) {
            for (int count = 0; count < havePicNum; ++count) {
                String url = mIconUrl.get(count).iconUrl;

                byte[] response = null;
                url = formatUrl(url);
                boolean connectSuccess = false;
                MxHttpClient httpClient = null;
                try {
                    httpClient = new MxHttpClient();
                    response = httpClient.getBody(url);
                    if (response != null) {
                        connectSuccess = true;
                    }
                } catch (Exception ex) {
                    // Any exception, including one from the client constructor, is logged and
                    // counted as a failure for this item only; the loop continues with the next
                    // URL.
                    ex.printStackTrace();
                    connectSuccess = false;
                }

                // A failed download keeps the stored icon. Listeners are notified after every item,
                // whether it succeeded or not.
                if (connectSuccess) {
                    onDrawableDownloaded(mIconUrl.get(count), response);
                }
                QuickDialHelper.getInstance().notifyListeners();
            }
        }
    }

    /**
     * Rows are matched by icon_url rather than by id, so every quick dial sharing the same icon
     * URL receives the same bytes.
     */
    protected void onDrawableDownloaded(QuickDialData quickDialData, byte[] result) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        ContentValues cv = new ContentValues();
        cv.put("icon", result);
        db.update("mxquickdial", cv, "icon_url = ?", new String[] { String.valueOf(quickDialData.iconUrl) });
        if (result != null) {
            QuickDialDbWrapper.notifyQuickDialUpdated();
        }

    }

    private String formatUrl(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        String resultUrl = url;
        resultUrl = resultUrl.replace("%3A", ":");
        resultUrl = resultUrl.replace("%2F", "/");
        return resultUrl;
    }

    /**
     * Pairs a quick dial row id with its icon URL; this task reads only iconUrl.
     */
    public static class QuickDialData {
        public long id;
        public String iconUrl;

        public QuickDialData(long rowid, String url) {
            id = rowid;
            iconUrl = url;
        }
    }
}
