/*
 * Prepares the app for each test as its launcher would, on a simulated device: permission, Android
 * id and mounted storage first, then properties, skins, activity manager, database and update
 * manager, then a local HTTP stub over a fresh folder that every plain HTTP request reaches
 * through the JVM proxy properties. After each test the IO worker is drained before the stub stops
 * and the proxy settings and databases are closed, so late work never meets a missing server or
 * closed database. Subclasses put stub files in place with write, read the stub's log with
 * requests, and advance the main looper with idle or waitFor.
 */
package com.mx.garralia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.mx.braretro.LocalIOWorker;
import com.mx.braretro.MxActivityManager;
import com.mx.braretro.SkinResource;
import com.mx.braretro.SqliteDbManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VendorStub;

/**
 * Sets the app's parts up as BrowserActivity does, on a device with writable external storage that
 * granted READ_PHONE_STATE,
 * with the vendor hosts served by the stand-in from a new data folder; closes the database after
 * each test.
 */
public abstract class QuickDialTestBase {
    /**
     * A new temporary folder for every test, so stub data and written files never carry over to
     * the next one.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    /** The stand-in's data folder. */
    protected File data;
    private VendorStub stub;

    @Before
    public void setUpApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // These device settings come before the properties init, which builds the device id, the
        // aid parameter and folders on external storage from them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MxBrowserProperties.getInstance().init(app);
        SkinResource.getInstance().setupSkinResource(app);
        MxActivityManager.getsInstance();
        BrowserDatabase.getInstance().init(app);
        UpdateManager.getInstance().init(app);
        // The host's native graphics fills its JNI class table on first use, and that fill is not
        // thread-safe: when the first use is two worker threads decoding pictures at once, it can
        // abort the JVM ("JniConstants: Class not found"). One decode here, on the test's thread,
        // makes the first use single.
        BitmapFactory.decodeFile(temp.newFile().getPath());
        data = temp.newFolder("vendor");
        startStub();
    }

    @After
    public void tearDownApp() throws InterruptedException {
        // Draining first lets queued IO work finish while the stub and database are still up.
        drainIo();
        stopStub();
        // Clearing the proxy keeps later code from sending requests to a port that is no longer
        // served.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        BrowserDatabase.getInstance().getUserDb();
        SqliteDbManager.getInstance().closeAll();
    }

    /** Serves the data folder, reached through the JVM's proxy settings. */
    protected void startStub() throws IOException {
        // Port 0 lets the stub pick a free port; start returns it, and it becomes the proxy port,
        // so requests to any host name land on the stub.
        stub = new VendorStub(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.start()));
    }

    protected void stopStub() {
        if (stub != null) {
            stub.stop();
            stub = null;
        }
    }

    protected void write(String name, String text) throws IOException {
        File file = new File(data, name);
        // Parent folders are made so nested names such as res/qd.xml work; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in's request log so far. */
    protected String requests() {
        File log = new File(data, "requests.log");
        try {
            // A missing log file reads as an empty string, so contains checks simply fail instead
            // of throwing.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lets the main looper's clock run on by the given time. */
    protected static void idle(long millis) {
        // Robolectric runs every main-looper task whose time falls within the window, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 15-second deadline is wall-clock time; each pass moves looper time 100 ms and sleeps
        // 10 ms so background threads get real time to post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
            Thread.sleep(10);
        }
    }

    /** Waits until the IO worker has run everything queued so far. */
    protected static void drainIo() throws InterruptedException {
        // The latch opens when the worker reaches the task appended at the end of its queue; after
        // 15 seconds without that, the test fails.
        CountDownLatch latch = new CountDownLatch(1);
        LocalIOWorker.getInstance().append(latch::countDown);
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw new AssertionError("IO worker did not drain");
        }
    }
}
