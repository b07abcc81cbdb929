/*
 * Maps grid cells to linear indexes by storing one "X=x:Y=y" key per cell in a list, so a cell's
 * index is its key's position in that list. Lookups format the coordinates and search the list for
 * that key. The reverse path parses a stored key back into an {x, y} array. The list is filled
 * once, by the constructor, and nothing else clears it.
 */
package com.mx.garralia.navigation;

import java.util.ArrayList;

/**
 * This class use for convert physical position to logic position on x*y
 */
class CellManager {

  private ArrayList<String> mIndexList = new ArrayList<String>();
  private int mRow;
  private int mColum;
  
  public CellManager() {
    mIndexList.clear();
    allAppCell();
  }
  
  public CellManager(int columns, int rows) {
    mIndexList.clear();
    mRow = rows;
    mColum = columns;
    allAppCell(columns, rows);
  }
  
  private void allAppCell() {
    for (int i = 0; i < mRow * mColum; i++) {
      int cellX = ( i % mRow );
      int cellY = ( i / mColum );
      addIndexList(cellX, cellY);
    }
  }
  

  /**
   * Fills row by row, so with 4 columns and 2 rows cell (1,1) is added sixth and gets index 5.
   */
  private void allAppCell(int columns, int rows) {
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        int cellX = j;
        int cellY = i;
        addIndexList(cellX, cellY);
      }
    }
  }
  
  public int getIndexList(int cellX, int cellY) {
    // Returns -1 when no cell with these coordinates was added.
    return mIndexList.indexOf(converStringForXY(cellX, cellY));
  }

  public void addIndexList(int cellX, int cellY) {
    mIndexList.add(converStringForXY(cellX, cellY));
  }

  public String converStringForXY(int cellX, int cellY) {
    return new StringBuilder().append("X=").append(cellX).append(":Y=").append(cellY).toString();
  }
  
  public int getIndexListForArray(int[] cellArray) {
      // Only a two-element {x, y} array is looked up; any other length returns -1 without
      // searching.
      if (cellArray.length == 2) {
      return mIndexList.indexOf(converStringForXY(cellArray[0],  cellArray[1]));
    }
    return -1;
  }

  public int[] getIndexParamsFromIndex(int index) {
    int[] arr = new int[2];
    String str = null;
    // An index past the end is clamped to the last cell, so 20 on an 8-cell grid returns the last
    // cell's coordinates; an empty list or a negative index makes get throw.
    if (index >= mIndexList.size()) {
      str = mIndexList.get(mIndexList.size() - 1);
      return getCellArrayValue(str);
    } else {
      str = mIndexList.get(index);
      return getCellArrayValue(str);
    }
  }

  public int[] getCellArrayValue(String str) {
    // Splits "X=1:Y=1" into "X=1" and "Y=1", then parses the text after each "=", giving {1, 1}.
    String[] sArray = str.split(":");
    int[] intArray = new int[sArray.length];
    for (int i = 0; i < sArray.length; i++) {
      int index = sArray[i].indexOf("=");
      intArray[i] =Integer.valueOf(sArray[i].substring(index+1));
    }
    return intArray;
  }

  public String getStringValue(int index) {
    return mIndexList.get(index);
  }

  public int getCount() {
    return mIndexList.size();
  }
}
