/*
 * Null-guarded wrapper around Android's ThumbnailUtils, which returns a bitmap of exactly the
 * requested size.
 */
package com.mx.garralia.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class MxThumbnailUtils {

    /**
     * Centre-crops and scales the picture to width x height; null stays null.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return source == null ? null : ThumbnailUtils.extractThumbnail(source, width, height);
    }
}
