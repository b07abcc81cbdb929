/*
 * Checks that ExceptionHandler.register installs a default uncaught-exception handler only once,
 * even when called twice. An exception on another thread must reach the handler installed before
 * it and also be posted as a crash report. The earlier default handler is restored in finally, so
 * later tests keep the JVM's own.
 */
package com.mx.lorrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mx.garralia.QuickDialTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest extends QuickDialTestBase {

    @Test
    public void uncaughtExceptionIsReportedThenHandedToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A collecting handler plays the previous default, so the test can see what register hands
        // on instead of the thread dying with the usual output.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            ExceptionHandler.register(app);
            Thread.UncaughtExceptionHandler registered = Thread.getDefaultUncaughtExceptionHandler();
            ExceptionHandler.register(app);
            assertSame("registering again does not wrap it twice", registered, Thread.getDefaultUncaughtExceptionHandler());

            Thread failing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            failing.start();
            // join makes sure the handler has run before the list is read. The report is sent
            // later, hence the polling below.
            failing.join();

            assertEquals("boom", handedOn.get(0).getMessage());
            waitFor("report", () -> requests().contains("bugreport.php"));
            String report = requests();
            // The report is a form POST, and the stack trace is URL-encoded, so ": " shows as
            // %3A+.
            assertTrue(report, report.startsWith("POST http://mm.vendor-cn.example/bugcollect/bugreport.php OS=1&AT_TIME="));
            assertTrue(report, report.contains("&PACKAGE_NAME=com.mx.garralia&PACKAGE_REVISION=r1&"));
            assertTrue(report, report.contains("&STACK_TRACE=java.lang.IllegalStateException%3A+boom"));
            assertTrue(report, report.contains("&DEVICE_TYPE=phone"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
