/*
 * Holds the layout settings that the workspace grid and folders share, through one lazily created
 * instance. These cover column and row counts, cell size, margins, drag-layer padding for each
 * orientation and folder icon preview counts, plus fixed animation durations and limits. Values
 * start at built-in defaults and change only through the setters. Methods taking isFolder pick the
 * folder value or the workspace value, and the padding getters pick the portrait or landscape
 * value from the stored orientation flag. It also rounds item counts up to rows and shortens long
 * titles.
 */
package com.mx.garralia.navigation;

/**
 * This class use for define main program settings
 *
 */
public class DragFolderSettings {
  private static DragFolderSettings mInstance = null;
  
  public static final int QD_KILL_BTN_HIDE = 100000;
  public static final int QD_KILL_BTN_SHOW = 100001;
  public static final int QD_KILL_BTN_PAUSE = 100002;
  
  public static final int ANIMATION_LONG_TIME = 1000;
  public static final int ANIMATION_LITTER_SHORT_TIME = 100;
  public static final int ANIMATION_STANDRAD_TIME = 600;
  public static final int ANIMATION_SHORT_TIME = 400;
  
  public static final int APP_SPAN_X = 1;
  public static final int APP_SPAN_Y = 1;
  public static final int SCREEN_APP_COUNT = 300;//Define maximum app count on WorkSpace
  public static final int QUICK_DIAL_TITLE_LENGTH = 6;
  private DragFolderSettings(){}
  
  /**
   * Creates the instance on the first call and returns that same object on later calls.
   */
  public static DragFolderSettings getInstance(){
    if (mInstance == null){
      mInstance = new DragFolderSettings();
    }
    return mInstance;
  }
  
  int mNumRows = 1000;         //build cellLayout support max rows for CellLayout
  
  //Note : Normal start from 0 , Example "if ( i % 4 == 0 ) {//Then ++;}" 
  //                               the column number will be -> 0 , 4 , 8 ..
  private int mWorkSpaceColumns = 4;
  private int mWorkSpaceRows = 100;
  
  /**
   * Default folder grid of 4 columns by 2 rows, read through getColumns and getRow with isFolder
   * true.
   */
  private int mFolerColumns = 4;
  private int mFolderRows = 2;

  private int mWorkSpaceSmallColumns = 4;
  
  int mColumnsWidth = 0;
  int mChildWidth = 0;
  int mGridPadding = 0;
  
  //Drag layer padding left and top, for portrait and landscape.
  private int mDragLayerPaddingLeftPixPortrait = 20;
  private int mDragLayerPaddingLeftPixLandscape = 30;
  
  private int mDragLayerPaddingTopPixPortrait = 20;
  private int mDragLayerPaddingTopPixLandscape = 30;
  
  //For cell height , width on both left and top
  private int mCellHeight = 200;
  private int mCellWidth = 140;
  
  private int mFolderCellMarginLeft = 0;
  private int mFolderCellMarginTop = 0;
  
  private int mFolderDrawIconMargin = 0;
  private int mFolderDrawIconPadding = 8;
  
  private int mFolderIconRowCount = 2;
  private int mFolderIconColumnCount = 2;
  
  /**
   * Starts false, so the landscape padding values are returned until setPortrait(true) is called.
   */
  private boolean mIsPortrait = false;
  
  private int mBitmapRoundPix = 20;
  
  public boolean isPortrait() {
    return mIsPortrait;
  }

  public void setPortrait(boolean mIsPortrait) {
    this.mIsPortrait = mIsPortrait;
  }

  public int getCellHeight() {
    return mCellHeight;
  }

  public void setCellHeight(int mCellHeight) {
    this.mCellHeight = mCellHeight;
  }

  public int getCellWidth() {
    return mCellWidth;
  }

  public void setCellWidth(int mCellWidth) {
    this.mCellWidth = mCellWidth;
  }

  /**
   * These margins default to 0 and are only stored and returned here; no other method in this
   * class reads them.
   */
  public int getmFolderCellMarginLeft() {
    return mFolderCellMarginLeft;
  }

  public void setmFolderCellMarginLeft(int mFolderCellMarginLeft) {
    this.mFolderCellMarginLeft = mFolderCellMarginLeft;
  }

  public int getmFolderCellMarginTop() {
    return mFolderCellMarginTop;
  }

  public void setmFolderCellMarginTop(int mFolderCellMarginTop) {
    this.mFolderCellMarginTop = mFolderCellMarginTop;
  }

  /**
   * Rounds the item count up to whole rows of the workspace or folder column count: with 4
   * columns, 8 items give 2 rows and 9 give 3. A column count set to 0 through the setters makes
   * the modulo throw ArithmeticException.
   */
  public int getScreenRow(int count, boolean isFolder) {
    
    int cell = 1;
    if ( !isFolder ) {
      cell = mWorkSpaceColumns;
    } else {
      cell = mFolerColumns;
    }
    
    return (count % cell == 0) ? count / cell : count / cell + 1;
  }
  
  /**
   * Kept apart from mWorkSpaceColumns; getColumns and getScreenRow never read this value.
   */
  public int getSmallColumns() {
    return mWorkSpaceSmallColumns;
  }
  
  public void setSmallColumns(int col) {
    mWorkSpaceSmallColumns = col;
  }

  public int getmWorkSpaceColumns() {
    return mWorkSpaceColumns;
  }

  public void setmWorkSpaceColumns(int mWorkSpaceColumns) {
    this.mWorkSpaceColumns = mWorkSpaceColumns;
  }

  public int getmWorkSpaceRows() {
    return mWorkSpaceRows;
  }

  public void setmWorkSpaceRows(int mWorkSpaceRows) {
    this.mWorkSpaceRows = mWorkSpaceRows;
  }

  public int getmFolerColumns() {
    return mFolerColumns;
  }

  public void setmFolerColumns(int mFolerColumns) {
    this.mFolerColumns = mFolerColumns;
  }

  public int getFolderRows() {
    return mFolderRows;
  }

  public void setFolderRows(int rows) {
    this.mFolderRows = rows;
  }
  
  /**
   * isFolder false selects the workspace value and true the folder value; getRow follows the same
   * rule.
   */
  public int getColumns(boolean isFolder){
    
    if ( !isFolder ) {
      return mWorkSpaceColumns;
    }
      
    return mFolerColumns;
  }
  
  public int getRow(boolean isFolder){
    if ( !isFolder ) {
      return mWorkSpaceRows;
    }
      
    return mFolderRows;
  }

  public int getmDragLayerPaddingLeftPixPortrait() {
    return mDragLayerPaddingLeftPixPortrait;
  }

  public void setmDragLayerPaddingLeftPixPortrait(
      int mDragLayerPaddingLeftPixPortrait) {
    this.mDragLayerPaddingLeftPixPortrait = mDragLayerPaddingLeftPixPortrait;
  }

  public int getmDragLayerPaddingLeftPixLandscape() {
    return mDragLayerPaddingLeftPixLandscape;
  }

  public void setmDragLayerPaddingLeftPixLandscape(
      int mDragLayerPaddingLeftPixLandscape) {
    this.mDragLayerPaddingLeftPixLandscape = mDragLayerPaddingLeftPixLandscape;
  }

  public int getmDragLayerPaddingTopPixPortrait() {
    return mDragLayerPaddingTopPixPortrait;
  }

  public void setmDragLayerPaddingTopPixPortrait(
      int mDragLayerPaddingTopPixPortrait) {
    this.mDragLayerPaddingTopPixPortrait = mDragLayerPaddingTopPixPortrait;
  }

  public int getmDragLayerPaddingTopPixLandscape() {
    return mDragLayerPaddingTopPixLandscape;
  }

  public void setmDragLayerPaddingTopPixLandscape(
      int mDragLayerPaddingTopPixLandscape) {
    this.mDragLayerPaddingTopPixLandscape = mDragLayerPaddingTopPixLandscape;
  }
  
  /**
   * Follows the orientation flag: with the defaults this gives 20 in portrait and 30 in landscape,
   * and the left padding below works the same way.
   */
  public int getmDragLayerPaddingTopPix() {
    return (isPortrait()) ? mDragLayerPaddingTopPixPortrait  
                : mDragLayerPaddingTopPixLandscape ;
  }
  
  public int getmDragLayerPaddingLeftPix() {
    return (isPortrait()) ? mDragLayerPaddingLeftPixPortrait  
        : mDragLayerPaddingLeftPixLandscape ;
  }

  public int getFolderDrawIconMargin() {
    return mFolderDrawIconMargin;
  }

  public void setFolderDrawIconMargin(int mFolderDrawIconMargin) {
    this.mFolderDrawIconMargin = mFolderDrawIconMargin;
  }

  public int getFolderDrawIconPadding() {
    return mFolderDrawIconPadding;
  }

  public void setFolderDrawIconPadding(int mFolderDrawIconPadding) {
    this.mFolderDrawIconPadding = mFolderDrawIconPadding;
  }

  public int getFolderIconRowCount() {
    return mFolderIconRowCount;
  }

  public void setFolderIconRowCount(int mFolderIconRowCount) {
    this.mFolderIconRowCount = mFolderIconRowCount;
  }

  public int getFolderIconColumnCount() {
    return mFolderIconColumnCount;
  }

  public void setFolderIconColumnCount(int mFolderIconColumnCount) {
    this.mFolderIconColumnCount = mFolderIconColumnCount;
  }

  /**
   * Number of icons drawn in a folder preview, rows times columns: 2 by 2 by default, giving 4.
   */
  public int getFolderDrawIconCounts(){
    return (mFolderIconColumnCount*mFolderIconRowCount);
  }
  
  /**
   * Names longer than QUICK_DIAL_TITLE_LENGTH become their first three characters, "..." and their
   * last two, so "Calendar" becomes "Cal...ar". Names of six characters or fewer are returned
   * unchanged, and a null name throws NullPointerException.
   */
  public String formatQuikcItemTitle(String name){
    StringBuffer buffer = new StringBuffer();
    if (name.length() > QUICK_DIAL_TITLE_LENGTH){
      buffer.append(name.substring(0,3)).append("...").append(name.substring(name.length()-2, name.length()));
      return buffer.toString();
    }
    return name;
  }

  public int getBitmapRoundPix() {
    return mBitmapRoundPix;
  }

  public void setBitmapRoundPix(int mBitmapRoundPix) {
    this.mBitmapRoundPix = mBitmapRoundPix;
  }
}
