/*
 * Installs itself as the process-wide default uncaught-exception handler, wrapping whichever
 * handler was there before. When a thread dies with an uncaught exception, uncaughtException
 * renders the stack trace to a string. It starts a thread that passes the trace, with device and
 * app fields from MxBrowserProperties, to MxHttpClient.post at DEFAULT_TRACE_URL as name-value
 * pairs. It then forwards the same thread and exception to the wrapped handler. register has to
 * run before any crash it is meant to catch.
 */
package com.mx.lorrivex;

import android.content.Context;
import android.text.format.DateFormat;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.utils.MxHttpClient;
import com.mx.beldelix.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static String LOGTAG = "ExceptionHandler";
    /**
     * The handler that was the default when register ran. Every crash is forwarded to it once the
     * report thread has been started.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public ExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    public static void register(Context context) {
        Thread.UncaughtExceptionHandler curHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (curHandler != null) {
            Log.d(LOGTAG, "current handler class="+curHandler.getClass().getName());
        }
        //direct the traced exception to the own defined exception handler.
        if (!(curHandler instanceof ExceptionHandler)) {
            // Wraps only when the current default is not already an ExceptionHandler, so calling
            // register again does not stack a second reporting layer on top of this one.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(curHandler));
        }
    }

    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Printing into a StringWriter captures the full trace text, including any cause chain,
        // instead of sending it to stderr.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        sendReport(stacktrace);
        defaultExceptionHandler.uncaughtException(t, e);
    }

    private void sendReport(final String errorReport) {

        // The upload runs on its own thread, and any exception there is only printed, so a failed
        // post cannot throw back into the crash path. This method returns as soon as the thread is
        // started.
        new Thread() {
            @Override
            public void run() {
                MxHttpClient httpClient = new MxHttpClient();
                String url = MxBrowserProperties.DEFAULT_TRACE_URL;
                try {
                    httpClient.post(url, reportData2(errorReport));
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @SuppressWarnings("deprecation")
	private List<NameValuePair> reportData2(String errorReport) {
        // Both device_id and imei receive MxBrowserProperties.IMEI, so the IMEI and OLDIMEI fields
        // carry the same value.
        return formatReportData2(
                MxBrowserProperties.CURRENT_PACKAGE_NAME,
                MxBrowserProperties.REVISION,
                MxBrowserProperties.ANDROID_VERSION,
                MxBrowserProperties.PHONE_MODEL,
                MxBrowserProperties.LANGUAGE_CODE,
                MxBrowserProperties.COUNTRY_CODE,
                errorReport,
                MxBrowserProperties.VERSION_CODE,
                MxBrowserProperties.VERSION_NAME,
                MxBrowserProperties.IMEI,
                MxBrowserProperties.IMEI,
                MxBrowserProperties.DEVICE_TYPE);
    }


    private List<NameValuePair> formatReportData2(String package_name,String revision,
            String androidVersion,
            String phoneModel,
            String language,
            String country,
            String stacktrace,
            int package_version,
            String version_name,
            String device_id,
            String imei,
            String device_type){
        List<NameValuePair> dataList = new ArrayList<NameValuePair>();
        dataList.add(new BasicNameValuePair("OS", "1"));
        // All values are sent as strings. The + "" concatenations convert the formatted time, the
        // int version and the possibly null fields, so a null revision or version_name is sent as
        // the text "null".
        dataList.add(new BasicNameValuePair("AT_TIME", DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()) + ""));

        dataList.add(new BasicNameValuePair("PACKAGE_NAME", package_name));
        dataList.add(new BasicNameValuePair("PACKAGE_REVISION", revision + ""));

        dataList.add(new BasicNameValuePair("PHONE_MODEL", phoneModel));
        dataList.add(new BasicNameValuePair("ANDROID_VERSION", androidVersion));
        dataList.add(new BasicNameValuePair("LANGUAGE", language));
        dataList.add(new BasicNameValuePair("COUNTRY", country));

        dataList.add(new BasicNameValuePair("STACK_TRACE", stacktrace));

        dataList.add(new BasicNameValuePair("PACKAGE_VERSION", package_version + ""));
        dataList.add(new BasicNameValuePair("VERSION_NAME", version_name+""));

        dataList.add(new BasicNameValuePair("IMEI", device_id));
        dataList.add(new BasicNameValuePair("OLDIMEI", imei));
        dataList.add(new BasicNameValuePair("DEVICE_TYPE", device_type));

        return dataList;
    }

}
