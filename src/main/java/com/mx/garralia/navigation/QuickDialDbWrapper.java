/*
 * Static helpers that read and write quick-dial tiles in the "mxquickdial" table of the user
 * database from BrowserDatabase, and carousel entries in "mxquickdial_carousel", which is
 * left-joined on quickdial_id = qd_id. Inserting a top-level tile shifts the positions of later
 * top-level rows to make room. Deleting a tile either removes its row or flags it deleted, then
 * collapses a folder that has one child or none left, and announces the removed URL by local
 * broadcast. QuickDialItemData and QuickDialCarouselItem carry row values between the tables and
 * callers; a tile's carousel list puts the tile itself at position 0, ahead of its parsed
 * children. Many methods are synchronized on the class, so they run one at a time. A main-thread
 * Handler turns results of background additions into toasts and update broadcasts.
 */
package com.mx.garralia.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mx.garralia.BrowserDatabase;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.MxTableDefine;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.garralia.utils.DbUtils;
import com.mx.garralia.tasks.MxTaskDefine;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.LocalIOWorker;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.MxTaskManager;
import com.mx.beldelix.Log;
import com.mx.beldelix.StringUtils;
import com.mx.beldelix.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * quickdial db method wrapper
 */
public class QuickDialDbWrapper {

    /**
     * Values stored in the source column. SOURCE_USER_ADD is the default for a new
     * QuickDialItemData, tiles added with a Drawable icon get SOURCE_PLUGIN, and the recommend
     * queries select SOURCE_RECOMMEND_QUICK_DIAL rows.
     */
    public static final int SOURCE_DEFAULT = 0;
    public static final int SOURCE_RECOMMEND_QUICK_DIAL = 1;
    public static final int SOURCE_USER_ADD = 2;
    public static final int SOURCE_APP_CENTER_NORMAL = 3;
    public static final int SOURCE_APP_CENTER_FULLH = 4;
    public static final int SOURCE_APP_CENTER_FULLV = 5;
    public static final int SOURCE_PLUGIN = 6;
    public static final int SOURCE_APP_CENTER = 7;

    /**
     * quickdial_id for a row that has no server id. Every local insert in this class writes it.
     * getRecommendQuickDialIDListWithCarousel skips rows with this value, and
     * getRecommendQuickDialIDListOld selects only them.
     */
    public static final int QUICKDIAL_ID_DEFAULT = -1;

    public static final int QUICKDIAL_ID_SERVER_NOT_INDENTIFY = -2;

    /**
     * Values written to the screen and carousel_screen columns. Normal is the default for new
     * items and for carousel JSON that has no "screen" value.
     */
    public static final String SCREEN_MODE_NORMAL = "normal";

    public static final String SCREEN_MODE_FULLSCREEN_H = "fullh";

    public static final String SCREEN_MODE_FULLSCREEN_V = "fullv";

    public static final String ALIGN_TOP = "top";

    public static final String ALIGN_END = "end";

    /** 正常模式 */
    public static final int FLAG_NORMAL = 0;

    /** 显示“new”标记 */
    public static final int FLAG_NEW = 1;

    /** 显示“hot”标记 */
    public static final int FLAG_HOT = 2;

    /**
     * Value of the "type" extra on the update broadcast; the no-argument notifyQuickDialUpdated
     * sends "qd".
     */
    public static final String QUICKDIAL_TYPE_QUICKACESS = "qd";
    public static final String QUICKDIAL_TYPE_RSS = "rss";

    private static final String LOG_TAG = "QuickDialDbWrapper";

    /**
     * Insert result codes. A successful insert returns the new row id, which is never negative. -1
     * matches what SQLiteDatabase.insert returns on error. -2 is returned only by
     * addWebToQuickDial, when the URL is already present.
     */
    private static final long ERROR_OK = 0;

    public static final long ERROR_ADD_FAILED = -1;

    public static final long ERROR_EXISTS = -2;

    /**
     * Extra key on the deleted broadcast; its CharSequence list holds the URL of the row that
     * deleteItem handled.
     */
    public static final String EXTRA_QUICKDIAL_DELETED_URLS = "extra_quickdial_deleted_urls";

    /**
     * Mutable holder for one mxquickdial row, filled by fillQueryItems and the recommend queries
     * and passed back to the insert and update methods. rowId is the table _id, while id is the
     * server quickdial_id.
     */
    public static class QuickDialItemData {
        /**
         * Table _id; updateQuickDialPositions uses it as the key for each row it moves.
         */
        public int rowId;

        public int id = QUICKDIAL_ID_DEFAULT;

        public String title;

        public String url;

        public String iconUrl;

        public boolean deletable = true;

        /**
         * Soft-delete flag; the listing queries keep only rows with deleted == 0.
         */
        public boolean deleted = false;

        public String screen = SCREEN_MODE_NORMAL;

        public String align;

        public String language;

        int supportFrom;

        int supportSdk;

        /**
         * Order among top-level tiles, or among the children inside one folder.
         */
        public int position;

        public int sort;

        /**
         * Encoded image bytes for the icon BLOB; QuickDialCarouselItem.getDrawble decodes a copy
         * of this reference with BitmapFactory.
         */
        public byte[] icon;

        public int source = SOURCE_USER_ADD;

        public int flag = FLAG_NORMAL;

        public boolean userModified = false;

        public int titleColor;

        public int bgColor;
        
        public int version = 0;
        
        /**
         * Entries parsed from the carousel JSON, holding positions 1..n; stays null when there are
         * none.
         */
        public ArrayList<QuickDialCarouselItem> carouselsChildren;
        /**
         * Lazily built cache holding this tile plus its children, sorted by position. It is built
         * once, so later edits to the fields or to carouselsChildren do not reach it.
         */
        private ArrayList<QuickDialCarouselItem> carouselsIncludeSelf;
        /**
         * -1 means no entry has been shown yet, so the first getCurrentCarousel advances to index
         * 0, which is the tile itself.
         */
        private int currentCarouselIndex = -1;
        
        /**
         * Folder rows have is_folder set. A child stores its folder's _id as text in parent_id,
         * and top-level rows hold NULL or "-1" there.
         */
        public boolean isFolder;
        public String parentId;

        /**
         * Starts the string fields empty rather than null; the JSON constructor does not run this,
         * so title, url and iconUrl stay null there.
         */
        public QuickDialItemData() {
            title = "";
            url = "";
            iconUrl = "";
        }
        
        /**
         * Expects an object with int "id", int "ver" and array "info". Each array entry's string
         * form is parsed again by QuickDialCarouselItem with a 1-based position, so three entries
         * get positions 1, 2 and 3. A missing key throws JSONException.
         */
        public QuickDialItemData(String carouselInfo) throws JSONException {
            
            JSONObject jobj = new JSONObject(carouselInfo);
            id = jobj.getInt("id");
            version = jobj.getInt("ver");
            
            JSONArray items = jobj.getJSONArray("info");
            for (int i = 0; i < items.length(); i++) {
                if (carouselsChildren == null) {
                    carouselsChildren = new ArrayList<QuickDialCarouselItem>();
                }
                
                QuickDialCarouselItem carouseItem = new QuickDialCarouselItem(id, version, i+1, items.getString(i));
                carouselsChildren.add(carouseItem);
            }
        }
        
        @Override
        public String toString() {
            return "QuickDialItemData [id=" + id + ", title=" + title + ", url=" + url + ", iconUrl=" + iconUrl
                    + ", deletable=" + deletable + ", screen=" + screen + ", align=" + align + ", language="
                    + language + ", supportFrom=" + supportFrom + ", supportSdk=" + supportSdk + ", position="
                    + position + ", sort=" + sort + ", source=" + source + ", flag=" + flag + ", userModified="
                    + userModified + ", version=" + version + ", carousel=" + carouselsChildren + "]";
        }

        /**
         * On the first call, copies this tile's current fields into a position-0 entry, adds the
         * children and sorts by position; children at 1 and 2 give the order self, 1, 2. Later
         * calls return the same list instance, so a caller who changes it changes the cache.
         */
        public ArrayList<QuickDialCarouselItem> getAllCarousels() {
            
            if (carouselsIncludeSelf == null) {
                carouselsIncludeSelf = new ArrayList<QuickDialCarouselItem>();
                
                QuickDialCarouselItem self = QuickDialCarouselItem.getQuickDialCarouselItem(this);
                carouselsIncludeSelf.add(self);
                
                if (carouselsChildren != null) {
                    carouselsIncludeSelf.addAll(carouselsChildren);
                }
                
                Collections.sort(carouselsIncludeSelf);
            }
            
            return carouselsIncludeSelf;
        }
        
        private void ensureCarouselListGenerated() {
            getAllCarousels();
        }
        
        /**
         * Returns the entry at the stored index while that index is in range. Otherwise it
         * advances, so the first call moves from -1 to 0 and returns the tile itself.
         */
        public QuickDialCarouselItem getCurrentCarousel() {
            
            ensureCarouselListGenerated();
            QuickDialCarouselItem current = null;
            
            if (currentCarouselIndex >= 0 && currentCarouselIndex < carouselsIncludeSelf.size()) {
                current = carouselsIncludeSelf.get(currentCarouselIndex);
            } else {
                current = moveToNextCarousel();
            }
            
            return current;
        }
        
        /**
         * Steps forward and wraps to the start. With three entries, index 2 moves to 0. The list
         * always holds at least the tile itself, so the get call stays in range.
         */
        public QuickDialCarouselItem moveToNextCarousel() {
            
            ensureCarouselListGenerated();
            QuickDialCarouselItem next = null;
            
            int size = carouselsIncludeSelf.size();
            if (currentCarouselIndex + 1 < size) {
                currentCarouselIndex++;
            } else {
                currentCarouselIndex = 0;
            }
            
            next = carouselsIncludeSelf.get(currentCarouselIndex);
            
            Log.d("carousel", "qd " + this.title + " move to next carousel " + next.title);
            
            return next;
        }
        
        /**
         * True only when parsed children exist; the tile's own entry does not count.
         */
        public boolean hasCarousel() {
            if (carouselsChildren != null && carouselsChildren.size() > 0) {
                return true;
            }
            
            return false;
        }
    }

    /**
     * One carousel entry, mirroring a mxquickdial_carousel row. Entries are ordered by position,
     * so the tile's own entry (0) sorts before its children (1 and up).
     */
    public static class QuickDialCarouselItem implements Comparable<QuickDialCarouselItem> {
        public int qdID = 0;
        public String title = "";
        public String url = "";
        public String screen = SCREEN_MODE_NORMAL;
        public String iconUrl = "";
        public int source = SOURCE_DEFAULT;
        
        public byte[] icon;
        
        public int qdVersion = 0;
        public int position = 0; //start 1
        
        public QuickDialCarouselItem() {
            
        }
        
        /**
         * "title", "icon_url" and "url" are required, and getString throws JSONException if one is
         * absent. "screen" is optional, and an empty or missing value becomes normal.
         */
        public QuickDialCarouselItem(int quickdialID, int version, int pos, String jsonData) throws JSONException {
            qdID = quickdialID;
            qdVersion = version;
            position = pos;
            JSONObject jobj = new JSONObject(jsonData);
            
            title = jobj.getString("title");
            iconUrl = jobj.getString("icon_url");
            url = jobj.getString("url");
            String scr = jobj.optString("screen");
            if (TextUtils.isEmpty(scr)) {
                scr = SCREEN_MODE_NORMAL;
            }
            screen = scr;
        }

        /**
         * Builds the position-0 entry from the tile's fields. The icon array is shared by
         * reference, not copied, and qdVersion stays 0.
         */
        public static QuickDialCarouselItem getQuickDialCarouselItem(QuickDialItemData data) {
            QuickDialCarouselItem item = new QuickDialCarouselItem();
            item.qdID = data.id;
            item.position = 0; // 本身
            item.title = data.title;
            item.screen = data.screen;
            item.url = data.url;
            item.icon = data.icon;
            item.iconUrl = data.iconUrl;
            item.source = data.source;
            
            return item;
        }

        @Override
        public String toString() {
            return "QuickDialCarouselItem [qdID=" + qdID + ", title=" + title + ", url=" + url + ", screen=" + screen
                    + ", iconUrl=" + iconUrl + ", qdVersion=" + qdVersion + ", position=" + position + "]";
        }

        /**
         * Orders by ascending position. Equal positions compare as 0, and Collections.sort is
         * stable, so ties keep the order they were added in.
         */
        @Override
        public int compareTo(QuickDialCarouselItem another) {
            return position - another.position;
        }
        
        /**
         * Returns null when no bytes are held. BitmapFactory returns null for data it cannot
         * decode, which still yields a drawable but with no bitmap.
         */
        public Drawable getDrawble() {
            Drawable d = null;
            if (icon != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                d = new BitmapDrawable(bm);
            }
            return d;
        }
    }


    /**
     * 获取所有quick dial
     * 
     * @return Cursor
     */
    public synchronized static Cursor getQuickDial(String lang) {

        // Returns rows that are not deleted and whose language is NULL or equals lang, ordered by
        // position; the caller must close the cursor. String.valueOf turns a null lang into the
        // text "null", so a null lang in practice matches only language-less rows.
        String where = "deleted == 0 AND (language IS NULL OR language == ?)";

        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where,
                new String[] { String.valueOf(lang) }, null, null, "position ASC");

        Log.i(LOG_TAG, "getQuickDial threadinfo=" + Thread.currentThread());
        return c;
    }


    /**
     * Same filter as getQuickDial, plus parent_id NULL or "-1", so folder children are left out
     * and only the top level is listed.
     */
    public synchronized static Cursor getQuickDialNoParent(String lang) {
    	 String where = "deleted == 0 AND (language IS NULL OR language == ?)";
         where += " and ( " + "parent_id" + " IS NULL or " + "parent_id" + " = \"-1\" )";
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where,
                new String[] { String.valueOf(lang) }, null, null, "position ASC");

        Log.i(LOG_TAG, "getQuickDial threadinfo=" + Thread.currentThread());
        return c;
    }
  

    /**
     * Public entry point taking an int server id, converted to text for the quickdial_id column.
     */
    public static long insertQuickDialItem(int quickdialID, String title, String url, String iconUrl,
            byte[] b, int source, int position, boolean deletable, boolean deleted,
            String screen, String language, int flag, boolean forceInsert, boolean isFolder, String parentId) {
        return insertQuickDialItem(String.valueOf(quickdialID), title, url, iconUrl, b, source, position, deletable, deleted, screen, language, flag, forceInsert, isFolder, parentId);
    }

    /**
     * Checks for duplicates first, then shifts positions and inserts inside one transaction, so
     * both commit together or neither does. Returns the new row id, or -1 when the URL already
     * exists (without force) or the insert fails.
     */
    private synchronized static long insertQuickDialItem(String quickdialID, String title, String url, String iconUrl,
            byte[] b, int source, int position, boolean deletable, boolean deleted,
            String screen, String language, int flag, boolean forceInsert, boolean isFolder, String parentId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();

        long rowID = ERROR_ADD_FAILED;
        // Scans non-deleted rows of the system language. On a URL match without forceInsert it
        // returns -1 at once. With forceInsert, the new row is stored with deleted set and the
        // scan continues.
        Cursor cursor = queryQuickDialItemsUrls();
        while (cursor != null && cursor.moveToNext()) {
            String mUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            if (mUrl.equals(url)) {
                if (forceInsert) {
                    deleted = true;
                    continue;
                } else {
                    cursor.close();
                    return rowID;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // endTransaction without setTransactionSuccessful rolls back, so an IllegalStateException
        // leaves the table unchanged and reports -1.
        try {
            db.beginTransaction();

            //根据层次决定插入是否影响其他
            //最上层往前推位置
            if (!(parentId != null && parentId.length() != 0 && Integer.valueOf(parentId).intValue() > 0)) {
                // Runs only for top-level inserts, that is parentId null, empty, or not above
                // zero, such as "-1". For example, top-level positions 0, 1 and 2 with an insert
                // at 1 become 0, 2 and 3, and the new row takes 1. Children placed into a folder
                // shift nothing.
                String sql = "UPDATE mxquickdial SET position=(position+1) WHERE position>="
                        + position + " AND ( " + "parent_id" + " IS NULL or " + "parent_id" + " = \"-1\" )";
                db.execSQL(sql);
            }

            // title, url and icon_url are trimmed and passed through Utils.sqliteEscape before
            // they are stored.
            ContentValues cv = new ContentValues();
            cv.put("quickdial_id", quickdialID);
            cv.put("title", Utils.sqliteEscape(title != null ? title.trim() : null));
            cv.put("url", Utils.sqliteEscape(url != null ? url.trim() : null));
            cv.put("icon_url", Utils.sqliteEscape(iconUrl != null ? iconUrl.trim() : null));
            cv.put("icon", b);
            cv.put("source", source);
            cv.put("position", position);
            cv.put("deletable", deletable);
            cv.put("deleted", deleted);
            cv.put("screen", screen);
            cv.put("language", language);
            cv.put("flag", flag);
            cv.put("is_folder", isFolder);
            cv.put("parent_id", parentId);
            // Returns the new rowid, or -1 if SQLite rejects the row.
            rowID = db.insert("mxquickdial", null, cv);

            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            rowID = ERROR_ADD_FAILED;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return rowID;
    }


    /**
     * Non-forced insert: a URL already present among non-deleted system-language rows yields -1.
     */
    public static long insertQuickDialItem(QuickDialItemData item) {
        return insertQuickDialItem(item, false);
    }

    /**
     * Copies the item's fields into the full insert. rowId, userModified, version and carousel
     * data are not written.
     */
    public static long insertQuickDialItem(QuickDialItemData item, boolean force) {
        return insertQuickDialItem(item.id, item.title, item.url, item.iconUrl, item.icon, item.source, item.position,
                item.deletable, item.deleted, item.screen, item.language, item.flag, force,
                item.isFolder, item.parentId);
    }

    /**
     * Message code for a finished background addition. sHandler is created only on the main
     * thread, so it stays null while the class has only been touched from other threads.
     */
    private static final int MSG_ADD_QUICKDIAL = 0;
    private static Handler sHandler;

    static {
        // Tries to create the handler when the class loads; this succeeds only if loading happens
        // on the main thread.
        initHandler();
    }

    /**
     * A Handler built with no arguments binds to the calling thread's Looper, hence the
     * main-thread check. An existing handler is kept.
     */
    private static void initHandler() {
        if (sHandler == null && AppUtils.isInMainThread()) {
            sHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // arg1 holds the insert result. -2 shows the "already exists" toast. Any value
                    // other than -1 shows success, broadcasts the update and refreshes icons. -1
                    // shows nothing, and a null context skips all of these.
                    if (msg.what == MSG_ADD_QUICKDIAL) {
                        int result = msg.arg1;
                        Context context = (Context) msg.obj;
                        if (context != null) {
                            if (ERROR_EXISTS == result) {
                                Toast.makeText(context, context.getText(R.string.quick_dial_url_had_exist),
                                        Toast.LENGTH_SHORT).show();
                            } else if (ERROR_ADD_FAILED != result) {
                                Toast.makeText(context, context.getText(R.string.quick_dial_add_success),
                                        Toast.LENGTH_SHORT).show();
                                QuickDialDbWrapper.notifyQuickDialUpdated();
                                QuickDialHelper.getInstance().updateIconAsync();
                            }
                        }
                    }
                    super.handleMessage(msg);
                }

            };

        }
    }

    /**
     * Does nothing unless called on the main thread. It queues addQuickDial at the front of the
     * LocalIOWorker queue, then posts the result to the front of the main handler's queue. The
     * long result is narrowed to int for arg1, and the context is held in the message until it is
     * handled.
     */
    public synchronized static void addQuickDialAndNotifyChange(final Context context, final String title,
            final String url) {
        if (AppUtils.isInMainThread()) {
            initHandler();
            LocalIOWorker.getInstance().appendAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    Message msg = sHandler.obtainMessage();
                    msg.what = MSG_ADD_QUICKDIAL;
                    msg.arg1 = (int) addQuickDial(title, url);
                    msg.obj = context;
                    sHandler.sendMessageAtFrontOfQueue(msg);
                }
            });
        }
    }

    /**
     * 增加快速拨号
     * 
     * @param title
     * @param url
     * @return RowID
     */
    public static long addQuickDial(String title, String url) {
        // Adds a user tile with no icon URL and no bitmap.
        return addWebToQuickDial(title, url, null, null);
    }

    /**
     * 添加网页快速拨号
     * 
     * @param title
     * @param url
     * @param bmp
     * @return
     */
    public static long addWebToQuickDial(String title, String url, String iconUrl, Bitmap bmp) {
        // Returns -2 when a non-deleted row of any language has this URL. Otherwise it appends
        // after the largest position in the table: with max 5 the new row gets 6, so the shift
        // inside insert finds no row to move. An empty table reads as max 0, giving position 1.
        long result = ERROR_ADD_FAILED;
        if (isExistQuickDialItem(url)) {
            result = ERROR_EXISTS;
        } else {
            byte[] b = null;
            if (bmp != null) {
                b = AppUtils.bitmap2byte(bmp);
            }
            int i = getMaxPosition() + 1;
            result = insertQuickDialItem(QUICKDIAL_ID_DEFAULT, title, url, iconUrl, b, SOURCE_USER_ADD, i, true, false,
                    SCREEN_MODE_NORMAL, null, FLAG_NORMAL, false, false, null);
        }
        return result;
    }

    /**
     * Broadcasts the update and refreshes icons after adding, even when the add failed.
     */
    public synchronized static long addQuickDialAndNotifyChange(String title, String url, Drawable icon) {
        long result = addQuickDial(title, url, icon);
        notifyQuickDialUpdated();
        QuickDialHelper.getInstance().updateIconAsync();
        return result;
    }

    /**
     * Appends a plugin tile after the largest position. The icon must be a BitmapDrawable; any
     * exception, including a failed cast, is logged and gives -1.
     */
    public synchronized static long addQuickDial(String title, String url, Drawable icon) {
        long result = ERROR_ADD_FAILED;
        try {
            int pos = getMaxPosition();
            byte[] b = null;
            if (icon != null) {
                b = AppUtils.bitmap2byte(((BitmapDrawable) icon).getBitmap());
            }
            result = insertQuickDialItem(QUICKDIAL_ID_DEFAULT, title, url, null, b, SOURCE_PLUGIN, pos + 1, true, false,
                     SCREEN_MODE_NORMAL, null, 0, false, false, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    

    public static void notifyQuickDialUpdated() {
        notifyQuickDialUpdated(QUICKDIAL_TYPE_QUICKACESS, null);
    }
        
    /**
     * Sends "com.mx.garralia.user.quickdial.updated" through BroadcastDispatcher with the type
     * extra; any params are merged into the intent's extras.
     */
    public static void notifyQuickDialUpdated(String type, Bundle params) {
        
        Log.e(LOG_TAG, "quickdialdbwrapper notify quickdial updated");
        Intent i = new Intent("com.mx.garralia.user.quickdial.updated");
        i.putExtra("type", type);
        if (params != null) {
            i.putExtras(params);
        }
        BroadcastDispatcher.getInstance().sendBroadcast(i);
    }

    /**
     * Sends "com.mx.garralia.user.quickdial.deleted" carrying the removed URLs under
     * EXTRA_QUICKDIAL_DELETED_URLS.
     */
    private static void notifyQuickDialItemDeleted(ArrayList<CharSequence> deletedUrls) {
        Intent intent = new Intent("com.mx.garralia.user.quickdial.deleted");
        intent.putCharSequenceArrayListExtra(EXTRA_QUICKDIAL_DELETED_URLS, deletedUrls);
        BroadcastDispatcher.getInstance().sendBroadcast(intent);
    }

    /**
     * MAX over every row, including deleted rows and folder children. On an empty table MAX is
     * NULL, which reads as 0.
     */
    public static int getMaxPosition() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        int position = 0;
        Cursor cursor = db.query("mxquickdial", new String[] { "Max(position)" }, null, null, null,
                null, null);
        if (cursor.moveToFirst()) {
            position = cursor.getInt(cursor.getColumnIndex("Max(position)"));
        }
        cursor.close();
        cursor = null;
        return position;
    }

    /**
     * Counts every row, including deleted ones.
     */
    public static int getCount() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        int count = 0;
        Cursor cursor = db.query("mxquickdial", new String[] { "Count(_id)" }, null, null, null, null,
                null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("Count(_id)"));
        }
        cursor.close();
        cursor = null;
        return count;
    }

    /**
     * Null or empty URL returns false without a query. Otherwise it matches the exact URL among
     * non-deleted rows of any language or folder. A query exception is logged and returns false.
     */
    public static boolean isExistQuickDialItem(String url) {
        if (null == url || "".equals(url)) {
            return false;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        boolean flag = false;
        try {
            String where = "url" + " =? AND " + "deleted" + " == 0";
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where,
                    new String[] { url }, null, null, null);
            if (c.getCount() > 0) {
                flag = true;
            }else{
                flag = false;
            }
            Log.i("isexit", "url: " + url + " count: " + c.getCount());
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return flag;
    }

    /**
     * Looks up the row by _id and hands the cursor to deleteItem. clean true removes the row,
     * false only flags it deleted. Returns the affected row count, which is 0 when no row has that
     * id.
     */
    public synchronized static int deleteQuickDialItem(long rowId, boolean clean) {
        int rows = 0;
        try {
            SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION,
                    "_id" + "=" + rowId, null, null, null, null);

            rows = deleteItem(c, clean);

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * @param cursor
     * @param realDelete
     *            是否真正删除记录
     * @return rows
     */
    private static int deleteItem(Cursor cursor, boolean realDelete) {
        int rows = 0;
        if (cursor != null && cursor.moveToNext()) {
            SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            String url = cursor.getString(cursor.getColumnIndex("url"));
            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            // getInt reads NULL parent_id as 0 and "-1" as -1, so only a real folder id above zero
            // triggers updateFolder.
            int parentId = cursor
                    .getInt(cursor.getColumnIndex("parent_id"));
            if (realDelete) {
                rows = db.delete("mxquickdial", "_id" + " = " + rowId, null);
            } else {
                ContentValues values = new ContentValues();
                values.put("deleted", true);
                // The typed null variable selects the String overload of ContentValues.put and
                // stores SQL NULL, detaching a soft-deleted row from its folder; a bare null
                // literal would be ambiguous to the compiler.
                String parent  = null;
                values.put("parent_id", parent);
                rows = db.update("mxquickdial", values, "_id" + " = " + rowId, null);
            }

            // Closed before updateFolder runs its own queries.
            cursor.close();
            if (parentId > 0) {
                updateFolder(parentId);
            }
            ArrayList<CharSequence> deletedUrls = new ArrayList<CharSequence>();
            deletedUrls.add(url);
            notifyQuickDialItemDeleted(deletedUrls);
        } else if (cursor != null) {
            cursor.close();
        }

        return rows;
    }

    /**
     * 替换folder逻辑：如果folder中的item少于两个，那么删除folder，将item移致folder位置
     */
    public synchronized static void updateFolder(long parentId) {
        if (parentId <= 0) {
            return;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor childCursor = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION,
                "parent_id" + "=" + parentId, null, null, null, null);
        if (childCursor != null) {
            int count = childCursor.getCount();
            if (count == 1) {
                childCursor.moveToFirst();
                
                int childId = childCursor.getInt(childCursor.getColumnIndex("_id"));
                
                Cursor folderCursor = db.query("mxquickdial",
                        MxTableDefine.QUICK_DIAL_PROJECTION, "_id" + "=" + parentId, null,
                        null, null, null);
                if (folderCursor != null) {
                    // Assumes the folder row exists and reads its position from the first row.
                    folderCursor.moveToFirst();
                    int position = folderCursor.getInt(folderCursor.getColumnIndex("position"));
                    
                    ContentValues values = new ContentValues();
                    values.put("position", position);
                    values.putNull("parent_id");
                    db.update("mxquickdial", values, "_id" + " = "
                            + childId, null);
                    
                    db.delete("mxquickdial", "_id" + " = " + parentId, null);
                    folderCursor.close();
                }
            } else if (count == 0) {
                db.delete("mxquickdial", "_id" + " = " + parentId, null);
            }
        }
        childCursor.close();
    }

    /**
     * Hard-deletes only the first row whose URL matches exactly, and returns 0 when none matches.
     */
    public synchronized static int deleteQuickDialItems(String url) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, "url"
                + "=?", new String[] { url }, null, null, null);

        return deleteItem(c, true);
    }

    /**
     * Writes to the legacy "quickdial" table through the given handle, with one update per map
     * entry keyed by _id and no transaction.
     */
    public synchronized static void updateQuickDialOld(SQLiteDatabase db, HashMap<Integer, ContentValues> map) {
        Set<Integer> set = map.keySet();
        ContentValues value;
        for (int key : set) {
            value = map.get(key);
            Log.i(LOG_TAG, "id: " + key + " position: " + value.getAsInteger("position"));
            db.update("quickdial", value, "_id" + " = " + key, null);
        }
    }

    /**
     * Applies the caller's values to one row by _id and returns the affected row count.
     */
    public synchronized static int updateQuickDial(ContentValues value, long rowId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        return db.update("mxquickdial", value, "_id" + " = " + rowId, null);
    }

    /**
     * Overwrites the listed columns of one row; position is written only when updatePos is true.
     * language, flag and icon are left untouched. title and url pass through sqliteEscape, while
     * icon_url is stored as given. A disk I/O error is logged and not rethrown.
     */
    public synchronized static void updateQuickDial(QuickDialItemData item, long rowID, boolean updatePos) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        ContentValues cv = new ContentValues();
        cv.put("quickdial_id", item.id);
        cv.put("title", Utils.sqliteEscape(item.title));
        cv.put("url", Utils.sqliteEscape(item.url));
        cv.put("icon_url", item.iconUrl);
        cv.put("source", item.source);
        cv.put("deletable", item.deletable);
        cv.put("deleted", item.deleted);
        cv.put("screen", item.screen);
        cv.put("parent_id", item.parentId);
        cv.put("is_folder", item.isFolder);
        
        if (updatePos) {
            cv.put("position", item.position);
        }

        try{
            db.update("mxquickdial", cv, "_id" + " = " + rowID, null);
        } catch (SQLiteDiskIOException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes each item's position by rowId inside one transaction, so an exception part-way rolls
     * back every earlier update in the batch.
     */
    public synchronized static void updateQuickDialPositions(ArrayList<QuickDialItemData> datas) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.beginTransaction();
        try {
            for (QuickDialItemData data : datas) {
                ContentValues values = new ContentValues();
                values.put("position", data.position);
                db.update("mxquickdial", values, "_id" + "=" + data.rowId,
                        null);
                Log.d(LOG_TAG, "QuickDialDbWrapper updateQuickDialPositions drop info.rowId:" + data.rowId + " pos:"
                        + data.position + " title:" + data.title);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Returns true whenever no exception occurred, even if no row has that rowId.
     */
    public synchronized static boolean updateQuickDialItemPosition(int rowId, int pos){
        boolean result = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put("position", pos);
            db.update("mxquickdial", values, "_id" + "=" + rowId,
                    null);

            db.setTransactionSuccessful();
            result = true;
            Log.d(LOG_TAG, "QuickDialDbWrapper updateQuickDialPositions drop info.rowId:" + rowId + " pos:"
                    + pos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
        }
        return result;
        
    }
    
    /**
     * Adds addPos to every top-level row at or after beginPos. For example, beginPos 3 with addPos
     * 2 moves 3 to 5 and 4 to 6, and a negative addPos closes a gap. Folder children keep their
     * positions.
     */
    public synchronized static boolean updateQuickDialItemPos(int beginPos, int addPos) {
        boolean result = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.beginTransaction();

        try {

            String sql = "UPDATE " + "mxquickdial"
                    + " SET position=(position+ " + addPos + " ) "
                    + "WHERE " + "position" + ">=" + beginPos;
            sql += " AND ("
                    + "parent_id" + " IS NULL or "
                    + "parent_id" + " = \"" + "-1" + "\" )";
            db.execSQL(sql);

            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
        }
        return result;
    }

    /**
     * Replaces the icon BLOB of one row; returns true when no exception occurred, whether or not a
     * row matched.
     */
    public synchronized static boolean updateQuickDialItemIcon(int rowId, byte[] icons) {
        boolean result = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.beginTransaction();

        try {

            ContentValues values = new ContentValues();
            values.put("icon", icons);
            db.update("mxquickdial", values, "_id" + "=" + rowId,
                    null);

            db.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
        }
        return result;
    }

    /**
     * Counts rows with this source across all languages, deleted rows included. Errors are logged
     * and give 0.
     */
    public synchronized static int queryDuickDialItemCount(int source) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        int count = 0;
        Cursor c = null;
        String where = "source" + " = " + source;
        try {
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where, null, null, null,
                    null);
            if (c != null) {
                count = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    public synchronized static void cleanQuickDailData(Context context) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();

        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION,
                "source=?", new String[]{Integer.toString(SOURCE_PLUGIN)}, null, null, "position ASC");
        try {
            int col_url = c.getColumnIndexOrThrow("url");
            c.getColumnIndexOrThrow("_id");

            while (c.moveToNext()) {
                c.getString(col_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
    }

    /**
     * Acts only if some row's URL equals the package name. Every such row then gets the package
     * name as title, the icon bytes (NULL when icon is null) and SOURCE_PLUGIN. The icon must be a
     * BitmapDrawable. Returns true when a match was found.
     */
    public synchronized static boolean updateMxExtension(String packageName, Drawable icon) {
        boolean result = false;
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();

        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, "url"
                + "=?", new String[] { packageName }, null, null, null);

        if (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("title", Utils.sqliteEscape(packageName));
            byte[] b = null;
            if (icon != null) {
                b = AppUtils.bitmap2byte(((BitmapDrawable) icon).getBitmap());
            }
            cv.put("icon", b);
            cv.put("source", SOURCE_PLUGIN);

            db.update("mxquickdial", cv, "url" + " = ?",
                    new String[] { packageName });
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Renumbers the legacy table in _id order: ids 3, 7 and 9 get positions 0, 1 and 2. The new
     * positions are collected first and written by updateQuickDialOld after the cursor is closed.
     */
    public synchronized static void resetQuickDial(SQLiteDatabase db) {
        Log.i(LOG_TAG, "resetQuickDialPositon is working");
        Cursor cursor;
        HashMap<Integer, ContentValues> map = new HashMap<Integer, ContentValues>();
        int position = 0;
        int idIndex = 0;
        int id = 0;
        cursor = db.query("quickdial", MxTableDefine.QUICK_DIAL_PROJECTION_OLD, null, null, null,
                null, "_id" + " ASC");
        if (cursor.getCount() != 0) {
            idIndex = cursor.getColumnIndexOrThrow("_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getInt(idIndex);
                ContentValues value = new ContentValues();
                value.put("position", position);
                map.put(id, value);
                position++;
                cursor.moveToNext();
            }
        }

        cursor.close();
        QuickDialDbWrapper.updateQuickDialOld(db, map);
    }

    /**
     * Queues a background task that copies each legacy row into mxquickdial through the normal
     * insert. Each insert shifts existing top-level rows at or after the copied position, and icon
     * bytes are not carried over. The db handle is captured and used later, when the task runs.
     */
    public synchronized static void migrateOldQuickdial(final SQLiteDatabase db) {

        MxTaskManager.getInstance().executeTask(new MxAsyncTaskRequest(MxTaskDefine.QUICKDIAL_MIGRATE) {
            @Override
            protected void doTaskInBackground() {
                Cursor cursor;

                cursor = db.query("quickdial", MxTableDefine.QUICK_DIAL_PROJECTION_OLD, null, null,
                        null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String url = cursor.getString(cursor.getColumnIndex("url"));
                        int source = cursor.getInt(cursor.getColumnIndex("source"));
                        String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                        int position = cursor.getInt(cursor.getColumnIndex("position"));
                        byte[] b = null;

                        // Recommended icons keep only the last path segment of their old URL,
                        // appended to a fixed base address.
                        if (source == SOURCE_RECOMMEND_QUICK_DIAL) {
                            String[] s = iconUrl.split("\\/");
                            iconUrl = "http://static.example/webapp/quickdail/" + s[s.length - 1];
                        }

                        QuickDialDbWrapper.insertQuickDialItem(QUICKDIAL_ID_DEFAULT, title, url, iconUrl, b, source,
                                position, true, false, SCREEN_MODE_NORMAL, null, FLAG_NORMAL, false, false, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        });
    }

    /**
     * Both values are bound as arguments, so the icon URL text is never spliced into the SQL.
     */
    public static synchronized void updateQuickDialIconUrl(long id, String iconUrl) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.execSQL("update mxquickdial set icon_url=? where _id=?", new Object[] { iconUrl, id });
    }

    /**
     * Acts only on the first non-deleted row with this URL whose icon BLOB is NULL, and only when
     * that row's icon_url is also empty. It then stores the new URL and starts an icon refresh.
     */
    public static void updateTouchIconUrlByWebUrl(String webUrl, String iconUrl) {
        Log.i(LOG_TAG, "updateTouchIconUrlByWebUrl ThreadInfo=" + Thread.currentThread());
        Cursor c = queryEmptyIconItemByUrl(webUrl);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            String currentIconUrl = c.getString(c.getColumnIndex("icon_url"));
            if (TextUtils.isEmpty(currentIconUrl)) {
                long id = c.getLong(c.getColumnIndex("_id"));
                updateQuickDialIconUrl(id, iconUrl);
                QuickDialHelper.getInstance().updateIconAsync();
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Non-deleted rows whose language equals the system language; rows with NULL language never
     * satisfy "=". The caller must close the cursor, which is null if the query threw.
     */
    public synchronized static Cursor queryQuickDialItemsUrls() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        String lang = MxBrowserProperties.getSysLanguage();

        Cursor c = null;
        try {
            c = db.rawQuery("select * from mxquickdial where deleted=0 AND language = ?",
                    new String[] { String.valueOf(lang) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Every row with a NULL icon, deleted rows included; the caller must close the cursor.
     */
    public synchronized static Cursor queryQuickDialEmptyIconItems() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        String where = "icon" + " is null ";
        try {
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where, null, null,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Null or empty URL returns null. Otherwise returns non-deleted rows with this URL and no
     * icon, which the caller must close.
     */
    public synchronized static Cursor queryEmptyIconItemByUrl(String url) {
        if (null == url || "".equals(url)) {
            return null;
        }
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        String whereNotDel = "deleted" + " == 0";
        String whereIconIsNull = "icon" + " is null";
        try {
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, "url"
                    + " =? AND " + whereNotDel + " AND " + whereIconIsNull, new String[] { url }, null, null, null);

            Log.i("isexit", "url: " + url + " count: " + c.getCount());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Returns the _id of the first row with this server id and language, or -1 when none matches
     * or the query fails.
     */
    public synchronized static long queryQuickDialItemRecordID(int quickDialId, String lang) {
        long recordId = -1;
        try {
            SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            String where = "quickdial_id" + "=" + quickDialId + " AND " + "language" + " = ?";
            Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where,
                    new String[] { String.valueOf(lang) }, null, null, null);

            if (c.moveToNext()) {
                recordId = c.getInt(c.getColumnIndex("_id"));
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordId;
    }

    /**
     * lang is not used; the lookup is by _id alone. Returns the first mapped row, or null when
     * there is none or an error occurred.
     */
    public synchronized static QuickDialItemData queryQuickDialItemByRowId(int rowId, String lang) {
        List<QuickDialItemData> datas = null;
        try {

            SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
            String where = "_id=" + rowId;
            Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where, null,
                    null, null, null);
            datas = fillQueryItems(c);
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (datas == null || datas.size() == 0) {
            return null;
        }
        return datas.get(0);
    }

    /**
     * 返回所有recommond quickdial: id-data. key=id, value=data
     * @return
     */
    public synchronized static HashMap<Integer, QuickDialItemData> getRecommendQuickDialIDList(String lang) {
        // With a null lang, where stays null and every row of every source is read. Only the first
        // row per quickdial_id is kept. The item's language is set to the lang argument, not read
        // from the row.
        HashMap<Integer, QuickDialItemData> map = new HashMap<Integer, QuickDialItemData>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        String where = null;
        String[] whereArgs = null;
        if (lang != null) {
            where = "source" + " = "
                    + QuickDialDbWrapper.SOURCE_RECOMMEND_QUICK_DIAL + " AND "
                    + "language" + " = ?";
            whereArgs = new String[] { lang };
        }
        try {
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where, whereArgs,
                    null, null, null);
            while (c.moveToNext()) {
                int quickdialId = c.getInt(c.getColumnIndex("quickdial_id"));
                if (!map.containsKey(quickdialId)) {//防止多国语言，以后map只保存第一语言版本的quickdial
                    int rowId = c.getInt(c.getColumnIndex("_id"));
                    QuickDialItemData item = new QuickDialItemData();
                    String url = c.getString(c.getColumnIndex("url"));
                    String iconURL = c.getString(c.getColumnIndex("icon_url"));
                    String title = c.getString(c
                            .getColumnIndex("title"));
                    boolean userModified = c.getInt(c.getColumnIndex("user_modified"))>0;
                    boolean deleted = c.getInt(c.getColumnIndex("deleted")) > 0;
                    int pos = c.getInt(c.getColumnIndex("position"));
                    boolean isFolder = c.getInt(c.getColumnIndex("is_folder"))!=0 ;
                    String parentId = c.getString(c.getColumnIndex("parent_id"));
                    item.rowId = rowId;
                    item.id = quickdialId;
                    item.url = url;
                    item.title = title;
                    item.iconUrl = iconURL;
                    item.userModified = userModified;
                    item.deleted = deleted;
                    item.position = pos;
                    item.language = lang;
                    item.isFolder = isFolder;
                    item.parentId = parentId;
                    map.put(quickdialId, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    /**
     * 返回所有recommond quickdial: host-data. key=host, value=data
     * Only the rows left from the old resource format, which carry no server id.
     * @return
     */
    public synchronized static HashMap<String, QuickDialItemData> getRecommendQuickDialIDListOld() {
        // Rows are keyed by URL host. Rows whose URL has no host are skipped, and the first row
        // per host wins. The language comes from each row.
        HashMap<String, QuickDialItemData> map = new HashMap<String, QuickDialItemData>();
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        String where = "source" + " = "
                + QuickDialDbWrapper.SOURCE_RECOMMEND_QUICK_DIAL + " AND "
                + "language" + " IS NOT NULL AND quickdial_id = ?";
        try {
            c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, where,
                    new String[] { String.valueOf(QUICKDIAL_ID_DEFAULT) }, null, null, null);
            while (c.moveToNext()) {
                String url = c.getString(c.getColumnIndex("url"));
                String host = Uri.parse(url).getHost();
                if (TextUtils.isEmpty(host)) {
                    continue;
                }
                
                if (!map.containsKey(host)) {//防止多国语言，以后map只保存第一语言版本的quickdial
                    QuickDialItemData item = new QuickDialItemData();
                    int rowId = c.getInt(c.getColumnIndex("_id"));
                    String title = c.getString(c
                            .getColumnIndex("title"));
                    String iconURL = c.getString(c.getColumnIndex("icon_url"));
                    boolean userModified = c.getInt(c.getColumnIndex("user_modified"))>0;
                    boolean userDeleted = c.getInt(c.getColumnIndex("deleted")) != 0;
                    boolean isFolder = c.getInt(c.getColumnIndex("is_folder"))>0;
                    int pos = c.getInt(c.getColumnIndex("position"));
                    String parentId = c.getString(c.getColumnIndex("parent_id"));
                    String lang = c.getString(c.getColumnIndex("language"));
                    item.rowId = rowId;
                    item.title = title;
                    item.url = url;
                    item.iconUrl = iconURL;
                    item.userModified = userModified;
                    item.deleted = userDeleted;
                    item.parentId = parentId;
                    item.position = pos;
                    item.isFolder = isFolder;
                    item.language = lang;
                    map.put(host, item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }
    
    /**
     * The join yields one row per carousel entry, ordered by position then carousel_pos. Only the
     * first row per server id is kept, and rows without a server id are skipped. A NULL version
     * reads as 0, and a null lang becomes the text "null".
     */
    public static HashMap<Integer, QuickDialItemData> getRecommendQuickDialIDListWithCarousel(String lang) {
        HashMap<Integer, QuickDialItemData> map = new HashMap<Integer, QuickDialItemData>();
        
        Cursor c = null;
        try {
            String where = "source" + " = "
                    + QuickDialDbWrapper.SOURCE_RECOMMEND_QUICK_DIAL + " AND "
                    + "language" + " = ?";
            
            c = genQuickDialJoinCarouselCursor(where, new String[] { String.valueOf(lang) });
            
            while (c.moveToNext()) {
                int quickdialId = c.getInt(c.getColumnIndex("quickdial_id"));
                if (quickdialId == QuickDialDbWrapper.QUICKDIAL_ID_DEFAULT
                        || map.containsKey(quickdialId)) {//防止多国语言，以后map只保存第一语言版本的quickdial
                    continue;
                }
                
                QuickDialItemData item = new QuickDialItemData();
                String url = c.getString(c.getColumnIndex("url"));
                String iconURL = c.getString(c.getColumnIndex("icon_url"));
                boolean userModified = c.getInt(c.getColumnIndex("user_modified")) > 0;
                
                int version = c.getInt(c.getColumnIndex("version"));

                item.id = quickdialId;
                item.url = url;
                item.iconUrl = iconURL;
                item.userModified = userModified;
                item.version = version;
                map.put(quickdialId, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    private static Cursor genQuickDialJoinCarouselCursor(String where) {
        return genQuickDialJoinCarouselCursor(where, null);
    }

    /**
     * Uses a left join, so tiles with no carousel rows still appear once, with NULL carousel
     * columns.
     */
    private static Cursor genQuickDialJoinCarouselCursor(String where, String[] whereArgs) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();

        StringBuilder builder = new StringBuilder();

        SQLiteQueryBuilder.appendColumns(builder, MxTableDefine.QUICK_DIAL_JOIN_CAROUSEL_PROJECTION);
        String tables = "mxquickdial" + " " + "left join " + "mxquickdial_carousel"
                + " " + "on (" + "mxquickdial" + "." + "quickdial_id" + "="
                + "mxquickdial_carousel" + "." + "qd_id" + ")";
        String order = "position" + " asc," + "carousel_pos" + " asc";

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tables);

        Cursor c = qb.query(db, MxTableDefine.QUICK_DIAL_JOIN_CAROUSEL_PROJECTION, where, whereArgs, null, null, order);
        return c;
    }
    
    /**
     * Every carousel row; the caller must close the cursor.
     */
    public static Cursor getQuickDialCarouselData() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial_carousel", MxTableDefine.QUICK_DIAL_CAROUSEL_PROJECTION,
                null, null, null, null, null);
        return c;
    }

    /**
     * Inserts every entry in one transaction with no duplicate check. An IllegalStateException
     * rolls back the whole batch.
     */
    public static void insertQuickDialCarouselItems(List<QuickDialCarouselItem> datas) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        try {
            db.beginTransaction();
            
            for (QuickDialCarouselItem data : datas) {
                ContentValues cv = new ContentValues();
                cv.put("qd_id", data.qdID);
                cv.put("carouse_title", Utils.sqliteEscape(data.title != null ? data.title.trim() : null));
                
                cv.put("version", data.qdVersion);
                cv.put("carousel_pos", data.position);
                cv.put("carousel_screen", data.screen);
                cv.put("carouse_url", Utils.sqliteEscape(data.url != null ? data.url.trim() : null));
                cv.put("carousel_icon_url", Utils.sqliteEscape(data.iconUrl != null ? data.iconUrl.trim() : null));
                cv.put("carousel_icon", data.icon);
                
                db.insert("mxquickdial_carousel", null, cv);
            }

            db.setTransactionSuccessful();
            
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Trims and escapes the URL the same way insertQuickDialCarouselItems stored it, so the match
     * can find those rows. It sets the bytes on every carousel row with that icon URL.
     */
    public static void updateQuickDialCarouselItem(String iconUrl, byte[] icon) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        ContentValues cv = new ContentValues();
        cv.put("carousel_icon", icon);
        
        iconUrl = Utils.sqliteEscape(iconUrl != null ? iconUrl.trim() : null);
        String where = "carousel_icon_url" + "=?";
        
        db.update("mxquickdial_carousel", cv, where, new String[] { String.valueOf(iconUrl) });
    }

    /**
     * Removes every carousel entry belonging to one server id.
     */
    public static void deleteQuickDialCarouselRecords(int quickdialID) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.delete("mxquickdial_carousel", "qd_id" + "= ?",
                new String[]{quickdialID + ""});
    }

    /**
     * Empties the carousel table; mxquickdial rows are not touched.
     */
    public static void clearQuickDialCarouselTable() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        db.delete("mxquickdial_carousel", null, null);
    }

    /**
     * Carousel rows with a NULL icon; the caller must close the cursor, which is null if the query
     * threw.
     */
    public synchronized static Cursor queryQuickDialCarouselEmptyIconItems() {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = null;
        String where = "carousel_icon" + " is null";
        try {
            c = db.query("mxquickdial_carousel", MxTableDefine.QUICK_DIAL_CAROUSEL_PROJECTION, where,
                    null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }
    
    /**
     * @param context
     * @param url
     */
    public static void uncheckQuickDialRecommend(Context context, String url) {
        final SharedPreferences prefs = context.getSharedPreferences("qd_rcmd", 0);
        LocalIOWorker.getInstance().append(new Runnable() {
            
            @Override
            public void run() {
                prefs.edit().putBoolean(StringUtils.getMD5(url.getBytes()), false).commit();
            }
        });
    }
    
    /**
     * With a null parentId, creates a folder tile (empty title, no URL, is_folder true) at the
     * given position, shifting later top-level rows, and numbers the moved items from 0. With an
     * existing folder, new items start after its current child count: a folder with 2 children
     * gets qdIds a and b at positions 2 and 3. Returns the folder id as text.
     */
    public static final String insertFolderItem(String parentId, byte[] bytes, int position, String ... qdIds) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        return DbUtils.exec(db, "", new DbUtils.DmlFunction<String>() {
            @Override
            public String doExec(SQLiteDatabase db) {
                int endIdx = 0;
                String id;

                if (parentId == null) {
                    id = String.valueOf(insertQuickDialItem(String.valueOf(QUICKDIAL_ID_DEFAULT), "", null, null, bytes,
                            SOURCE_USER_ADD, position, true, false, SCREEN_MODE_NORMAL, null, FLAG_NORMAL, false, true, null));
                } else {
                    id = parentId;
                    String sql = DbUtils.preParseSql("SELECT count(*) FROM #{mxquickdial} WHERE #{parent_id}=?",
                            "mxquickdial", "parent_id");
                    Cursor cursor = db.rawQuery(sql, new String[]{parentId});
                    cursor.moveToFirst();
                    endIdx = cursor.getInt(0);
                    cursor.close();
                }

                String sql = DbUtils.preParseSql(
                        "UPDATE #{mxquickdial} SET #{positon}=?, #{parent_id}=? where #{_id} = ?",
                        "mxquickdial", "position", "parent_id", "_id");
                SQLiteStatement sqLiteStatement = db.compileStatement(sql);
                // One compiled statement is reused, and all three arguments are rebound before
                // each execute.
                for (int i = 0; i < qdIds.length; i++) {
                    sqLiteStatement.bindString(1, String.valueOf(endIdx + i));
                    sqLiteStatement.bindString(2, id);
                    sqLiteStatement.bindString(3, qdIds[i]);
                    sqLiteStatement.execute();
                }
                return id;
            }
        });
    }
    
    /**
     * Only rewrites parent_id; it neither shifts positions nor collapses the old folder.
     */
    public static final int updateItemParent(int rowId, String parentId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        return db.update("mxquickdial", values, "_id" + " = " + rowId, null);
    }
    
    /**
     * Sets the folder row's title and returns true only when a row changed.
     */
    public final static boolean changeFolderName(final String folderId, final String newFolderName) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        return DbUtils.exec(db, false, new DbUtils.DmlFunction<Boolean>() {
            @Override
            public Boolean doExec(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("title", newFolderName);
                int affectCount = db.update("mxquickdial", values, "_id" + " = ? ", new String[] { folderId });
                if (affectCount > 0) {
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * All rows in the folder, deleted ones included, ordered by position and mapped to items.
     */
    public static final List<QuickDialItemData> queryFolderItems(String folderId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, "parent_id" + " = ? ", new String[]{folderId}, null, null, "position" + " ASC ");
        return fillQueryItems(c);
    }
    
    /**
     * Non-deleted rows in the folder, ordered by position; the caller must close the cursor.
     */
    public static final Cursor queryFolderItemData(String folderId) {
        SQLiteDatabase db = BrowserDatabase.getInstance().getUserDb();
        Cursor c = db.query("mxquickdial", MxTableDefine.QUICK_DIAL_PROJECTION, "parent_id" + " = ?  and deleted == 0 "
                , new String[]{folderId}, null, null, "position" + " ASC ");
        return c;
    }
    
    /**
     * Maps every row of the cursor into a QuickDialItemData, starting from the first row, so an
     * empty cursor gives an empty list. titleColor, bgColor and version are not read.
     */
    private static final List<QuickDialItemData> fillQueryItems(Cursor pCursor) {
        final List<QuickDialItemData> list = new ArrayList<QuickDialItemData>();
        return DbUtils.query(pCursor, list, new DbUtils.DqlFunction<List<QuickDialItemData>>() {
            @Override
            public List<QuickDialItemData> doQuery(Cursor c) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    QuickDialItemData info;
                    info = new QuickDialItemData();
                    info.rowId = DbUtils.getInt(c, "_id");
                    info.deletable = DbUtils.getBoolean(c, "deletable");
                    info.deleted = DbUtils.getBoolean(c, "deleted");
                    info.position = DbUtils.getInt(c, "position");
                    info.screen = DbUtils.getString(c, "screen");
                    info.source = DbUtils.getInt(c, "source");
                    info.url = DbUtils.getString(c, "url");
                    info.title = DbUtils.getString(c, "title");
                    info.id = DbUtils.getInt(c, "quickdial_id");
                    info.parentId = DbUtils.getString(c, "parent_id");
                    info.isFolder = DbUtils.getBoolean(c, "is_folder");
                    info.icon = DbUtils.getBlob(c, "icon");
                    info.iconUrl = DbUtils.getString(c, "icon_url");
                    info.userModified = DbUtils.getBoolean(c, "user_modified");
                    info.language = DbUtils.getString(c, "language");
                    info.flag = DbUtils.getInt(c, "flag");
                    list.add(info);
                    c.moveToNext();
                }
                return list;
            }
        });
    }
}
