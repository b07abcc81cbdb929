/*
 * Checks what MxBrowserProperties holds once the shared setup has run init: fixed build, locale
 * and device values, a config URL built from them, download and icon folders made on external
 * storage, and the channel stored in its properties. A second test covers placeholder
 * substitution, the feedback and help URLs, region detection under switched default locales, the
 * base statistics object and a preference round trip.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mx.beldelix.StringUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MxBrowserPropertiesTest extends QuickDialTestBase {

    @Test
    public void initFillsTheDeviceBuildChannelAndDirectories() {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals("1001", MxBrowserProperties.CHANNEL_ID);
        assertEquals("1001", MxBrowserProperties.AD_CHANNEL_ID);
        assertEquals("r1", MxBrowserProperties.REVISION);
        assertEquals("2026-12-16", MxBrowserProperties.RELEASE_DATE);
        assertEquals(1, MxBrowserProperties.VERSION_CODE);
        assertEquals("1.0", MxBrowserProperties.VERSION_NAME);
        assertEquals("en", MxBrowserProperties.LANGUAGE_CODE);
        assertEquals("US", MxBrowserProperties.COUNTRY_CODE);
        assertEquals("phone", MxBrowserProperties.DEVICE_TYPE);
        assertEquals(app.getFilesDir().getAbsolutePath(), MxBrowserProperties.FILES_DIR);
        assertEquals("http://mm.vendor-intl.example/mxbrowser/update.jsp?source_type=phone&channelid=1001&revision=r1"
                + "&version_code=1&language=en&country=US&update_version=1&imei=020000000000", MxBrowserProperties.CONFIG_URL);
        // init creates the download folder itself, which is why the directory check passes without
        // the test making it; the path ends in a slash.
        assertEquals(external + "/MxBrowser/Downloads/", MxBrowserProperties.getInstance().getDefaultDownloadPath());
        assertTrue(new File(external + "/MxBrowser/Downloads/").isDirectory());
        // .nomedia is expected as a folder, not a file, inside the recommend-icons folder.
        assertTrue(new File(MxBrowserProperties.MX_QUICKDIAL_RECOMMEND_ICONS_DIR, ".nomedia").isDirectory());
        assertEquals("1001", MxBrowserProperties.getInstance().getProperties().getString("channelId", ""));
    }

    @Test
    public void parametersDeviceIdUrlsAndRegion() throws Exception {
        MxBrowserProperties props = MxBrowserProperties.getInstance();
        // The expected device id is the MD5 of the same digits the config URL sends as imei, with
        // a fixed suffix appended.
        String deviceId = StringUtils.getMD5("020000000000".getBytes()) + "75f80000";
        // Each %key% is swapped for a property: channel, device type, the Android id set by the
        // base setup, language and device id; text outside the placeholders stays as written.
        assertEquals("pn=1001&dev=phone&aid=9774d56d682e549c&lang=en&did=" + deviceId,
                props.fillParameters("pn=%channelid%&dev=%source_type%&aid=%aid%&lang=%lan%&did=%device_id%"));
        assertEquals("http://mm.vendor-cn.example/feedback/feedback.php?deviceid=020000000000&action=check&lang=en",
                MxBrowserProperties.getFeedBackCheckURL());
        assertEquals("http://mm.vendor-intl.example/helpcenter/help/", props.getHelpUrl());
        assertFalse(props.isCnRegion());
        // isCnRegion reads the default locale at call time: zh_CN counts, zh_TW does not. The
        // finally restores US so the later assertions and other tests still see English.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertTrue(props.isCnRegion());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertFalse("zh_TW", props.isCnRegion());
        } finally {
            Locale.setDefault(Locale.US);
        }
        JSONObject base = props.prepareBaseStasticsData();
        // The statistics language is language and country, lower-cased and joined by a dash.
        assertEquals("en-us", base.getString("l"));
        assertEquals("1001", base.getString("pn"));
        props.setPreferenceValues("k", 3);
        assertEquals(3, props.getPreferenceValues("k", 0));
    }
}
