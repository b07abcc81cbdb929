/*
 * Checks the online statistics task. sendFlag allows one send a day. A STAT_OPEN_ONLINE run sends
 * a signed GET and stores today's date under SEND_STATISTICS_ONLINE_DATE. A server that never
 * answers 200 gets three attempts and the date stays unset. storedDate reads that preference and
 * gives an empty string when it is absent.
 */
package com.mx.garralia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mx.beldelix.MD4;
import com.mx.braretro.MxTaskManager;
import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.QuickDialTestBase;
import com.mx.garralia.utils.AppUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MxStatisticTaskTest extends QuickDialTestBase {

    private static String storedDate() {
        return MxBrowserProperties.getInstance().getPreferenceValues(MxStatisticTask.SEND_STATISTICS_ONLINE_DATE, "");
    }

    @Test
    public void onlineStatisticIsVerifiedByItsMd4AndStoresTheDay() throws Exception {
        assertTrue(MxStatisticTask.sendFlag(app));
        assertFalse("once a day", MxStatisticTask.sendFlag(app));
        // Clearing the default shared preferences drops the once-a-day state left by the sendFlag
        // calls above, so the task below may send.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();

        MxTaskManager.getInstance().executeTask(new MxTaskBuilder().createTask(app, null, MxTaskDefine.STAT_OPEN_ONLINE));

        waitFor("stored day", () -> AppUtils.getToday("yyyyMMdd").equals(storedDate()));
        String request = requests().trim();
        assertTrue(request, request.startsWith("GET http://stats-intl.example/phone-1/online?imie=020000000000&ver=1.0&lan=en"));
        // The expected vrf is the MD4 of the whole URL before &vrf=, parameters included, with the
        // salt constant appended.
        int vrf = request.indexOf("&vrf=");
        String signed = request.substring("GET ".length(), vrf);
        assertEquals(MD4.getMD4(signed + "YOUR_STATS_VERIFY_SALT"), request.substring(vrf + "&vrf=".length()));
        assertTrue(MxStatisticTask.getSendFlag());
        // No log line under this tag may contain the device id sent as imie.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MxStatisticTask")) {
            assertFalse("the device ids stay out of the log: " + item.msg, item.msg.contains("020000000000"));
        }
    }

    @Test
    public void statisticTriesThreeTimesAndStoresNothingWithoutA200() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // A local server on a free port answers 503 with no body to every request. Setting
        // http.proxyPort to that port routes the app's HTTP traffic here.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        System.setProperty("http.proxyPort", String.valueOf(refusing.getAddress().getPort()));
        try {
            MxTaskManager.getInstance().executeTask(new MxStatisticTask(app, null, MxTaskDefine.STAT_OPEN_ONLINE));
            waitFor("three tries", () -> tries.get() == 3);
            // The pause gives a fourth attempt time to appear if there were one, so the count
            // proves the limit and not merely a slow retry.
            Thread.sleep(300);
            assertEquals(3, tries.get());
            assertEquals("", storedDate());
        } finally {
            refusing.stop(0);
        }
    }
}
