/*
 * A panel that opens over the quick-dial drag layer to show one folder's child items in a grid,
 * with an editable folder name on top. clickFolder drives the open path: openFolder places and
 * animates the panel out from the tapped folder icon and loads its title, then showFolderData
 * fills the cell layout from the drag layer's folder data for that row id. closeFolder reverses
 * it: it shrinks the panel back onto the icon, saves a pending name edit through updateFolderName,
 * and hands the update state and the active scroll view back to the main workspace. setDragLayer
 * should come before initInstance, because initInstance hands the current mDragLayer to the folder
 * workspace and also creates the listeners and views every later call uses. Sizes come from the
 * shared DragFolderSettings singleton, which the three-argument constructor fills from styled
 * attributes.
 */
package com.mx.garralia.navigation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.R;
import com.mx.garralia.utils.AppUtils;
import com.mx.beldelix.Log;

import java.util.List;

public class MxQuickDialDragFolder extends LinearLayout implements View.OnFocusChangeListener {
    /**
     * Ends with a space so the log text that follows is separated from the tag.
     */
    private final String TAG = "MxQuickDialDragFolder ";
    /**
     * Animation length in milliseconds; openFolderAnimation uses 100 less for its grow phase, so
     * 200 ms.
     */
    private final long FOLEDER_ANMI_TIME = 300;
    private DragWorkspace mFolderWorkspace;
    private DragCellScrollView mFolderCellScrollView;
    private DragCellLayout mFolderCellLayout;
    /**
     * The folder icon whose contents are shown; its tag holds the QuickDialItemData whose rowId
     * and title are read here and written back on rename.
     */
    private View mFolderView = null;
    private MxQuickDialDragLayer mDragLayer = null;
    private EditText mFolderNameEdit;
    /**
     * Set true by closeFolder and false by openFolder; exposed through IsCloseFolder.
     */
    private boolean mIsClosedFolder;
    /**
     * Falls back to 100 px when the styled attribute is absent; initInstance adds it to two cell
     * heights to get the panel height.
     */
    private int mFolderTitleHeight = 100;
    private InputMethodManager mInputMethodManager;
    /**
     * True from the moment the name field gains focus or text reaches the watcher until
     * updateFolderName finishes; updateFolderName saves only while it is set.
     */
    private boolean mIsEditingName = false;
    private ShowAnimation mShowAnimation;
    /**
     * States for ShowAnimation on the view-animation path: the display state only logs at the end,
     * the hide state cleans up at start and hides the panel at end.
     */
    private static final int STATE_ANIM_DISPLAY_FOLDER = 0;
    private static final int STATE_ANIM_HIDE_FOLDER_LAYER = 1;
    /**
     * Left margin computed by setFolderLocation to center the panel; the open and close animations
     * also use it as the panel's resting X.
     */
    private int mFolderMarginLeftPix = 0;
    
    @SuppressLint("NewApi")
    public MxQuickDialDragFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        // Reads grid and spacing attributes with defStyle as the default style; missing attributes
        // fall back to 1 column, 1 row, margin 0, padding 8 and cell offsets of 20.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MxQuickDialDragFolder, defStyle, 0);
        int folder_icon_column_count = a.getInt(R.styleable.MxQuickDialDragFolder_folder_icon_column_count, 1);        
        int folder_icon_row_count = a.getInt(R.styleable.MxQuickDialDragFolder_folder_icon_row_count, 1);   
        int folder_draw_icon_margin = a.getDimensionPixelSize(R.styleable.MxQuickDialDragFolder_folder_draw_icon_margin, 0);   
        int folder_draw_icon_padding = a.getDimensionPixelSize(R.styleable.MxQuickDialDragFolder_folder_draw_icon_padding, 8);   
        int folder_cell_top = a.getDimensionPixelSize(R.styleable.MxQuickDialDragFolder_qd_folder_cell_top, 20);    
        int folder_cell_left = a.getDimensionPixelSize(R.styleable.MxQuickDialDragFolder_qd_folder_cell_left, 20); 

        mFolderTitleHeight = a.getDimensionPixelSize(R.styleable.MxQuickDialDragFolder_qd_folder_title_height, 100);  

        // These values live in the shared DragFolderSettings singleton rather than in fields, so
        // each construction overwrites them for every reader, including initInstance and
        // showFolderData.
        DragFolderSettings sets = DragFolderSettings.getInstance();
        sets.setFolderDrawIconMargin(folder_draw_icon_margin); 
        sets.setFolderDrawIconPadding(folder_draw_icon_padding); 
        sets.setFolderIconColumnCount(folder_icon_column_count);           
        sets.setFolderIconRowCount(folder_icon_row_count);
        sets.setmFolderCellMarginTop(folder_cell_top);
        sets.setmFolderCellMarginLeft(folder_cell_left);
        
        // The TypedArray must be recycled after reading, and nothing reads it after this point.
        a.recycle();
    }
    
    public MxQuickDialDragFolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * This constructor reads no attributes, so DragFolderSettings keeps whatever values it already
     * holds and mFolderTitleHeight stays 100.
     */
    public MxQuickDialDragFolder(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Sizes the panel and wires the name field and folder workspace; it must run after inflation
     * because it uses findViewById, and the panel must sit in a FrameLayout because its layout
     * params are cast to FrameLayout.LayoutParams.
     */
    public void initInstance(){
        Point ptScreen = AppUtils.getScreenRealResolution(getContext());
        // Uses the shorter screen side so the width does not change with orientation; a 1080x1920
        // screen gives 1080.
        int iScreenWidth = ptScreen.x > ptScreen.y ? ptScreen.y : ptScreen.x;
        // at first , set the folder view width and height
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        
        // On a 7-inch tablet the width is one cell more than the column count plus both side
        // margins; otherwise it is the short screen side minus both margins, for example 1080 - 2
        // * 20 = 1040.
        if (MxBrowserProperties.getInstance().isTablet7()) {
            layoutParams.width = (DragFolderSettings.getInstance().getCellWidth()) 
                    * (DragFolderSettings.getInstance().getColumns(true) + 1)
                    + 2 * DragFolderSettings.getInstance().getmFolderCellMarginLeft();
        } else {
        	layoutParams.width = iScreenWidth - 2 * DragFolderSettings.getInstance().getmFolderCellMarginLeft();
        }
        // Fixed at two cell rows plus the title, e.g. 2 * 200 + 100 = 500; showFolderData sets the
        // taller content height on the scroll view's child when there are more rows.
        layoutParams.height = DragFolderSettings.getInstance().getCellHeight() * 2 + mFolderTitleHeight;
        setLayoutParams(layoutParams);
        mShowAnimation = new ShowAnimation();
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Everything below reads or listens on this field, so it must exist in the inflated layout
        // under this id.
        mFolderNameEdit = (EditText) findViewById(R.id.qd_folder_name);
        mFolderNameEdit.setTextColor(Color.DKGRAY);
        mFolderNameEdit.setOnFocusChangeListener(this);
        // Gives the soft keyboard a done action, which the editor-action listener below turns into
        // a save.
        mFolderNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
        
        // done key
        mFolderNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG,"onEditorAction:"+actionId);
                // Done saves the name; returning true consumes the action so the keyboard's
                // default handling does not also run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateFolderName(mFolderView);
                    return true;
                }
                return false;            
            }
        });
        
        mFolderNameEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG,"MxQuickDialDragFolder onKeyListenter:"+keyCode);
                // Acting only on ACTION_DOWN keeps a hardware enter from saving twice for its down
                // and up events.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                		event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG,"onkeyListener 输入完成键");
                    updateFolderName(mFolderView);
                    return true;
                } else {
                    return false;
                }
            }
        });

        mFolderNameEdit.setOnLongClickListener(new OnLongClickListener() {
                        @Override
            public boolean onLongClick(View v) {
                TextView a = (TextView) v;
                // A long press on the placeholder text is consumed so no selection or context menu
                // opens on it; on a real name it returns false and the default long-press behavior
                // runs.
                if (a.getText().toString().equals(getResources().getString(R.string.qd_folder_name))) {
                    return true;
                }
                return false;
            }
        });

        // The folder workspace uses the same drag layer as dragger and long-click listener, so
        // drags inside the folder go through the same drag handling as the main workspace.
        mFolderWorkspace = (DragWorkspace) findViewById(R.id.folder_workspace);
        final DragWorkspace workspace = mFolderWorkspace;
        workspace.setDragLayer(mDragLayer);
        workspace.setDragger(mDragLayer);
        workspace.setIsFolderChildLayout(true);
        workspace.setOnLongClickListener(mDragLayer);

        mFolderCellScrollView = (DragCellScrollView) findViewById(R.id.qd_cell_scroll_view);
        mFolderCellLayout = (DragCellLayout) findViewById(R.id.cell);
        mFolderCellLayout.setIsFolder(true);
        // Starts with no cells so the first showFolderData creates every child view by index.
        mFolderCellLayout.removeAllViews();

        changeSkin(getContext(), null);
    }
    
    /**
     * Strips the placeholder when the user types over it: beforeTextChanged records the text
     * before each edit, and if that was the placeholder P and the user typed x after it, the field
     * holds Px and onTextChanged turns it into x.
     */
    TextWatcher mFolderNameEditWatcher = new TextWatcher() {
        
        private String beforeText = "";
        
        @SuppressLint("NewApi")
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG,"onTextChanged:" + s.toString() + " now text:"+mFolderNameEdit.getText().toString());
            // when typing over the placeholder name, drop the placeholder
            if (beforeText.equals(getResources().getString(R.string.qd_folder_name))) {
                // The watcher detaches itself around setText so its own replacement does not
                // re-enter onTextChanged; every code-driven setText in this class follows the same
                // pattern.
                mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                mFolderNameEdit.setText(s.toString()
                        .replace(getResources().getString(R.string.qd_folder_name), ""));
                // setText resets the caret, so it is moved back to the end of what remains.
                mFolderNameEdit.setSelection(mFolderNameEdit.getText().toString().length());
                mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
                
            }
            // Only edits that reach the watcher land here, and code-driven text changes detach it
            // first, so this marks real user edits.
            mIsEditingName = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG,"beforeceTextChanged:");
            // Read from the field, not from s, so onTextChanged compares against the full text
            // before this edit.
            beforeText = mFolderNameEdit.getText().toString();
        }

        @SuppressLint("NewApi")
        @Override
        public void afterTextChanged(Editable s) {
            
        }
        
    };

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Log.d(TAG,"onFocuschangg");
        if (view.getId() == R.id.qd_folder_name) {
            Log.d(TAG,"MxQuickDialDragFolder onFocusChang: folder_name" + hasFocus);
            if (hasFocus) {
                // Marks editing on focus alone, so a later updateFolderName saves even if nothing
                // was typed.
                startEditingFolderName();
                // An empty name shows the placeholder in gray, while a field that already holds
                // the placeholder is emptied so typing starts fresh.
                if (mFolderNameEdit.getText().toString().length() == 0) {
                    mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setText(getContext().getString(R.string.qd_folder_name)); 
                    mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setTextColor(Color.GRAY);
                } else if (mFolderNameEdit.getText().toString().equals(getResources().getString(R.string.qd_folder_name))) {
                    mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setText("");
                    mFolderNameEdit.setTextColor(getResources().getColor(R.color.qd_item_title_color));
                    mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
                }
            } else {
                // Losing focus never clears a real name; it only refills an empty field so the
                // title is never left blank.
                if (mFolderNameEdit.getText().toString().length() == 0) {
                    mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setText(getContext().getString(R.string.qd_folder_name)); 
                    mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
                    mFolderNameEdit.setTextColor(Color.GRAY);
                }
            }
        }
    }
    
    public EditText getNameEdit() {
        return mFolderNameEdit;
    }
    
    public boolean isEditingName() {
        return mIsEditingName;
    }
    
    public void startEditingFolderName() {
        mIsEditingName = true;
        mFolderNameEdit.requestFocus();
    }
    
    /**
     * clearFocus fires onFocusChange with false, which puts the placeholder back if the field is
     * empty.
     */
    public void finishEditingFoldername() {
        mIsEditingName = false;
        mFolderNameEdit.clearFocus();
    }

    /**
     * The cast means any DragItemView that is not an MxQuickItemView throws ClassCastException
     * here.
     */
    public void setFolderView(DragItemView icon) {
        mFolderView = (MxQuickItemView) icon;
    }

    public void setDragLayer(MxQuickDialDragLayer iconView) {
        mDragLayer = iconView;
    }

    public DragWorkspace getWorkspace() {
        return mFolderWorkspace;
    }

    public boolean IsCloseFolder() {
        return mIsClosedFolder;
    }
    
    /**
     * when single click folder, open foler
     * 
     * @param v folder view
     */
    public void clickFolder(View v) {
        // A null or non-item view leaves the panel unchanged.
        if (v == null) {
            return;
        }
        if (!(v instanceof MxQuickItemView)) {
            return;
        }

        // Must be set before openFolder, because openFolderAnimation and closeFolder read
        // mFolderView for positions.
        mFolderView = v;
        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) mFolderView.getTag();
        openFolder(mFolderView);
        // Runs after openFolder and loads the children stored under this folder's database row id.
        showFolderData(info.rowId);
        // Copies the main workspace's update state, so if its kill buttons are shown they are
        // shown inside the folder too, and hidden otherwise.
        if (mDragLayer.getWorkspace().getUpdateState() == DragFolderSettings.QD_KILL_BTN_SHOW) {
            mFolderWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_SHOW);
        } else {
            mFolderWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
        }
        changeSkin(getContext(), null);
    }

    /**
     * Saves only while an edit is in progress and the view is a folder item; the icon text and tag
     * title change only when the database update reports success, and editing ends in every case.
     */
    public void updateFolderName(View folderView) {
        Log.d(TAG,"updateFolderName:"+mIsEditingName);
        if (mIsEditingName && folderView != null && folderView instanceof MxQuickItemView) {
            MxQuickItemView iconView = (MxQuickItemView) folderView;
            QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) iconView.getTag();
            if (iconView.IsFolder()) {
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mFolderNameEdit.getWindowToken(), 2);
                }
                String folderName = mFolderNameEdit.getText().toString();
                // An emptied field is saved as the placeholder name rather than as an empty title.
                if (folderName.equals("")) {
                    folderName = getResources().getString(R.string.qd_folder_name);
                }
                // The row id is passed as a string; on a failed update the icon keeps its old
                // title.
                boolean flag = QuickDialDbWrapper.changeFolderName(String.valueOf(info.rowId), folderName);
                if (flag) {
                    iconView.setText(folderName);
                    info.title = folderName;
                }
            }
        }
        // Runs even when nothing was saved, clearing the flag and the field's focus.
        finishEditingFoldername();
    }

    /**
     * Reuses existing child views by index, creates any that are missing and removes the extra
     * ones; with 5 children and 7 existing views, views 0 to 4 are updated and views 6 then 5 are
     * removed.
     */
    public void showFolderData(long dbId) {
        List<QuickDialDbWrapper.QuickDialItemData> childInfos = mDragLayer.getFolderItemData(String.valueOf(dbId));
        int folderChildNum = childInfos.size();
        // Rows needed for this many children, which drives both the content height and the cell
        // grid.
        int folderChildRow = DragFolderSettings.getInstance().getScreenRow(folderChildNum, true);
        
        // at least two rows high, plus padding top and bottom
        int folderContentHeight = DragFolderSettings.getInstance().getCellHeight() * (folderChildRow < 2 ? 2 : folderChildRow)
                + DragFolderSettings.getInstance().getmFolderCellMarginTop() * 2;

        // Content is at least two rows high plus top and bottom margin: cell height 200, 3 rows
        // and margin 20 give 640, while 1 row still gives 2 * 200 + 40 = 440.
        mDragLayer.setScrollViewChildHeight(mFolderCellScrollView, folderContentHeight);
        // The grid must be set up before getCellParamsFromIndex below, since the cell coordinates
        // for each index depend on the columns and rows.
        mFolderCellLayout.initChildLocation(DragFolderSettings.getInstance().getColumns(true),
                folderChildRow);
        for (int i = 0; i < childInfos.size(); i++) {
            QuickDialDbWrapper.QuickDialItemData info = childInfos.get(i);
            MxQuickItemView itemView = (MxQuickItemView) mFolderCellLayout.getChildAt(i);
            // No view at this index yet, so a new one is built and placed as a 1x1 cell at the
            // index's grid position.
            if (itemView == null) {
                itemView = (MxQuickItemView) mDragLayer.createIconView(R.layout.qd_dial_item, null, info,
                        mFolderWorkspace);
                int[] cellXY = mFolderCellLayout.getCellParamsFromIndex(i);
                mFolderWorkspace.addChild(itemView, cellXY[0], cellXY[1], 1, 1, false);
            } else {                
                itemView.setText(info.title);
                itemView.setTag(info);
                Bitmap bmp = mDragLayer.getBitmapFromMemCache(String.valueOf(info.rowId));
                itemView.setIcon(bmp);
                // A reused view may have shown a different item before, so its title, tag, icon
                // and flags are all reset and its cell position is recomputed for the new index.
                itemView.setDraging(true);
                itemView.setDeleted(info.deletable);
                itemView.setIsAdd(false);
                itemView.setFolder(false);
                DragCellLayout.LayoutParams lp = (DragCellLayout.LayoutParams) itemView.getLayoutParams();
                int[] cellXY = mFolderCellLayout.getCellParamsFromIndex(i);
                lp.cellX = cellXY[0];
                lp.cellY = cellXY[1];
                itemView.setLayoutParams(lp);                
            }
            itemView.setOnClickListener(mDragLayer);
        }
        
        // Removes from the end backward so the indices of the views still to be removed do not
        // shift.
        for (int i = mFolderCellLayout.getChildCount() - 1; i >= childInfos.size(); i--) {
            mFolderCellLayout.removeViewAt(i);
        }
        childInfos = null;
    }
    
    /**
     * Builds the panel background at the layout size: a white rounded rectangle inset by radius/2
     * with a shadow of radius/2, with the folder background drawn scaled into the same rectangle;
     * radius 16 on 1040x500 gives the rectangle 8,8 to 1032,492.
     */
    private void addShadowOnBitmap() {
        // An OutOfMemoryError while allocating the bitmaps is caught and printed, leaving the
        // previous background in place.
        try {
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            int width = layoutParams.width;
            int height = layoutParams.height;
            int radius = getResources().getDimensionPixelSize(R.dimen.qd_item_icon_round);
            
            Drawable bgDrawable = getResources().getDrawable(R.drawable.qd_folder_corners_bg);
            // If the drawable cannot be turned into a bitmap, the method returns and the current
            // background stays.
            Bitmap bitmap = AppUtils.drawableToBitmap(bgDrawable, layoutParams.width - radius/2, layoutParams.height - radius/2);
            if (bitmap == null) {
                return;
            }
            Paint orderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            orderPaint.setStyle(Paint.Style.FILL);    
            orderPaint.setColor(Color.parseColor("#ffffffff"));
            // The shadow spreads radius/2 around the shape, which is why the rectangle is inset by
            // that amount on every side.
            orderPaint.setShadowLayer(radius/2, 0, 0, getResources().getColor(R.color.qd_folder_shadow));
            
            Bitmap bgBitmap = Bitmap.createBitmap(width, height , Bitmap.Config.ARGB_8888);        
            Canvas canvas = new Canvas(bgBitmap);  
            RectF orderRect = new RectF();
            orderRect.left = radius/2;
            orderRect.top = radius/2;
            orderRect.right = width - radius/2;
            orderRect.bottom = height - radius/2;
            canvas.drawRoundRect(orderRect, radius, radius, orderPaint);
            
            canvas.drawBitmap(bitmap, null, orderRect, null);     

            @SuppressWarnings("deprecation")
            BitmapDrawable bmd = new BitmapDrawable(bgBitmap);
            setBackgroundDrawable(bmd);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }
    
    @SuppressLint("NewApi")
    private void onDrawOne(Canvas canvas) {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        int type = 0;
        if (Build.VERSION.SDK_INT >= 11) {
            type = getLayerType();
            Log.d(TAG, "MxQuickDialDragFolder  type:"+type);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        int radius = getResources().getDimensionPixelSize(R.dimen.qd_item_icon_round);
        Paint orderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orderPaint.setColor(Color.WHITE);
        orderPaint.setStyle(Paint.Style.FILL);    
        orderPaint.setShadowLayer(radius/2, 0, 0, getResources().getColor(R.color.qd_folder_shadow));
        int dis = radius/2;
        RectF orderRect = new RectF();
        orderRect.left = dis;
        orderRect.top = dis;
        orderRect.right = layoutParams.width - dis;
        orderRect.bottom = layoutParams.height - dis;
        canvas.drawRoundRect(orderRect, radius, radius, orderPaint);
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(type, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }
    
    // close folder layer
    public void closeFolder(boolean bAnimation) {
        // Marks the folder closed and lets the main workspace accept drops again; openFolder turns
        // drops off.
        mIsClosedFolder = true;
        mDragLayer.getWorkspace().mAppectDrop = true;
        // With no folder icon or a panel that is not visible, only the flags above change.
        if (mFolderView != null && this.getVisibility() == View.VISIBLE) {
            if (bAnimation) {
                // Above API 11 property animators shrink the panel onto the icon; otherwise a view
                // animation does it, with ShowAnimation doing the cleanup.
                if (android.os.Build.VERSION.SDK_INT > 11) {
                    closeFolderAnimation();
                } else {
                    this.clearAnimation();

                    DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) mFolderView
                            .getLayoutParams();
                    int vLeft = vLayoutParams.getX();
                    int vTop = vLayoutParams.getY();
                    int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
                    int fromXDelta = 0;
                    int fromYDelta = 0;
                    // The translation ends at the icon's left edge relative to the panel's margin,
                    // e.g. icon at 700 with margin 20 gives 680; for an icon in the left half it
                    // uses the icon's left minus the cell layout width, e.g. 100 - 1000 = -900.
                    int toXDelta = vLeft - mFolderMarginLeftPix;
                    int toYDelta = vTop - scrollY - getResources().getDimensionPixelSize(R.dimen.qd_folder_margin_top);
                    int screenWidthPix = AppUtils.getCurScreenWidth(getContext());
                    // The vertical target is the icon's top on screen, net of the workspace
                    // scroll, relative to the panel's top margin.
                    if (vLeft < screenWidthPix / 2) {
                        toXDelta = vLeft - mFolderCellLayout.getWidth();
                    } 

                    // The state must be set before the animation starts, because onAnimationStart
                    // already acts on it.
                    mShowAnimation.setState(MxQuickDialDragFolder.STATE_ANIM_HIDE_FOLDER_LAYER);
                    AnimationSet animCloseFolder = getCloseFolderAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta,
                            FOLEDER_ANMI_TIME);
                    animCloseFolder.setAnimationListener(mShowAnimation);
                    this.startAnimation(animCloseFolder);
                }
            } else {
                // Without animation the panel hides at once, the drag layer is told, the icon
                // reappears and the soft keyboard is dismissed.
                this.setVisibility(View.GONE);
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
                if (mInputMethodManager != null) {
                    mInputMethodManager.hideSoftInputFromWindow(mFolderNameEdit.getWindowToken(), 2);
                }
            }
            // Replaces the shadow bitmap made by addShadowOnBitmap with the plain background; the
            // next openFolder builds it again.
            this.setBackgroundResource(R.drawable.qd_folder_corners_bg);
            // Saves a pending name edit before the folder view is reused for another folder.
            updateFolderName(mFolderView);
            // Passes the folder's update state back to the main workspace, then resets the folder
            // to hidden for the next open.
            if (mFolderWorkspace.getUpdateState() == DragFolderSettings.QD_KILL_BTN_SHOW) {
                mDragLayer.getWorkspace().setUpdateState(DragFolderSettings.QD_KILL_BTN_SHOW);
            }
            mFolderWorkspace.setUpdateState(DragFolderSettings.QD_KILL_BTN_HIDE);
            // Scrolling returns to the main workspace scroll view.
            mDragLayer.setCurrentCellScrollView(mDragLayer.getWorkspaceScrollView(), true);
        }
    }

    /**
     * Centers the panel horizontally on the real screen width and pins its top to the folder top
     * margin.
     */
    public void setFolderLocation() {
        // folder location we calculate the the margin left
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        
        Point ptScreen = mDragLayer.getScreenRealResolution(getContext());
        // For example a 1080 px wide screen and a 1040 px panel give a 20 px margin.
        mFolderMarginLeftPix = (ptScreen.x - layoutParams.width) / 2;
        layoutParams.setMargins(mFolderMarginLeftPix, getResources().getDimensionPixelSize(R.dimen.qd_folder_margin_top), 0, 0);
        setLayoutParams(layoutParams);
    }

    /**
     * The order matters: the background needs the layout size, and setFolderLocation must run
     * before the animation because both animation paths read mFolderMarginLeftPix.
     */
    public void openFolder(View v) {
        addShadowOnBitmap();
        mIsClosedFolder = false;
        // The main workspace stops accepting drops while a folder is open.
        mDragLayer.getWorkspace().mAppectDrop = false;
        setFolderLocation();
        if (android.os.Build.VERSION.SDK_INT > 11) {
            openFolderAnimation();            
        } else {
            this.clearAnimation();

            DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) v.getLayoutParams();
            int screenWidthPix = AppUtils.getCurScreenWidth(getContext());
            Log.d(TAG, "MxQuickDialDragFolder screen:width:" + screenWidthPix);

            int vLeft = vLayoutParams.getX();
            int vTop = vLayoutParams.getY();
            int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
            // The reverse of closeFolder's targets: the panel starts offset to the icon's position
            // and translates to 0,0, which is its laid-out place.
            int fromXDelta = vLeft - mFolderMarginLeftPix;
            int fromYDelta = vTop - scrollY - getResources().getDimensionPixelSize(R.dimen.qd_folder_margin_top);

            if (vLeft < screenWidthPix / 2) {
                fromXDelta = vLeft - mFolderCellLayout.getWidth();
            } 
            int toXDelta = 0;
            int toYDelta = 0;
            // Display state, so the listener only logs when the open animation ends.
            mShowAnimation.setState(MxQuickDialDragFolder.STATE_ANIM_DISPLAY_FOLDER);
            AnimationSet animOpenFolder = getOpenFolderAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta,
                    FOLEDER_ANMI_TIME);
            animOpenFolder.setAnimationListener(mShowAnimation);
            this.startAnimation(animOpenFolder);
            this.setVisibility(View.VISIBLE);
        }

        QuickDialDbWrapper.QuickDialItemData info = (QuickDialDbWrapper.QuickDialItemData) v.getTag();
        // The title is loaded with the watcher detached so loading it does not count as an edit.
        mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
        mFolderNameEdit.setText(info.title);
        mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
        // A real title gets the caret at its end and the normal color; the placeholder gets the
        // caret at the start and gray text.
        if (!info.title.equals(getResources().getString(R.string.qd_folder_name))) {
            mFolderNameEdit.setSelection(mFolderNameEdit.getText().toString().length());
            mFolderNameEdit.setTextColor(getResources().getColor(R.color.qd_item_title_color));
            mFolderNameEdit.setSelectAllOnFocus(false);
        } else {
            mFolderNameEdit.setSelection(0);
            mFolderNameEdit.setTextColor(Color.GRAY);
        }
        
        // For a new folder the name field takes focus and the soft keyboard opens 500 ms later, so
        // the user can name it at once.
        if (mDragLayer.IsNewFolder()) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    mFolderNameEdit.requestFocus();
                    InputMethodManager inputMethod = (InputMethodManager) getContext().getSystemService(
                            getContext().INPUT_METHOD_SERVICE);
                    inputMethod.showSoftInput(mFolderNameEdit, 0);
                    // If focus handling left the field empty, the gray placeholder is put back
                    // without triggering the watcher.
                    if (mFolderNameEdit.getText().toString().length() == 0) {
                        mFolderNameEdit.removeTextChangedListener(mFolderNameEditWatcher);
                        mFolderNameEdit.setText(getContext().getString(R.string.qd_folder_name)); 
                        mFolderNameEdit.setTextColor(Color.GRAY);
                        mFolderNameEdit.addTextChangedListener(mFolderNameEditWatcher);
                    }
                }
            }, 500);
        }
        // Scrolling now goes to the folder's own scroll view until closeFolder switches it back.
        if (mDragLayer != null) {
            mDragLayer.setCurrentCellScrollView(mFolderCellScrollView, true);
        }
    }

    /**
     * Two-step open: a 1 ms step sets scale 0 with the panel's top-left at the icon center, the
     * panel becomes visible, then it grows to full size at the centered margin and top margin over
     * 200 ms.
     */
    @SuppressLint("NewApi")
    public void openFolderAnimation() {
        int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
        DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) mFolderView.getLayoutParams();
        // The icon center in screen terms: an icon at x 300 and 160 wide gives beginX 380, and
        // beginY subtracts the workspace scroll so it matches what is on screen.
        float beginX = vLayoutParams.getX() + vLayoutParams.width / 2;
        float beginY = vLayoutParams.getY() - scrollY + vLayoutParams.height/2;

        float foldX = mFolderMarginLeftPix;
        float foldY = getResources().getDimensionPixelSize(R.dimen.qd_folder_margin_top);

        // A 0,0 pivot keeps the scaled panel anchored at its top-left, so X and Y mark exactly
        // where it grows from.
        this.setPivotX(0);
        this.setPivotY(0);
        ObjectAnimator animBegin = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 0.0F),
                PropertyValuesHolder.ofFloat("scaleY", 0.0F),
                PropertyValuesHolder.ofFloat("X", beginX),
                PropertyValuesHolder.ofFloat("Y", beginY));
        // A near-instant step that places the collapsed panel before anything is shown.
        animBegin.setDuration(1);
        animBegin.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }

        });

        ObjectAnimator animEnd = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1.0F),
                PropertyValuesHolder.ofFloat("scaleY", 1.0F),
                PropertyValuesHolder.ofFloat("X", foldX),
                PropertyValuesHolder.ofFloat("Y", foldY));
        animEnd.setDuration(FOLEDER_ANMI_TIME - 100);

        AnimatorSet animSet = new AnimatorSet();
        // The grow step starts only after the placement step ends, which is also when the panel is
        // made visible.
        animSet.play(animBegin).before(animEnd);
        animSet.start();
    }

    /**
     * Shrinks the panel to scale 0 at the icon center over 300 ms; when it ends the panel is
     * hidden, the drag layer is told and the icon reappears.
     */
    @SuppressLint("NewApi")
    public void closeFolderAnimation() {
        int scrollY = mDragLayer.getWorkspaceScrollView().getScrollY();
        DragCellLayout.LayoutParams vLayoutParams = (DragCellLayout.LayoutParams) mFolderView.getLayoutParams();

        float beginX = vLayoutParams.getX() + vLayoutParams.width / 2;
        float beginY = vLayoutParams.getY() - scrollY + vLayoutParams.height/2;

        float foldX = mFolderMarginLeftPix;
        float foldY = getResources().getDimensionPixelSize(R.dimen.qd_folder_margin_top);

        this.setPivotX(0);
        this.setPivotY(0);
        // The same pivot as the open path applies, so the panel's top-left travels to the icon
        // center as it shrinks.
        ObjectAnimator animEnd = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 0.0F),
                PropertyValuesHolder.ofFloat("scaleY", 0.0F),
                PropertyValuesHolder.ofFloat("X", beginX),
                PropertyValuesHolder.ofFloat("Y", beginY));
        animEnd.setDuration(FOLEDER_ANMI_TIME);

        animEnd.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }

            // Cleanup waits for the animation to end, unlike ShowAnimation's hide state, which
            // does it at start.
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
            }
        });        
        
        animEnd.start();
    }

    /**
     * Listener for the view-animation path; openFolder and closeFolder set its state before each
     * start.
     */
    private class ShowAnimation implements Animation.AnimationListener {
        private int mState;

        public ShowAnimation() {
        }

        /**
         * Must be called before startAnimation, since the start callback reads the state.
         */
        public void setState(int state) {
            mState = state;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            switch (mState) {
            // Hiding reveals the icon and informs the drag layer as the shrink begins, not when it
            // ends.
            case MxQuickDialDragFolder.STATE_ANIM_HIDE_FOLDER_LAYER:
                mDragLayer.closeAfterFolder();
                if (mFolderView != null) {
                    mFolderView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        public void onAnimationEnd(Animation animation) {
            switch (mState) {
            // The open path needs no cleanup; the panel was made visible when the animation
            // started.
            case STATE_ANIM_DISPLAY_FOLDER:
                Log.d(TAG, "state_anim_display_folder");
                break;

            case MxQuickDialDragFolder.STATE_ANIM_HIDE_FOLDER_LAYER:
                // fillAfter keeps the shrunken transform applied, and GONE removes the panel from
                // layout once the shrink ends.
                MxQuickDialDragFolder.this.setVisibility(View.GONE);
                break;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Animation when open the folder
     */
    public AnimationSet getOpenFolderAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, long duration) {
        // scale Animation        
        ScaleAnimation sacale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // Grows from 0 to full size about the panel's center; fillAfter keeps the final transform
        // after the animation ends.
        sacale.setDuration(duration);
        sacale.setFillAfter(true);

        // fall animation
        TranslateAnimation animFall = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        // The deltas are relative to the laid-out position, so toXDelta and toYDelta of 0 end at
        // the panel's real place.
        animFall.setDuration(duration);
        animFall.setFillAfter(true);

        // The true argument gives both animations one shared interpolator, so scale and
        // translation run together over the same duration.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(sacale);
        animationSet.addAnimation(animFall);
        return animationSet;
    }

    /**
     * The mirror of getOpenFolderAnimation: the same translation, with the scale running from 1
     * down to 0 about the center.
     */
    public AnimationSet getCloseFolderAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
            long duration) {
        // scale Animation
        ScaleAnimation sacale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // fillAfter leaves the panel collapsed until ShowAnimation hides it at the end.
        sacale.setDuration(duration);
        sacale.setFillAfter(true);

        // fall animation
        TranslateAnimation animFall = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animFall.setDuration(duration);
        animFall.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(sacale);
        animationSet.addAnimation(animFall);
        return animationSet;
    }

    public void changeSkin(Context context, Intent intent) {
    }
}
