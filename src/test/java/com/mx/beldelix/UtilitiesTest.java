/*
 * Robolectric checks of the shared helpers: default preferences written blocking and non-blocking,
 * device and package properties, market URL handling, network type detection, Base64 round trips
 * and thread priority. Each test reads back, through the platform or the helper, what the helper
 * wrote or set.
 */
package com.mx.beldelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.utils.ProcessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest extends QuickDialTestBase {

    @Test
    public void preferencesArePutBlockingOrNot() {
        // All five values are read straight after writing, so the test expects even the
        // non-blocking setters to be visible to a fresh read.
        SharedPrefUtils.setDefaultPreferenceValue(app, "s", "v");
        SharedPrefUtils.setDefaultPreferenceValue(app, "f", 1.5f);
        SharedPrefUtils.setDefaultPreferenceValueNonBlock(app, "i", 4);
        SharedPrefUtils.setDefaultPreferenceValueNonBlock(app, "b", true);
        SharedPrefUtils.setDefaultPreferenceValueNonBlock(app, "l", 9L);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("v", prefs.getString("s", ""));
        assertEquals(1.5f, prefs.getFloat("f", 0), 0);
        assertEquals(4, prefs.getInt("i", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(9L, prefs.getLong("l", 0));
    }

    @Test
    public void propertiesOfTheDeviceAndPackage() {
        // The expected values are those of the test setup: a US English locale, version 1 / "1.0"
        // and SDK 35. An unknown package is expected to give null rather than an exception.
        assertEquals("US", PropertyUtils.getCountryCode(app));
        assertEquals("en", PropertyUtils.getLanguageCode(app));
        assertEquals(1, PropertyUtils.getVersionCode(app));
        assertEquals("1.0", PropertyUtils.getVersionName(app));
        assertNull(PropertyUtils.getPackageInfo(app, "com.example.none", 0));
        assertEquals(35, PropertyUtils.getSdkVersion());
    }

    @Test
    public void marketUrlsAreRecognisedAndOpenedInTheStore() {
        // Both the market: scheme and the play.google.com page count as store URLs, and
        // market.android.com counts as a web URL. No store app is expected to be installed.
        assertTrue(MarketUtils.isPlayStoreURL("market://details?id=com.example"));
        assertTrue(MarketUtils.isPlayStoreURL("https://play.google.com/store/apps/details?id=com.example"));
        assertTrue(MarketUtils.isGooglePlayWebURL("http://market.android.com/details?id=com.example"));
        assertFalse(MarketUtils.isPlayStoreURL("http://example.org/"));
        assertFalse(MarketUtils.isGooglePlayInstalled(app));

        MarketUtils.displayInGooglePlay(app, "com.example");
        // Robolectric records the started intent instead of launching it; the intent must carry
        // the market: URI and be addressed to the store's package.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected wifi network becomes the active one; adding CMWAP to its extra info then
        // flips isCmWap.
        shadowOf(manager).setActiveNetworkInfo(wifi);
        assertTrue(ConnectionUtility.isWifiNetwork(app));
        assertFalse(ConnectionUtility.isCmWap(app));
        shadowOf(wifi).setExtraInfo("CMWAP");
        assertTrue(ConnectionUtility.isCmWap(app));

        // No active network maps to TYPE_DISCONNECTED and to no network being available.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(ConnectionUtility.TYPE_DISCONNECTED, ConnectionUtility.getConnectType(app));
        assertFalse(ConnectionUtility.isNetworkAvailable(app));
    }

    @Test
    public void base64RoundTripsWithoutLineBreaksAndThreadPriorityIsSet() {
        byte[] text = "quick dial \u2713 ".getBytes();
        // 60 bytes encode to 80 characters, which is past the 76-character MIME line length, so an
        // encoder that breaks lines would emit a newline here.
        String encoded = Base64.encodeToString(new byte[60]);
        assertFalse(encoded.contains("\n"));
        // The check mark makes the text multi-byte; both the decode-to-String overload and the
        // byte round trip must restore it unchanged.
        assertEquals("quick dial \u2713 ", Base64.decode(Base64.encodeToString(text), "UTF-8"));
        assertEquals("quick dial \u2713 ", new String(Base64.decode(Base64.encode(text))));

        // Each setter is checked by reading the calling thread's priority right after it.
        ProcessUtils.setThreadLowestPriority();
        assertEquals(android.os.Process.THREAD_PRIORITY_LOWEST, ProcessUtils.getThreadPriority());
        ProcessUtils.setThreadBackgroundPriority();
        assertEquals(android.os.Process.THREAD_PRIORITY_BACKGROUND, ProcessUtils.getThreadPriority());
    }
}
