/*
 * Stateless helpers used across the app: bitmap encoding, decoding, scaling, filling and corner
 * rounding; external storage and screen size queries; the current date; main-thread and network
 * checks; and opening a URL. Since no method keeps state, they can be called in any order.
 * drawableToBitmap is the only one that changes its argument: it resets the drawable's bounds.
 */
package com.mx.garralia.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.mx.beldelix.ConnectionUtility;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * The bitmap as PNG bytes.
     */
    public static byte[] bitmap2byte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The whole encoding is held in
        // memory before the array is copied out.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static boolean canWriteExternalStorage() {
        // Only the fully mounted state counts, so a card that is mounted read-only, absent or
        // shared gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Decodes the image, subsampled by powers of two while it stays at least width x height.
     */
    public static Bitmap compressImaggBytes(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels, so the sample
        // size can be picked before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        // The sample size doubles while the next halving still meets both targets. Example: a
        // 4000x3000 image asked for at 1000x700 goes from 1 to 2 (2000x1500), then to 4
        // (1000x750), and stops there because 4000/8 = 500 is under 1000, so it decodes at about
        // 1000x750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        // This must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * A copy scaled to width x height, filtered when filter is true; null stays null.
     */
    public static Bitmap createBitmapByBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    public static Bitmap createBitmapFromColor(int argb, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        return bitmap;
    }

    public static Bitmap roundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle, drawn in the paint's default opaque colour into a transparent
        // ARGB_8888 bitmap, acts as the mask; radius is used for both corner axes.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask already has alpha, so the mask must be
        // drawn before the bitmap. Anti-aliasing softens the curved edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * The drawable drawn at width x height; null for an empty size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // createBitmap throws IllegalArgumentException for a size under 1, so this check turns
        // that case into null before any allocation.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable keeps these bounds afterwards, which affects how it is drawn anywhere else
        // it is used.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void disableHardWareAcceleration(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Width of the screen in its current orientation, in pixels.
     */
    public static int getCurScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getCurScreenHeight(Context context) {
        // Like getCurScreenWidth, but for height; unlike getScreenRealResolution, this size can
        // leave out system bars.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The whole display in pixels, window decorations included.
     */
    public static Point getScreenRealResolution(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static String getToday(String pattern) {
        // Locale.US keeps digits and month names fixed whatever the device language. A new
        // formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static boolean isInMainThread() {
        // A thread without a looper gets null from myLooper and so counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isNetworkAvailable(Context context) {
        return ConnectionUtility.isNetworkAvailable(context);
    }

    public static boolean isWifiAvailable(Context context) {
        return ConnectionUtility.isWifiNetwork(context);
    }

    /**
     * Opens the URL with an ACTION_VIEW intent.
     */
    public static void openNewUrl(Context context, String url) {
        // If no app can handle the URI, startActivity throws ActivityNotFoundException to the
        // caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
