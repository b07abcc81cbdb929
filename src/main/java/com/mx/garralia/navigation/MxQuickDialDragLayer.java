/*
 * Runs the quick-dial grid: a drag-and-drop layer that loads top-level quick-dial rows from the
 * database and lays them out as icon views in a scrollable cell grid, with an add button always
 * placed last. It also opens a folder overlay for rows that group other rows. Rows flow from
 * cursor queries into QuickDialItemData lists and then into MxQuickItemView children. Their icons
 * come from an LRU bitmap cache, built from stored icon bytes or from a fallback color chosen per
 * row. Drags, deletions and folder changes write positions and parent links back to the database,
 * then trigger a rebuild through the handler or when the drag ends. init must run after inflation
 * and before the lifecycle calls onActive, onResume and onDeActive, which reset edit state, close
 * folders and refresh or evict cached data.
 */
package com.mx.garralia.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.garralia.tasks.MxTaskDefine;
import com.mx.braretro.BroadcastDispatcher;
import com.mx.braretro.LocalIOWorker;
import com.mx.beldelix.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as drag controller, long-click handler, delete listener and broadcast receiver for both
 * the main grid and the folder overlay; mWorkspace, mDragging, mUpdateDataAfterDrop and
 * mIgnoredDropTarget are inherited state shared with the drag machinery.
 */
public class MxQuickDialDragLayer extends DragLayerLayout implements MxQuickItemView.DeleteDragItemViewListener, BroadcastDispatcher.BroadcastListener,
    QuickDialHelper.UpdateQuickDialListener {
    
    /**
     * 输出日志常量
     */
    private final String TAG = "MxQuickDialDragLayer ";
    
    /**
     * 延迟更新数据的时间
     */
    private final long UPDATE_DATA_DELAY_LONG      = 1000;
    /**
     * Delays in milliseconds passed to updateData: the short one for startup, returning from the
     * add page and post-drop scrolling, the long one for handler-driven reloads and for the reload
     * scheduled when deactivation ends a drag.
     */
    private final long UPDATE_DATA_DELAY_SHORT     = 100;

    /**
     * Values for the what field of messages sent to mHandler; the handled codes lead to a delayed
     * reload, a quick-dial setup, a folder icon redraw or a focus request.
     */
    public static final int UPDATE_DATA                     = 100;
    public static final int UPDATE_UI                       = 101;
    public static final int UPDATE_FOLDER_UI				= 1002;
    public static final int UPDATE_RES_DOWNLOAD_COMPLETE    = 102;
    public static final int SETUP_UI                        = 103;
    public static final int REQUEST_FOCUS                   = 104;
    public static final int MSG_DATA_LOADED                 = 105;
    public static final int MSG_START_CAROUSEL              = 106;
    
    private LayoutInflater                          mInflater                   = null;
    private MxQuickDialDragFolder                   mDragFolderLayout           = null;
    private DragCellScrollView                      mWorkSpaceScrollView        = null;

    //文件夹VIEW
    private View                                    mFolderView                 = null;
    
    //所有快速拨号数据
    private List<QuickDialDbWrapper.QuickDialItemData> mDataList = null;

    /**
     * Rounded icon bitmaps keyed by String.valueOf(rowId); created once in onInitInstance and
     * emptied on deactivation and on some broadcasts, after which icons are rebuilt from the
     * database on demand.
     */
    private LruCache<String, Bitmap>                mMemoryCache                = null;;
    
    //当前主页或者地址栏是否Active
    private boolean                                 mIsActive                   = false;

    //是否是第一次Active
    private boolean 								mInitActive 				= true;

    //记录最开始的位置
    private int                                     mScrollY                    = 0;

    /**
     * Fallback backgrounds for rows without an icon: a row takes colorsArray[rowId % 8], so rowId
     * 13 gets index 5 and keeps the same color across reloads.
     */
    private int[] 									colorsArray 				= {Color.parseColor("#7dd379"), Color.parseColor("#45b0e3"), Color.parseColor("#343434"),
            Color.parseColor("#ff4500"), Color.parseColor("#e51e1e"), Color.parseColor("#00a78d"),
            Color.parseColor("#0062dc"), Color.parseColor("#ff9000")};

    //记录刚进来时几个图标
    private int                                     mLastQdCount                = 0;

    //记录跳转到添加页面
    private boolean                                 mIsGotoAddPage              = false;

    //锁住UI时多增加一行
    private boolean                                 lockUI                      = true;
    
    /**
     * True from onDragStart until onDragEnd, deactivation or handleCommand.
     */
    private boolean 								isQuickDialDraging			= false;

    /**
     * Host activity from init; onClick uses it to launch the add page and to open URLs, so clicks
     * need init to have run first.
     */
    private Activity                                mActivity;
    
    /**
     * Passes defStyle 0 so that all attribute reading happens in the three-argument constructor.
     */
    public MxQuickDialDragLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads grid geometry from the DragCellLayout styleable, using the shown defaults when an
     * attribute is absent, and writes it into the DragFolderSettings singleton, which
     * fixCellWidth, the folder overlay and icon sizing read later; the TypedArray is recycled only
     * after the last read.
     */
    public MxQuickDialDragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray qdArray = context.obtainStyledAttributes(attrs, R.styleable.DragCellLayout, defStyle, 0);
        int layerSmallColumns = qdArray.getInt(R.styleable.DragCellLayout_layer_small_columns, 4);
        int cellHeight = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_cellHeight, 0);
        int cellWidth = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_cellWidth, 8);
        int layerPaddingLeftLandscape = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_layer_padding_left_landscape, 200);
        int layerPaddingLeftPortrait = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_layer_padding_left_portrait, 300);
        int layerPaddingTopPortrait = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_layer_padding_top_portrait, 20);
        int layerPaddingTopLandscape = qdArray.getDimensionPixelSize(R.styleable.DragCellLayout_layer_padding_top_landscape, 20);

        DragFolderSettings sets = DragFolderSettings.getInstance();
        sets.setCellHeight(cellHeight);
        sets.setCellWidth(cellWidth);
        sets.setmDragLayerPaddingLeftPixLandscape(layerPaddingLeftLandscape);
        sets.setmDragLayerPaddingLeftPixPortrait(layerPaddingLeftPortrait);
        sets.setmDragLayerPaddingTopPixLandscape(layerPaddingTopLandscape);
        sets.setmDragLayerPaddingTopPixPortrait(layerPaddingTopPortrait);

        sets.setSmallColumns(layerSmallColumns);
        qdArray.recycle();
    }

    /**
     * Order matters: onInitInstance must bind mWorkspace and create mMemoryCache before anything
     * renders, since showData returns early while mWorkspace is null and bitmap lookups use the
     * cache. mInitActive stays true only until the first onDeActive, so a later init skips the
     * startup reload.
     */
    public void init(Activity activity){

        mActivity = activity;
        
        registerBroadcastListener();
        
        onInitInstance();

        //更新数据
        if(mInitActive) {
            updateData(true,UPDATE_DATA_DELAY_SHORT);
        }
        
        // Registers this view as the update listener; when data is ready, updateQuickDial posts
        // MSG_DATA_LOADED, which reloads after the long delay.
        QuickDialHelper.getInstance().setupQuickdialData(getContext(), this.getClass().getName(), this);

        changeSkin(getContext(), null);
    }

    private void onInitInstance() {
        
        fixCellWidth();

        // The cache budget is one eighth of the VM heap limit, measured in bytes by sizeOf; a 256
        // MB limit gives 32 MB, and a 120x120 ARGB_8888 icon (480 row bytes x 120 rows) costs
        // 57,600 bytes of it.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int mCacheSize = maxMemory / 8;
        // An existing cache is kept, so calling this again keeps cached icons.
        if(mMemoryCache == null) {
            mMemoryCache = new LruCache<String, Bitmap>(mCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }

            };
        }
        
        mInflater = LayoutInflater.from(getContext());

        //初始化Workspace与DragLayer
        mWorkspace = (DragWorkspace) findViewById(R.id.qd_workspace);
        // The workspace reports drops, long clicks and drag-outs back to this layer, so these
        // links must exist before any icon can be dragged.
        mWorkspace.setDragLayer(this);
        mWorkspace.setDragger(this);
        mWorkspace.setOnLongClickListener(this);
        mWorkspace.setOnDragOutFolderListener(this);

        //初始化文件夹
        mDragFolderLayout = null;
        // The overlay is inflated without attaching, then added explicitly and hidden with GONE
        // until clickFolder opens it; getIsFolderLayoutDisplay reads exactly this visibility.
        mDragFolderLayout = (MxQuickDialDragFolder) mInflater.inflate(com.mx.garralia.R.layout.qd_dial_folder, this, false);
        addView(mDragFolderLayout);
        mDragFolderLayout.setOnClickListener(this);
        mDragFolderLayout.setVisibility(View.GONE);
        mDragFolderLayout.setDragLayer(this);
        mDragFolderLayout.initInstance();

        mWorkSpaceScrollView = (DragCellScrollView) findViewById(R.id.qd_drag_scrollview);

        //为工作区格子设置Launcher与Workspace
        DragCellLayout workspaceCell = (DragCellLayout) findViewById(R.id.qd_workspace_cell);
        workspaceCell.setLauncher(this);
        workspaceCell.setWorkspcce(mWorkspace);

        // mDragLisener toggles lockUI around each drag and decides at drag end whether to rebuild
        // the grid or only resize it.
        setDragListener(mDragLisener);
        
        // Runs after fixCellWidth, so the corner radius and orientation flag are set on the same
        // settings instance as the corrected cell size.
        initDragFolderSettings();
    }

    /**
     * 修正单个格子的宽度
     */
    public void fixCellWidth() {
        // Fits the column count to the shorter screen side, so the result does not depend on
        // orientation. Example: width 1080, padding 300 and cellWidth 200 give (1080-600)/200 = 2
        // columns; with smallColumns 4 that is too few, so with a portrait padding of 20 cellWidth
        // becomes (1080-20*5)/4 = 245, and the cell height grows by the same amount.
        DragFolderSettings sets = DragFolderSettings.getInstance();
        int width = 0;
        Point screen = getScreenRealResolution(getContext());
        width = (screen.x < screen.y) ? screen.x : screen.y;
   
        Log.d(TAG , "getScreenRealResolution:" +screen.toString());
        int layerPadding = sets.getmDragLayerPaddingLeftPix();
        int cellWidth = sets.getCellWidth();
        int columns = (width - (layerPadding * 2)) / cellWidth;
        int smallColumns = sets.getSmallColumns();
        if (columns < smallColumns) {
            layerPadding = sets.getmDragLayerPaddingLeftPixPortrait();
            int cellHeight = sets.getCellHeight();
            // The title strip keeps its height: the new cell height is the new width plus the old
            // height minus the old width.
            int titleHeight = cellHeight - cellWidth;
            //重新适配宽度
            cellWidth = (width - (layerPadding * (smallColumns + 1))) / smallColumns;

            cellHeight = cellWidth + titleHeight;
            columns = smallColumns;

            sets.setCellHeight(cellHeight);
            sets.setCellWidth(cellWidth);
        }
        // The column count is stored whether or not it was corrected; showData,
        // UpdateScrollChildHeight and addToLastPostion read it back.
        sets.setmWorkSpaceColumns(columns);

        Log.d(TAG , "workspace:" + "width:" + getWidth() + " height:" + getHeight() + " colums:" + columns);
    }


    /**
     * 初始化文件夹大小参数
     */
    public void initDragFolderSettings() {
        DragFolderSettings sets = DragFolderSettings.getInstance();
        // Ten-inch tablets get their own corner radius. An orientation that is neither landscape
        // nor portrait leaves the previous portrait flag unchanged.
        if(MxBrowserProperties.getInstance().isTablet10()) {
            sets.setBitmapRoundPix(getResources().getDimensionPixelSize(R.dimen.qd_item_icon_round_tablet));
        } else {
            sets.setBitmapRoundPix(getResources().getDimensionPixelSize(R.dimen.qd_item_icon_round));
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "landscapte");
            sets.setPortrait(false);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "portrait");
            sets.setPortrait(true);
        }
    }
    
    @Override
    protected void updateData(boolean bDelay, long delay) {
        // Does nothing while a drag is in progress, so a reload requested mid-drag is dropped
        // rather than queued. With bDelay, the rebuild runs on the UI thread after delay ms; each
        // call posts its own runnable, so several calls rebuild several times.
        if(!mDragging) {
            if (!bDelay) {
                showData();
            } else {
                //延迟一段时间之后再更新UI
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showData();
                    }
                }, delay);
            }
        }
        Log.d(TAG, "MxQuickDialDragLayer updateData");
    }
    
    private void showData() {
        // Cleared by any entry in mDataList that is not a folder; while it stays true, the grid is
        // forced out of edit mode.
        boolean bAllFolder = true;

        Log.d(TAG, "MxQuickDialDragLayer  drop showData");

        //根本就还没初始化完成，导致mWorkSpace也没初始化完成
        if(mWorkspace == null)
            return;

        // The old list is emptied in place before the reference is replaced, so any other holder
        // of that list sees it empty.
        if (mDataList != null) {
            mDataList.clear();
        }

        mDataList = getQuickData();
        if (mDataList == null) {
            mDataList = new ArrayList<QuickDialDbWrapper.QuickDialItemData>();
        }

        changOrientation();

        //再插入添加图标的信息(插入到最后一个)
        QuickDialDbWrapper.QuickDialItemData addItem = new QuickDialDbWrapper.QuickDialItemData();
        // The add button is a synthetic entry appended last and never stored in the database;
        // later code recognises it by its title matching bp_add_item.
        addItem.title = getResources().getString(R.string.bp_add_item);
        addItem.deleted = false;
        addItem.url = "add";
        mDataList.add(addItem);

        // Taken before the grid is re-laid out, so it can be restored and clamped below.
        int nScrollY = mWorkSpaceScrollView.getScrollY();

        int count = mDataList.size();

        DragFolderSettings sets = DragFolderSettings.getInstance();
        int row = DragFolderSettings.getInstance().getScreenRow(count, false);

        DragCellLayout workSpaceCellLayout = mWorkspace.getCurrentCellLayout();
        int workSpaceHeight = 2;
        if(lockUI &&
              !mDragging ) {
            workSpaceHeight = workSpaceCellLayout.getCellHeight() * ((row < 2) ?2 : (row+2)) + workSpaceCellLayout.getVertiaclPadding(row);
        } else {
            workSpaceHeight = workSpaceCellLayout.getCellHeight() * ((row < 2) ?2 : (row+1)) + workSpaceCellLayout.getVertiaclPadding(row);
        }

        // The row counts before and after initChildLocation are compared later to decide whether
        // to scroll to the bottom after the add page.
        int lastRows = workSpaceCellLayout.getRows();
        workSpaceCellLayout.initChildLocation(sets.getmWorkSpaceColumns(), row);
        int newRows = workSpaceCellLayout.getRows();
        Log.d(TAG, "MxQuickDialDragLayer  drop mDataList size:" + mDataList.size()+" row:"+row+" column:"+sets.getmWorkSpaceColumns());
        MxQuickItemView iconView;
        DragCellLayout.LayoutParams lp;
        // Existing children are reused by index, and a view is inflated only when the grid has
        // fewer children than entries, so a reload rebinds views in place instead of recreating
        // them.
        for (int j = 0; j < mDataList.size(); j++) {
            QuickDialDbWrapper.QuickDialItemData info = mDataList.get(j);
            int[] cell = workSpaceCellLayout.getCellParamsFromIndex(j);
            iconView = (MxQuickItemView) workSpaceCellLayout.getChildAt(j);
            if(iconView == null) {
                iconView = (MxQuickItemView) createIconView(R.layout.qd_dial_item, workSpaceCellLayout, info, mWorkspace);
                mWorkspace.addChild(iconView, cell[0], cell[1], 1, 1, false);
            } else {
                // Every field of a reused view is reset, because that view may previously have
                // shown a different entry, a folder or the add button.
                iconView.setText(info.title);
                iconView.setTag(info);
                
                if(info.title.equals(getResources().getString(R.string.bp_add_item))) {
                    iconView.setDraging(false);
                    iconView.setDeleted(false);
                    iconView.setIsAdd(true);
                    iconView.setIcon(R.drawable.qd_item_add_icon);
                } else {
                    Bitmap bmp = getBitmapFromMemCache(String.valueOf(info.rowId));
                    iconView.setIcon(bmp);

                    iconView.setDraging(true);
                    iconView.setDeleted(info.deletable);
                    iconView.setIsAdd(false);
                }

                // Folder handling runs after the add/normal branch, so a folder always ends with
                // setDeleted(false) regardless of its deletable flag.
                if (info.isFolder) {
                    iconView.setFolder(true);
                    iconView.setDeleted(false);
                    iconView.startCreateFolderIcon();
                } else {
                    iconView.setFolder(false);
                }

                // New layout params move a reused view to the cell for its current index.
                lp = (DragCellLayout.LayoutParams) iconView.getLayoutParams();
                cell = workSpaceCellLayout.getCellParamsFromIndex(j);
                lp.cellX = cell[0];
                lp.cellY = cell[1];
                iconView.setLayoutParams(lp);
            }

            iconView.setOnClickListener(this);
            iconView.hideDragOnBg(false);

            // The add button is registered as the view that must not accept drops, before any drag
            // can start on this grid.
            if (info.title.equals(getResources().getString(R.string.bp_add_item))) {
                //提前将它添加到不接受Drop列表中
                mIgnoredDropTarget = iconView;
            }

            if (!info.isFolder) {
                bAllFolder = false;
            }
        }

        int i;
        //移除不需要的视图
        for (i = workSpaceCellLayout.getChildCount() - 1; i >= mDataList.size(); i--) {
            workSpaceCellLayout.removeViewAt(i);
        }

        if(bAllFolder) {
            mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
        } else {
            mWorkspace.setUpdateState(mWorkspace.getUpdateState());
        }


        if (mDataList != null) {
            // After returning from the add page, the saved offset is applied relative to the
            // current one; if the row count changed, the view scrolls to the bottom after the
            // short delay.
            if(mIsGotoAddPage) {
                //回到原来的位置 rows如果改变，则滚动到最底部
                mWorkSpaceScrollView.scrollBy(0, mScrollY);
                if(lastRows != newRows) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mWorkSpaceScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, UPDATE_DATA_DELAY_SHORT);
                }
            } else {
                //修正滚动条的位置
                int childHeight = mWorkSpaceScrollView.getChildHeight();
                int scrollHeight = mWorkSpaceScrollView.getHeight();
                if((nScrollY + scrollHeight) > childHeight) {
                    if(childHeight <= scrollHeight) {
                        nScrollY = 0;
                    } else {
                        nScrollY = childHeight - scrollHeight;
                    }
                }
                mWorkSpaceScrollView.scrollTo(mWorkSpaceScrollView.getScrollX(), nScrollY);
            }
        }

        System.gc();
    }

    /**
     *修正scrollVIew的高度
     */
    public void UpdateScrollChildHeight() {

        //mWorkspace尚未初始化
        if(mWorkspace == null)
            return;

        changOrientation();

        // Counts top-level rows plus one for the add button; if the query throws, count stays 1,
        // so only the add button's row is sized.
        int count = 1;
        Cursor c = null;
        try {
            c = QuickDialDbWrapper.getQuickDialNoParent(MxBrowserProperties.getInstance().getLanguageCode());
            //+1是算上最后添加按钮
            count = c.getCount() + 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }

        DragFolderSettings sets = DragFolderSettings.getInstance();
        int row = DragFolderSettings.getInstance().getScreenRow(count, false);

        DragCellLayout workSpaceCellLayout = mWorkspace.getCurrentCellLayout();
        int workSpaceHeight = 2;
        // Example: if getScreenRow returns 3, the content is 5 cell heights while lockUI holds and
        // no drag runs, otherwise 4, plus vertical padding; fewer than 2 rows always get 2 cell
        // heights.
        if (lockUI &&
                !mDragging) {
            workSpaceHeight = workSpaceCellLayout.getCellHeight() * ((row < 2) ? 2 : (row + 2)) + workSpaceCellLayout.getVertiaclPadding(row);
        } else {
            workSpaceHeight = workSpaceCellLayout.getCellHeight() * ((row < 2) ? 2 : (row + 1)) + workSpaceCellLayout.getVertiaclPadding(row);
        }

        setScrollViewChildHeight(mWorkSpaceScrollView, workSpaceHeight);

        // Cell coordinates are rebuilt after resizing, so indexes map to cells of the new row
        // count without recreating any views.
        workSpaceCellLayout.initChildLocation(sets.getmWorkSpaceColumns(), row);

    }
    
    public View createIconView(int layoutResId, ViewGroup parent, QuickDialDbWrapper.QuickDialItemData info, DragWorkspace workspace) {

        // Inflates without attaching; the caller places the view with mWorkspace.addChild at its
        // cell. This layer is wired in as launcher, drag layer and delete/drag-out listener, so
        // icon events come back here.
        MxQuickItemView view = (MxQuickItemView) mInflater.inflate(layoutResId, parent, false);
        view.setLauncher(this);
        view.setMxDragLayer(this);
        view.setdeleteRefreshBackgroundListener(this);
        view.setOnDragOutFolderListener(this);
        view.setText(info.title);
        view.setTag(info);
        view.setWorkspace(workspace);
        view.setDeleted(info.deletable);

        // A folder uses its stored icon bytes directly when present and never gets
        // setDeleted(true).
        if (info.isFolder) {
            view.setFolder(true);
            view.setDeleted(false);
            view.startCreateFolderIcon();
            
            if(info.icon != null) {
                view.setIcon(info.icon);
            }
        } 
   

        // Only the add button gets the fixed add icon; every other entry takes the cached or
        // freshly built bitmap for its rowId, which is null for a folder without icon bytes.
        if(info.title.equals(getResources().getString(R.string.bp_add_item))) {
            view.setDraging(false);
            view.setDeleted(false);
            view.setIsAdd(true);
            view.setIcon(R.drawable.qd_item_add_icon);
        } else {
            Bitmap bmp = getBitmapFromMemCache(String.valueOf(info.rowId));
            view.setIcon(bmp);
        }

        view.setOnLongClickListener(this);
        return view;
    }
    
    public List<QuickDialDbWrapper.QuickDialItemData> getQuickData() {
        // Reads top-level rows for the current language. Each row's position is renumbered 0, 1,
        // 2, ... in cursor order and the whole list is written back, so stored positions stay
        // contiguous; stored positions 0, 2, 5 become 0, 1, 2.
        List<QuickDialDbWrapper.QuickDialItemData> list = new ArrayList<QuickDialDbWrapper.QuickDialItemData>();
        Cursor c = null;
        //只获取不在文件夹之内的信息
        int pos = 0;
        try {
            c = QuickDialDbWrapper.getQuickDialNoParent(MxBrowserProperties.getInstance().getLanguageCode());
            c.moveToFirst();
            while(!c.isAfterLast()) {
                QuickDialDbWrapper.QuickDialItemData info = new QuickDialDbWrapper.QuickDialItemData();
                info.rowId = c.getInt(c.getColumnIndex("_id"));
                info.deletable = c.getInt(c.getColumnIndex("deletable")) > 0 ? true :false;
                info.deleted = c.getInt(c.getColumnIndex("deleted")) > 0 ? true : false;
                info.screen = c.getString(c.getColumnIndex("screen"));
                info.source = c.getInt(c.getColumnIndex("source"));
                info.url = c.getString(c.getColumnIndex("url"));
                info.title = c.getString(c.getColumnIndex("title"));
                info.id = c.getInt(c.getColumnIndex("quickdial_id"));
                info.parentId = c.getString(c.getColumnIndex("parent_id"));
                info.isFolder = c.getInt(c.getColumnIndex("is_folder")) > 0 ? true : false;
                info.icon = c.getBlob(c.getColumnIndex("icon"));
                info.iconUrl = c.getString(c.getColumnIndex("icon_url"));
                info.userModified = c.getInt(c.getColumnIndex("user_modified")) > 0 ? true : false;
                info.language = c.getString(c.getColumnIndex("language"));
                info.flag = c.getInt(c.getColumnIndex("flag"));

                // Same color rule as colorsArray: rowId modulo the array length.
                int index = info.rowId % colorsArray.length;
                info.bgColor = colorsArray[index];
                info.position = c.getInt(c.getColumnIndex("position"));
                info.position = pos++;

                list.add(info);
                // Builds and caches the icon while the row's icon bytes are still at hand;
                // crtateRoundBitmap then clears info.icon.
                getBitmapFromMemCache(info);
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( c != null && !c.isClosed() ) {
                c.close();
            }
        }
        
        QuickDialDbWrapper.updateQuickDialPositions((ArrayList<QuickDialDbWrapper.QuickDialItemData>) list);

        return list;
    }

    public List<QuickDialDbWrapper.QuickDialItemData>  getFolderItemData(String folderId) {
        // Uses the same column mapping as getQuickData, but for the children of one folder,
        // selected by the folder's rowId as a string. Callers branch on the size: 0 deletes the
        // folder, 1 dissolves it and more redraws it.
        List<QuickDialDbWrapper.QuickDialItemData> list = new ArrayList<QuickDialDbWrapper.QuickDialItemData>();
        Cursor c = null;
        int pos = 0;
        try {
            c = QuickDialDbWrapper.queryFolderItemData(folderId);
            c.moveToFirst();
            while(!c.isAfterLast()) {
                QuickDialDbWrapper.QuickDialItemData info = new QuickDialDbWrapper.QuickDialItemData();

                info.rowId = c.getInt(c.getColumnIndex("_id"));
                info.deletable = c.getInt(c.getColumnIndex("deletable")) > 0 ? true :false;
                info.deleted = c.getInt(c.getColumnIndex("deleted")) > 0 ? true : false;
                info.screen = c.getString(c.getColumnIndex("screen"));
                info.source = c.getInt(c.getColumnIndex("source"));
                info.url = c.getString(c.getColumnIndex("url"));
                info.title = c.getString(c.getColumnIndex("title"));
                info.id = c.getInt(c.getColumnIndex("quickdial_id"));
                info.parentId = c.getString(c.getColumnIndex("parent_id"));
                info.isFolder = c.getInt(c.getColumnIndex("is_folder")) > 0 ? true : false;
                info.icon = c.getBlob(c.getColumnIndex("icon"));
                info.iconUrl = c.getString(c.getColumnIndex("icon_url"));
                info.userModified = c.getInt(c.getColumnIndex("user_modified")) > 0 ? true : false;
                info.language = c.getString(c.getColumnIndex("language"));
                info.flag = c.getInt(c.getColumnIndex("flag"));


                int index = info.rowId % colorsArray.length;
                info.bgColor = colorsArray[index];
                info.position = pos++;

                list.add(info);
                getBitmapFromMemCache(info);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( c != null && !c.isClosed() ) {
                c.close();
            }
        }

        //修正排序顺序
        QuickDialDbWrapper.updateQuickDialPositions((ArrayList<QuickDialDbWrapper.QuickDialItemData>) list);

        return list;
    }
    
    /**
     * Access the Scroller with cell
     * 
     * @return
     */
    public DragCellScrollView getWorkspaceScrollView() {
        return mWorkSpaceScrollView;
    }

    /**
     * 现将dragV添加到倒数第二个位置,然后将加号图标重布局到最后
     * @param dragV
     */
    @Override
    public void addToLastPostion(View dragV) {

        if(dragV == null || mWorkspace == null)
            return;

        // addAfterCount is the child count once dragV joins. Example: 4 items plus the add button
        // make 5 children, so addAfterCount is 6. The add button at index 4 is pulled out, dragV
        // goes to index 4 with stored position 4, and the add button moves to index 5.
        DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();

        //先检查一下是否需要增加一行
        //加上添加按钮，所以要+1
        int addAfterCount = cellLayout.getChildCount() + 1;
        Log.d(TAG, " drop addToLastPostion:"+addAfterCount);
        // When the grid has fewer cells than needed, the global row count, the scroll content
        // height and the cell coordinates are grown before any view is placed. The view then
        // scrolls to the bottom after the short delay; this height uses row+1 regardless of
        // lockUI.
        if(addAfterCount > cellLayout.getCellManagerCount()){
            //大于当前所能显示的Cell个数,修改ScrollView的高度,并且修改Cell的大小与行列
            int row = DragFolderSettings.getInstance().getScreenRow(addAfterCount, false);
            //先修改行数全局值
            DragFolderSettings.getInstance().setmWorkSpaceRows(row);

            int workSpaceHeight = cellLayout.getCellHeight() * ((row < 2) ?2 : (row+1)) + cellLayout.getVertiaclPadding(row);
            setScrollViewChildHeight(mWorkSpaceScrollView, workSpaceHeight);

            //然后再初始化坐标
            cellLayout.initChildLocation(DragFolderSettings.getInstance().getmWorkSpaceColumns(), row);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWorkSpaceScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, UPDATE_DATA_DELAY_SHORT);

        }

        int[] cell = null;
        //先取出最后的加号图标
        MxQuickItemView addView = (MxQuickItemView) cellLayout.getChildAt(addAfterCount - 2);
        // Removing the add button first frees its cell for dragV.
        cellLayout.removeView(addView);

        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) dragV.getTag();

        cell = cellLayout.getCellParamsFromIndex(addAfterCount - 2);
        mWorkspace.addChild(dragV, cell[0], cell[1], 1, 1, false);
        dragV.setOnClickListener(this);
        ((MxQuickItemView)dragV).setWorkspace(mWorkspace);
        QuickDialDbWrapper.updateQuickDialItemPosition(info.rowId, addAfterCount - 2);
        
        //然后将加号图标添加到最后
        cell = cellLayout.getCellParamsFromIndex(addAfterCount - 1);
        mWorkspace.addChild(addView, cell[0], cell[1], 1, 1, false);
        addView.setOnClickListener(this);

        // Defers a full reload to onDragEnd, which checks this flag.
        mUpdateDataAfterDrop = true;
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes layers from the innermost outward and consumes the key each time. In order
        // it leaves folder edit mode and closes the folder, closes a visible folder, leaves
        // main-grid edit mode, and closes a folder still marked open. Other keys, and a grid with
        // nothing to close, fall through to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            //文件夹打开状态点击按钮关闭文件夹
            if(mDragFolderLayout != null && mDragFolderLayout.getWorkspace() != null) {
                DragWorkspace folderWorkspace = mDragFolderLayout.getWorkspace();
                if(folderWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_SHOW) {
                    folderWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                    closeFolderChildLayout(true);
                    return true;
                } else if(folderWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_HIDE && mDragFolderLayout.getVisibility() == View.VISIBLE) {
                    closeFolderChildLayout(true);
                    return true;
                }
                
                //首页点击返回按钮消除编辑状态
                if (mWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_SHOW) {
                    mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                    if(folderWorkspace != null) {
                        folderWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                    }
                    
                    return true;
                } else if((mWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_HIDE) || 
                                mWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_PAUSE) {
                    if (getIsFolderLayoutDisplay() &&  !mDragFolderLayout.IsCloseFolder()) {
                        closeFolderChildLayout(true);
                        return true;
                    }
                }
            } else {
                // Without a folder workspace, only main-grid edit mode is handled.
                if(mWorkspace != null) {
                    if(mWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_SHOW) {
                        mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                        return true;
                    }
                }
            }
        }
            
        Log.d(TAG, "onKeyDown:keyCode:" + keyCode);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Edit mode is dropped everywhere and the folder overlay is emptied and hidden, so no
        // folder content carries into the new configuration; the grid is then rebuilt without
        // delay.
        if(mWorkspace != null) {
            mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
        }

        if(mDragFolderLayout != null) {
            mDragFolderLayout.getWorkspace().getCurrentCellLayout().removeAllViews();
            mDragFolderLayout.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            mDragFolderLayout.setVisibility(View.GONE);
        }

        mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);

        updateData(false, 0L);
    }
    
    @Override
    public DragWorkspace getWorkspace() {
        return mWorkspace;
    }
    
    @SuppressLint("NewApi")
    public void onClick(View v) {
        
        //当正在长按,正在drop,点击快速链接将导致不可想象的结果,故不处理
        if(mDragging) {
            return ; 
        }

        int id = v.getId();
        if(v instanceof MxQuickItemView) {

            MxQuickItemView iconView = (MxQuickItemView) v;
    
            //是文件夹就打开文件夹,不是就打开URL
            if(iconView.IsFolder()) {
                //处理文件夹
                if(isAllFolder()) {
                    mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                }
                
                // Remembers the open folder icon; refreshFolderBackground, deleteFolder and the
                // delete and drag-out handlers act on this view.
                mFolderView = v;
                
                mDragFolderLayout.clickFolder(v);
            } else {
                int state = getCurrentAnimationState(v);
                if(iconView.IsAdd()) {
                    
                    if(state == DragFolderSettings.QD_KILL_BTN_SHOW) {
                        ((DragCellLayout) v.getParent()).setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                    }
                   
                    //记录跳转到添加页面
                    mIsGotoAddPage = true;

                    // The scroll offset is saved here so that returning from the add page can
                    // restore it.
                    mLastQdCount = mDataList.size();
                    //保存当前滚动条的位置
                    mScrollY = mWorkSpaceScrollView.getScrollY();

                    Intent intent = new Intent(getContext(), QuickDialAddActivity.class);
                    intent.setAction("com.mx.quickdial.ADD_QUICKDIAL");
                    mActivity.startActivity(intent);
                } else {
                    //处理普通链接
                    QuickDialDbWrapper.QuickDialItemData data = (QuickDialDbWrapper.QuickDialItemData)iconView.getTag();
                    // Entries without a URL are ignored. Otherwise a registered
                    // QuickDialOpenUrlListener takes precedence over opening a new URL through
                    // AppUtils.
                    if(data.url == null || data.url.length() == 0) {
                        return;
                    }
                    if(mQuickDialOpenUrlListener != null){
                        mQuickDialOpenUrlListener.openUrl(data.url);
                    } else {
                        AppUtils.openNewUrl(mActivity, data.url); 
                    }
                }
            }
        }
    }

    /**
     * Lets a host handle quick-dial URL opens itself; when none is set, onClick opens the URL.
     */
    public interface QuickDialOpenUrlListener {
        void openUrl(String url);
    }

    private QuickDialOpenUrlListener mQuickDialOpenUrlListener;

    public void setQuickDialOpenUrlListener(QuickDialOpenUrlListener listener){
        mQuickDialOpenUrlListener = listener;
    }

    public boolean onLongClick(View v) {
        return handleLongClick(v);
    }
    
    public boolean handleLongClick(View v) {

        // Long clicks arrive from icon views or from a cell layout. An icon is mapped to its
        // parent cell layout, whose tag holds the pressed CellInfo; a null cell means empty space,
        // and the event is consumed without a drag.
        if(!(v instanceof DragCellLayout)) {
            v = (View) v.getParent();
        }

        DragCellLayout.CellInfo cellInfo = (DragCellLayout.CellInfo) v.getTag();
        if (cellInfo.getCell() == null) {
            return true;
        }
        
        DragWorkspace workspace = null;

        mParentTop = getParentTop();
        mBottomHeight = getBottomHeight();

        // The workspace that owns the layout decides whether the drag runs in the main grid or in
        // the open folder; the folder path first commits any pending folder name.
        if(v.getParent() == mWorkspace) {
            workspace = mWorkspace;
            
            DragCellLayout cellLayout = mWorkspace.getCurrentCellLayout();
            // The main grid's last child is the add button, so a long press on it is consumed
            // without a drag; with 6 children, index 5 is skipped.
            int index = cellLayout.getIndexChildAt(cellInfo.cell);
            //长按添加按钮的时候不处理
            if( (index + 1) == cellLayout.getChildCount()) {
                return true;
            }
            
            workspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_SHOW);
            mWorkspace.startDrag(v, cellInfo);
        } else if(v.getParent() == mDragFolderLayout.getWorkspace()){
            workspace = mDragFolderLayout.getWorkspace();
            
            mDragFolderLayout.updateFolderName(mFolderView);
            workspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_SHOW);

            mDragFolderLayout.getWorkspace().startDrag(v, cellInfo);
        }
        
        return true;
    }
    
    @Override
    protected boolean handlerDown(MotionEvent eve){
        
        int x = (int) eve.getX();
        int y = (int) eve.getY();
        
        // Returns true only for a touch outside an open folder, which leaves folder edit mode and
        // closes the folder. A touch inside the folder but outside the name field commits a rename
        // in progress and passes through.
        boolean bHandler = false;
        if(getIsFolderLayoutDisplay() && mDragFolderLayout != null) {
            if(!isContainsCoordinate(mDragFolderLayout, x, y)) {
                mDragFolderLayout.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                if(!IsCloseFolder()) {
                    closeFolderChildLayout(true);
                } 
                bHandler = true;
            } else if(!isContainsCoordinateFolderEdit(mDragFolderLayout.getNameEdit(), x, y)) {
                if (mDragFolderLayout.isEditingName()) {
                    mDragFolderLayout.updateFolderName(mFolderView);
                }

                bHandler = false;
                Log.d(TAG, "MxQuickDialDragLayer handdown: not FolderLayout NameEdit:x"+ x+ " y:"+y);
            } else {
                Log.d(TAG, "MxQuickDialDragLayer handdown: FolderLayout NameEdit");
            }
        } else {
            // With no folder open, a touch that misses every item resets the main grid to state
            // QD_KILL_BTN_HIDE.
            DragFolderInterface.IDropTarget childView = getHitChildItem(this, x, y);
            if(childView != null && childView instanceof MxQuickItemView) {
                Log.d(TAG, "MxQuickDialDragLayer  childView:" + childView.getClass().getSimpleName());
            } else {
                getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            }
        }
        
        return bHandler;
    }
    
    @Override
    public void createAndOpenFolder(View view, DragCellLayout.LayoutParams params, int index,
            boolean isNewFolder) {
        
        // Records what the folder drop needs later: whether the folder is new, the drop params and
        // index, and the folder view. Then it opens the folder.
        mIsNewFolder = isNewFolder;
        cleanDragView();
        mDragInFolderParams = params;
        mMoveIndex      = index;
        mFolderView     = view; 
        mDragFolderLayout.clickFolder(view);
    }

    @Override
    public void closeFolderChildLayout(boolean bAnimation) {
        if(mDragFolderLayout != null) {
            mDragFolderLayout.closeFolder(bAnimation);
        }
    }
    
    @Override
    public void refreshFolderBackground() {
        Log.d(TAG, "drop begin refreshFolderBackgroud");

        // Re-queries the open folder's children: one left dissolves the folder into that item,
        // more than one redraws the folder icon, and none closes the folder and deletes its row.
        if(mFolderView != null && mFolderView instanceof MxQuickItemView) {

            MxQuickItemView iconView = (MxQuickItemView) mFolderView;
            
            QuickDialDbWrapper.QuickDialItemData folderInfo = (QuickDialDbWrapper.QuickDialItemData) iconView.getTag();
            if (iconView.IsFolder()) {
                List<QuickDialDbWrapper.QuickDialItemData> courseList = getFolderItemData(String.valueOf(folderInfo.rowId));

                if (courseList.size() == 1) {
                    //关闭文件夹,将图标切换成普通图标
                    deleteFolder(courseList.get(0));
                } else if (courseList.size() > 1) {
                    iconView.updateFolderIcon();
                } else {
                    //处理删除文件夹的操作,关闭正在打开的文件夹
                    mDragFolderLayout.closeFolder(true);

                    //删除文件夹项
                    QuickDialDbWrapper.deleteQuickDialItem(folderInfo.rowId,true);
                }
            }
        }
    }
    
    public void deleteFolder(QuickDialDbWrapper.QuickDialItemData info) {
        // Turns the folder's view, in place, into its last child: the view keeps its grid cell but
        // takes the child's data, icon and listeners and leaves folder mode. The database then
        // gets the child's position set to the folder's index, its parent cleared, and the folder
        // row (the child's former parentId) deleted. A folder at index 3 with one item leaves that
        // item at top-level position 3.
        Log.d(TAG, "drop deleteFolder:" + info.title);

        //处理删除文件夹的操作,关闭正在打开的文件夹
        mDragFolderLayout.closeFolder(true);

        //取出存在的父目录
        String parentId = info.parentId;

        //删除父目录关联
        info.parentId = null;

        // indexOfChild gives -1 when mFolderView is not a direct child of the main grid.
        int folderIndex = getWorkspace().getCurrentCellLayout().indexOfChild(mFolderView);

        Log.d(TAG, "MxQuickDialDragLayer drop deleFolder folderIndex=" + folderIndex + " rowId:" + info.rowId);

        //将文件夹图标切换成普通图标
        MxQuickItemView qdItemView = (MxQuickItemView) mFolderView;
        qdItemView.setTag(info);
        qdItemView.setFolder(false);
        qdItemView.setDraging(true);
        qdItemView.setText(info.title);
        qdItemView.setDeleted(info.deletable);
        qdItemView.setdeleteRefreshBackgroundListener(this);
        qdItemView.setOnLongClickListener(this);

        //设置图标
        Bitmap bmp = getBitmapFromMemCache(String.valueOf(info.rowId));
        // Without a bitmap the view keeps the icon it already shows.
        if (bmp != null) {
            qdItemView.setIcon(bmp);
        }

        qdItemView.updateView(mWorkspace.getUpdateState());

        //一般操作执行完之后，紧接着就要置空，清理工作
        closeAfterFolder();
        mFolderView = null;
        mDragFolderLayout.setFolderView(null);
        
        //数据库操作
        info.position = folderIndex;

        //更新数据库该文件夹的排序
        QuickDialDbWrapper.updateQuickDialItemPosition(info.rowId, folderIndex);
        
        //更新父目录的值为null
        QuickDialDbWrapper.updateItemParent(info.rowId, null);
        
        //删除父目录,类型为folder的项目
        QuickDialDbWrapper.deleteQuickDialItem(Long.valueOf(parentId),true);
    }
    
    /**
     * 删除项目，返回删除结果
     * 
     * @param item
     * @return
     */
    private int deleteItemInDB(QuickDialDbWrapper.QuickDialItemData item) {

        String title = item.title;
        int source = item.source;
        int rowId = item.rowId;
        int quickdialID = item.id;
        // clean is true for rows with source 1 and a non-negative quickdial id, and for folders;
        // deleteQuickDialItem gets false as its second argument for those rows and true for all
        // others. A result of 0 shows the failure toast, any other value the success toast.
        boolean clean = (source == 1 && quickdialID >= 0) ? true: false;

        if (item.isFolder) {
            clean = true;
        }

        int result = QuickDialDbWrapper.deleteQuickDialItem(rowId, clean? false : true);
        String toast = getResources().getString(R.string.quick_dial_delete_faliure);
        if (result != 0) {
            toast = getResources().getString(R.string.quick_dial_delete_success);
        }

        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();

        return result;
    }
    
    @Override
    public void doDeleteDragItemView(View v) {
        Log.d(TAG, "MxQuickDialDragLayer begin doDeleteDragTimeView");
        // 删除记录, 然后remove
        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData)v.getTag();

        // 数据库删除项目
        int flag = deleteItemInDB(info);

        // The data is marked modified whether or not the delete succeeded; only a positive result
        // lets the view run afterDelete.
        QuickDialHelper.getInstance().markQuickdialModified();

        if(flag > 0) {
            ((MxQuickItemView)v).afterDelete();
        }

        mWorkspace.mAppectDrop = true;
        //处理文件夹
        if(mFolderView != null && (mFolderView instanceof MxQuickItemView && getIsFolderLayoutDisplay())) {
            MxQuickItemView folderView = (MxQuickItemView) mFolderView;
            QuickDialDbWrapper.QuickDialItemData folderInfo = (QuickDialDbWrapper.QuickDialItemData) folderView.getTag();
            if(folderInfo.isFolder) {
                List<QuickDialDbWrapper.QuickDialItemData> infos = getFolderItemData(String.valueOf(folderInfo.rowId));
                int size = infos.size();
                if ( size > 1) {
                    folderView.startCreateFolderIcon();
                } else if (size == 1) {
                    //删除文件夹
                    mDragFolderLayout.closeFolder(true);

                    mFolderView = null;
                    mUpdateDataAfterDrop = true;
                } else {
                    mDragFolderLayout.closeFolder(true);
                    mFolderView = null;
                    updateData(false, 0L);
                }
            }
        }

        Log.d(TAG, "end doDeleteDragTimeView");
    }
    
    @Override
    public void onDragOutRefreshFolder(View v) {
        Log.d(TAG, "MxQuickDialDragLayer drop onDragOutRefreshFolder:");
        if(v == null || !(v instanceof MxQuickItemView)) {
            return ;
        }

        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) v.getTag();
        
        Log.d(TAG, "MxQuickDialDragLayer  drop onDragOutRefreshFolder:" + info.title + " postion=" + info.position);

        // The item is detached from its parent in the database first, so the child query below no
        // longer counts it.
        QuickDialDbWrapper.updateItemParent(info.rowId, null);
        
        if(mFolderView != null && mFolderView instanceof MxQuickItemView) {
            MxQuickItemView folderView = (MxQuickItemView)mFolderView;

            QuickDialDbWrapper.QuickDialItemData folderInfo = (QuickDialDbWrapper.QuickDialItemData) mFolderView.getTag();
            if (folderInfo.isFolder) {
                List<QuickDialDbWrapper.QuickDialItemData> infos = getFolderItemData(String.valueOf(folderInfo.rowId));
                
                int size = infos.size();
                // More than one remaining child redraws the folder icon. One dissolves the folder
                // through deleteFolder and removes the dragged view from its old cell layout. None
                // closes the folder, deletes its row and reloads at drag end.
                if (size > 1) {
                    folderView.startCreateFolderIcon();
                } else if (size ==1){
                    //删除文件夹,然后将拖出的图标从原父View中移除
                    deleteFolder(infos.get(0));

                    ViewParent p = v.getParent();
                    if(p instanceof DragCellLayout) {
                        DragCellLayout cellLy = (DragCellLayout) p;
                        cellLy.removeView(v);
                    }
                } else {
                    //关闭文件夹后删除
                    mDragFolderLayout.closeFolder(true);
                    mFolderView = null;
                    
                    QuickDialDbWrapper.deleteQuickDialItem(folderInfo.rowId,true);
                    mUpdateDataAfterDrop = true;
                }
            }
        }
    }
    
    @Override
    public boolean getIsFolderLayoutDisplay() {
        if(mDragFolderLayout == null) {
            return false;
        }
        
        int value = mDragFolderLayout.getVisibility();
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        if(value ==View.VISIBLE){
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * 文件夹是否关闭
     */
    public boolean IsCloseFolder() {
        if(mDragFolderLayout != null) {
            return mDragFolderLayout.IsCloseFolder();
        }
        // With no overlay, the folder counts as closed.
        return true;
    }
    
    @Override
    public void closeAfterFolder(){
        if(mIsNewFolder) {
            mIsNewFolder = false;
        }
    }
    
    @Override
    public float getParentTop() {
        return 0;
    }

    public float getBottomHeight() {
        float bottomHeight = 0;
        return bottomHeight;
    }
    
    /**
     * 更新数据库中的顺序,使用线程
     */
    @Override
    public void updatePostions(final Map<Object, Integer> updateMap) {
        
        // Queued on LocalIOWorker instead of running inline. Each map key is an item and its value
        // the new position, which is set on the item before writing. The add button is skipped by
        // title. If any written item sits in a folder (its parentId parses to a value above 0),
        // UPDATE_FOLDER_UI is posted so the open folder's icon is redrawn through mHandler.
        LocalIOWorker.getInstance().append(new Runnable() {
            
            @Override
            public void run() {
                
                Set<Object> sets = updateMap.keySet();
                ArrayList<QuickDialDbWrapper.QuickDialItemData> datas = new ArrayList<QuickDialDbWrapper.QuickDialItemData>();
                int index;
                QuickDialDbWrapper.QuickDialItemData info;
                boolean updateFolderIcon = false;
                for(Object object: sets) {
                    index = updateMap.get(object);
                    info = (QuickDialDbWrapper.QuickDialItemData) object;
                    info.position = index;
                    //去除加号图标的更新
                    if(getContext().getResources().getString(R.string.bp_add_item).equals(info.title)) {
                        continue;
                    }

                    if(info.parentId == null || info.parentId.length() <= 0 || Integer.valueOf(info.parentId) <= 0) {
                    } else {
                        updateFolderIcon = true;
                    }

                    datas.add(info);
                }
                QuickDialDbWrapper.updateQuickDialPositions(datas);


                if(updateFolderIcon) {
                    mHandler.sendEmptyMessage(UPDATE_FOLDER_UI);
                }
            }
        });
    }
    
    @Override
    public void updatePosition(Object obj, int pos) {

        final QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) obj;
        // The position is set on the item at once, while the database write and any folder icon
        // refresh are queued; the runnable reads info.position when it runs, so a change made
        // before then is the one that gets written.
        info.position = pos;

        LocalIOWorker.getInstance().append(new Runnable() {
            
            @Override
            public void run() {
                QuickDialDbWrapper.updateQuickDialItemPosition(info.rowId, info.position);

                if(info.parentId == null || info.parentId.length() <= 0 || Integer.valueOf(info.parentId) <= 0) {
                } else{
                    mHandler.sendEmptyMessage(UPDATE_FOLDER_UI);
                }
            }
        });
        
    }

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // getBitmapFromMemCache(String) builds and caches a bitmap from the database row on a
        // miss, so the given bitmap is stored only when no cached or rebuildable bitmap exists for
        // the key.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        // On a miss, the row is loaded by Integer.valueOf(key) and given its fallback color; a
        // missing row leaves info null, and the result is null.
        Bitmap bmp = mMemoryCache.get(key);
        if(bmp == null) {
            QuickDialDbWrapper.QuickDialItemData info = QuickDialDbWrapper.queryQuickDialItemByRowId(Integer.valueOf(key),null);
            if(info != null) {
                int index = info.rowId % colorsArray.length;
                info.bgColor = colorsArray[index];
            }
            bmp = crtateRoundBitmap(info);
        }
        return bmp;
    }

    public Bitmap getBitmapFromMemCache(QuickDialDbWrapper.QuickDialItemData info){

        // Variant for a row already in hand: it skips the database query and returns null when
        // info or its url is null.
        Bitmap bmp = null;
        if(info != null && info.url != null) {
            bmp = mMemoryCache.get(String.valueOf(info.rowId));
            if (bmp == null) {
                int index = info.rowId % colorsArray.length;
                info.bgColor = colorsArray[index];
                bmp = crtateRoundBitmap(info);
            }
        }
        return bmp;
    }

    private Bitmap crtateRoundBitmap(QuickDialDbWrapper.QuickDialItemData info) {

        Bitmap bmp = null;

        // Stored icon bytes are decoded to a cellWidth square, and info.icon is then cleared, so a
        // later call with the same object falls back to the color square. A non-folder without an
        // icon gets a solid square of bgColor, and a folder without one gets null. Any bitmap
        // produced is rounded with the configured radius and cached under the rowId.
        if(info != null) {
            if (info.icon != null) {
                Bitmap tempBmp = AppUtils.compressImaggBytes(info.icon, DragFolderSettings.getInstance().getCellWidth(), DragFolderSettings.getInstance().getCellWidth());
                bmp = AppUtils.createBitmapByBitmap(tempBmp, DragFolderSettings.getInstance().getCellWidth(), DragFolderSettings.getInstance().getCellWidth(), true);
                info.icon = null;
            }

            if(!info.isFolder && bmp == null) {
                bmp = AppUtils.createBitmapFromColor(info.bgColor, DragFolderSettings.getInstance().getCellWidth(), DragFolderSettings.getInstance().getCellWidth());
            }

            if (bmp != null) {
                bmp = AppUtils.roundedCornerBitmap(bmp, DragFolderSettings.getInstance().getBitmapRoundPix());
                if (bmp != null) {
                    mMemoryCache.put(String.valueOf(info.rowId), bmp);
                }
            }
        }

        return bmp;
    }

    /**
     * 不拦截触摸事件
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
    
    public void onActive() {
        
        mIsActive = true;

        // A changed orientation forces a full rebuild; otherwise only the scroll content height
        // and cell coordinates are refreshed. Either way any drag ends, edit mode ends and an open
        // folder closes without animation.
        if (changOrientation()) {
            updateData(false, 0L);
        } else {
            UpdateScrollChildHeight();
        }

        updateUI(DragFolderSettings.QD_KILL_BTN_HIDE);
        Log.d(TAG, "MxQuickDialDragLayer  onActive");
    }
    
    public void onResume() {
        Log.d(TAG, "MxQuickDialDragLayer  onResume");
        updateUI(DragFolderSettings.QD_KILL_BTN_HIDE);

        // Returning from the add page schedules a reload after the short delay and clears the
        // add-page flag and saved offset; otherwise only the scroll height is refreshed.
        if(mIsGotoAddPage) {
            updateData(true, UPDATE_DATA_DELAY_SHORT);

            mIsGotoAddPage = false;
            //重置置0
            mScrollY = 0;
        } else {
            UpdateScrollChildHeight();
        }
    }

    public void onDeActive() {
        Log.d(TAG, "MxQuickDialDragLayer  onDeActive");
        mIsActive = false;
        mInitActive = false;
        isQuickDialDraging = false;
        // An active drag is ended and a reload scheduled after the long delay.
        if (mDragging) {
            endDrag();
            updateData(true, UPDATE_DATA_DELAY_LONG);
        }

        if(mWorkspace != null) {
            mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
        }

        if(getIsFolderLayoutDisplay()) {

            if(mDragFolderLayout != null) {
                mDragFolderLayout.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            }

            closeFolderChildLayout(false);
        }

        // The scroll offset and item count are saved and the bitmap cache is emptied; icons are
        // rebuilt from the database on the next reload.
        mScrollY = getWorkspaceScrollView().getScrollY();
        if(mDataList != null) {
            mLastQdCount = mDataList.size();
        }
        
        //清除缓存
        mMemoryCache.evictAll();
    }

    private void updateUI(int type) {
        // Only QD_KILL_BTN_HIDE does anything: any drag is ended, the grid and folder leave edit
        // mode, and a visible folder closes without animation.
        if(type == DragFolderSettings.QD_KILL_BTN_HIDE) {
            endDrag();
            if(mWorkspace != null){
                mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            }
            if(getIsFolderLayoutDisplay()) {
                if(mDragFolderLayout != null) {
                    mDragFolderLayout.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
                }
                
                closeFolderChildLayout(false);
            }
        }
    }
    
    public void reload() {
        Log.d(TAG, "MxQuickDialDragLayer  reload");
    }

    public boolean isActive() {
        return false;
    }
    
    public boolean handleCommand(int commandid, View view) {
        Log.d(TAG, "MxQuickDialDragLayer  handleCommand");
        // Resets drag and edit state as deactivation does, but saves no scroll position, keeps the
        // cache, and always reports the command as unhandled.
        isQuickDialDraging = false;
        if(mDragging) {
            endDrag();
        }
        
        if(mWorkspace != null) {
            mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
        }

        if(getIsFolderLayoutDisplay()) {

            if(mDragFolderLayout != null) {
                mDragFolderLayout.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            }

            closeFolderChildLayout(false);
        }
        return false;
    }

    DragFolderInterface.IDragController.DragListener mDragLisener = new DragFolderInterface.IDragController.DragListener() {
        
        // lockUI as it stood when the current drag began; set from lockUI when the listener is
        // created and again on each onDragStart.
        private boolean mSettingLockUI = lockUI;

        @Override
        public void onDragStart(View v, DragFolderInterface.IDragSource source, Object info, int dragAction) {
            mSettingLockUI = lockUI;

            isQuickDialDraging = true;
            // lockUI is forced true for the drag and restored in onDragEnd.
            lockUI = true;
        }
        
        @Override
        public void onDragIng(View v, int x, int y) {
        }

        @Override
        public void onDragEnd() {

            isQuickDialDraging = false;
            lockUI = mSettingLockUI;
            // A pending structural change (mUpdateDataAfterDrop, set by appends, deletes and
            // folder changes) triggers an immediate rebuild and marks the data modified; otherwise
            // only the scroll height is recomputed. A grid left with only folders then leaves edit
            // mode.
            if(mUpdateDataAfterDrop) {
                updateData(false, 0L);
                mUpdateDataAfterDrop = false;
                
                QuickDialHelper.getInstance().markQuickdialModified();
            } else {
                UpdateScrollChildHeight();
            }

            if (isAllFolder()) {
                mWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            }
        }
    };

    private boolean isAllFolder() {
        boolean bAllFolder = true;
        DragCellLayout workcell = mWorkspace.getCurrentCellLayout();
        MxQuickItemView view = null;

        // The loop stops before the last child, the add button; with only the add button present,
        // the result is true.
        for(int n = 0; n < workcell.getChildCount() - 1; n++) {
            view = (MxQuickItemView) mWorkspace.getCurrentCellLayout().getChildAt(n);
            if(!view.IsFolder()) {
                bAllFolder = false;
                break;
            }
        }
        return bAllFolder;
    }
    
    private void registerBroadcastListener() {
        // Subscribes to the database, quick-dial update and delete, resource download, add-on
        // package and skin actions that onReceiveAction dispatches on.
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.user.database.changed", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.user.quickdial.updated", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.user.quickdial.deleted", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.RES_DOWNLOAD", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.addon.PACKAGE_ADDED", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.garralia.addon.PACKAGE_REMOVED", this);
        BroadcastDispatcher.getInstance().registerBroadcastListener("com.mx.action.skin.changed", this);
    }
    
    @Override
    public void onReceiveAction(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "MxQuickDialDragLayer  updateData quickdial received action=" + action);

        // A resource download matters only when its resource extra trims to quickdial; that
        // re-runs quick-dial setup.
        if (action.equals("com.mx.garralia.RES_DOWNLOAD")) {
            String resourceKey = intent.getStringExtra("resource");
            if (resourceKey != null && resourceKey.length() > 0 &&
                    resourceKey.trim().equals("quickdial")) {
                QuickDialHelper.getInstance().setupQuickdialData(context, this.getClass().getName(), this);
            }

        } else if (action.equals("com.mx.garralia.user.database.changed")) {
            Log.i(TAG, "MxQuickDialDragLayer  receive action:database change");
            mHandler.sendEmptyMessage(SETUP_UI);

        } else if (action.equals("com.mx.garralia.user.quickdial.updated")) {
            String type = intent.getStringExtra("type");
            // Updates of type qd drop the cached icons and request a reload, except while the add
            // page is open, in which case onResume reloads on return.
            if ("qd".equals(type)) {
                mMemoryCache.evictAll();
                if(!mIsGotoAddPage) {
                    mHandler.sendEmptyMessage(UPDATE_UI);
                }
            }
        }
        // This check sits outside the chain above, so every action reaches it. Each deleted URL is
        // unchecked as a recommendation, a reload is requested unless the add page is open, and
        // the method returns.
        if ("com.mx.garralia.user.quickdial.deleted".equals(action)) {
            ArrayList<CharSequence> deletedUrls = intent
                    .getCharSequenceArrayListExtra("extra_quickdial_deleted_urls");
            Iterator<CharSequence> i = deletedUrls.iterator();
            while (i.hasNext()) {
                String url = i.next() + "";
                QuickDialDbWrapper.uncheckQuickDialRecommend(getContext(), url);
            }
            if (!mIsGotoAddPage) {
                mHandler.sendEmptyMessage(UPDATE_UI);
            }
            return;
        } else if (!action.equals("com.mx.garralia.addon.PACKAGE_ADDED")) {
            if (action.equals("com.mx.garralia.addon.PACKAGE_REMOVED")) {
                Log.i("myaddon", "MxQuickDialDragLayer homeview receives remove action");
                if (mHandler != null) {
                    //清除图片缓存
                    mMemoryCache.evictAll();
                    mHandler.sendEmptyMessage(SETUP_UI);
                }
            } else if("com.mx.action.skin.changed".equals(intent.getAction())) {
                changeSkin(context,intent);
            }
        }
    }

    @Override
    public void updateQuickDial() {
        // Called once quick-dial data is ready; the reload goes through mHandler, so it runs on
        // the handler's thread.
        mHandler.sendEmptyMessage(MSG_DATA_LOADED);
    }

    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Each case first removes queued messages with the same code, so several identical
            // requests queued together are handled once.
            switch (msg.what) {
                case UPDATE_UI:
                    removeMessages(UPDATE_UI);
                    Log.d(TAG, "MxQuickDialDragLayer  handler update ui");
                    updateData(true, UPDATE_DATA_DELAY_LONG);
                    break;
                case UPDATE_RES_DOWNLOAD_COMPLETE:
                    removeMessages(UPDATE_RES_DOWNLOAD_COMPLETE);
                    QuickDialHelper.getInstance().setupQuickdialData(getContext(), MxQuickDialDragLayer.this.getClass().getName(),
                            MxQuickDialDragLayer.this);
                    // 资源包更新后,也更新UI
                    updateData(true, UPDATE_DATA_DELAY_LONG);
                    break;
                case SETUP_UI:
                    removeMessages(SETUP_UI);
                    Log.d(TAG, "MxQuickDialDragLayer handle update setup ui");
                    updateData(true, UPDATE_DATA_DELAY_LONG);
                    // 数据库改变后,更新QD
                    QuickDialHelper.getInstance().setupQuickdialData(getContext(), MxQuickDialDragLayer.this.getClass().getName(),
                            MxQuickDialDragLayer.this);
                    break;
                case REQUEST_FOCUS:
                    //强制夺取焦点
                    requestFocus();
                    requestFocusFromTouch();
                    break;
                case MSG_DATA_LOADED: {
                    updateData(true, UPDATE_DATA_DELAY_LONG);
                    break;
                }
                case MxTaskDefine.UPDATE_QUICK_DIAL: {
                    // Reloads only when arg1 is 1.
                    if (msg.arg1 != 0 && msg.arg1 == 1){
                        updateData(true, UPDATE_DATA_DELAY_LONG);
                    }
                    break;
                }
                // Redraws the open folder's icon after queued position writes that touched folder
                // items.
                case UPDATE_FOLDER_UI: {
                    if(mFolderView != null && mFolderView instanceof MxQuickItemView) {
                        ((MxQuickItemView) mFolderView).startCreateFolderIcon();
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    private void changeSkin(Context context,Intent intent){
        // Only the folder overlay is restyled, always with this view's own context.
        if(mDragFolderLayout != null){
            mDragFolderLayout.changeSkin(getContext(),null);
        }
    }

}
