/*
 * Runs the launcher activity once for a person to look at, with no assertions: it grants the same
 * device conditions as the shared test base, points the JVM proxy at a local stub serving a chosen
 * folder, builds BrowserActivity, and advances the main looper for a while so start-up network
 * work can finish. It then stops the stub, prints each tile's title from the workspace grid and
 * renders the window's decor view into a PNG.
 */
package com.mx.garralia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.mx.garralia.navigation.DragCellLayout;
import com.mx.garralia.navigation.MxQuickItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VendorStub;

/**
 * Host runner, not a test (the test run leaves it out): starts the launcher activity in
 * Robolectric, with the vendor stand-in serving the folder named by -Dquickdial.data (default
 * stubs/data), lets the start-up sync run, prints the titles of the tiles and writes a screenshot
 * of the window to target/quickdial.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartQuickDial {

    @Test
    public void start() throws Exception {
        // What a device has: the phone-state permission granted, an Android id, mounted storage.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The quickdial.data system property chooses the served folder; port 0 lets the stub
        // choose a free port, which start returns.
        VendorStub stub = new VendorStub(new File(System.getProperty("quickdial.data", "stubs/data")), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.start()));

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // 80 rounds of 100 ms looper time and 50 ms real sleep give 8 seconds of simulated time
        // and 4 seconds of real time for the start-up sync.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        stub.stop();

        DragCellLayout cells = activity.findViewById(R.id.qd_workspace_cell);
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Every child of the workspace grid is cast to MxQuickItemView; a child of another
            // type would throw ClassCastException.
            System.out.println("tile " + (i + 1) + ": " + ((MxQuickItemView) cells.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the qualifiers make the screen 360 by
        // 640 dp, which at xhdpi's factor of 2 is 720 by 1280 pixels.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File png = new File("target/quickdial.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
