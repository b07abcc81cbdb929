/*
 * Works out where each child icon goes inside a folder icon and draws them there. getDrawIconArea
 * gives the areas as rows of columns, getArrayFrom2Array flattens them row by row, and
 * drawFolderIcon pairs icons[i] with areas[i], so the first icons fill the top row from left to
 * right.
 */
package com.mx.garralia.navigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a folder's icon: the children's icons in a small grid over the folder background.
 */
public class MxImageUtils {

    /**
     * The places of the child icons in a width x height icon, in rows and columns as
     * DragFolderSettings gives them, inside its margin and with its padding between them.
     */
    public static Rect[][] getDrawIconArea(int width, int height) {
        DragFolderSettings settings = DragFolderSettings.getInstance();
        int rows = settings.getFolderIconRowCount();
        int columns = settings.getFolderIconColumnCount();
        int margin = settings.getFolderDrawIconMargin();
        int padding = settings.getFolderDrawIconPadding();
        // Width 100, margin 10, padding 4 and 3 columns give (100 - 20 - 8) / 3 = 24, so column 2
        // runs from 10 + 2 * 28 = 66 to 90; any pixels lost to integer division end up at the
        // right and bottom edges.
        int iconWidth = (width - 2 * margin - (columns - 1) * padding) / columns;
        int iconHeight = (height - 2 * margin - (rows - 1) * padding) / rows;
        Rect[][] areas = new Rect[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int left = margin + column * (iconWidth + padding);
                int top = margin + row * (iconHeight + padding);
                areas[row][column] = new Rect(left, top, left + iconWidth, top + iconHeight);
            }
        }
        return areas;
    }

    /**
     * The rows one after another.
     */
    public static Rect[] getArrayFrom2Array(Rect[][] areas) {
        int count = 0;
        for (Rect[] row : areas) {
            count += row.length;
        }
        Rect[] flat = new Rect[count];
        int i = 0;
        for (Rect[] row : areas) {
            for (Rect area : row) {
                // Row-major: the area at row r, column c lands at r * columns + c.
                flat[i++] = area;
            }
        }
        return flat;
    }

    /**
     * The background, if any, at width x height with each icon drawn into its area; null slots
     * stay empty. Null for an empty size.
     */
    public static Bitmap drawFolderIcon(Bitmap[] icons, Bitmap background, int width, int height, Rect[] areas) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        // ARGB_8888 starts fully transparent, so without a background only the icons show.
        Bitmap folderIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(folderIcon);
        if (background != null) {
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
        }
        // Icons beyond the number of areas, and areas beyond the icons, are skipped.
        for (int i = 0; i < icons.length && i < areas.length; i++) {
            if (icons[i] != null) {
                // A null source rectangle scales the whole icon into its area.
                canvas.drawBitmap(icons[i], null, areas[i], null);
            }
        }
        return folderIcon;
    }
}
