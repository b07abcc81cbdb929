/*
 * One-call HTTP helpers. Each builds a fresh MxHttpClient per request and turns any exception into
 * a fixed fallback, so callers never handle IOException.
 */
package com.mx.garralia.utils;

import com.mx.beldelix.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtils {

    /**
     * Saves the body of the URL to the path; false when nothing was saved.
     */
    public static boolean downloadFile(String url, String savePath) {
        try {
            byte[] body = new MxHttpClient().getBody(url);
            // The && skips saving entirely when there is no body.
            return body != null && FileUtils.saveFile(body, new File(savePath));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The body text, or null when there is none (no URL, no server, not 200).
     */
    public static String getBodyString(String url) {
        try {
            return new MxHttpClient().getBodyString(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the pairs as a form; the body text, or "" when there is none.
     */
    public static String postParameters(String url, List<NameValuePair> params) {
        try {
            String body = new MxHttpClient().post(url, params);
            // A non-200 answer and a failure both end as "", so callers can't tell either from a
            // genuinely empty body.
            return body == null ? "" : body;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
