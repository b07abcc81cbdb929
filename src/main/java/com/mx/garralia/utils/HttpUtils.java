package com.mx.garralia.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtils {

    /**
     * Saves the body of the URL to the path; false when nothing was saved.
     */
    public static boolean downloadFile(String url, String savePath) {
        try {
            byte[] body = new MxHttpClient().getBody(url);
            if (body == null) {
                return false;
            }
            OutputStream out = new FileOutputStream(savePath);
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return true;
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
            return body == null ? "" : body;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
