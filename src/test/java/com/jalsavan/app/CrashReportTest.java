/*
 * Checks that an uncaught exception on another thread leaves a report file and is then passed on
 * to the default handler that was in place before the app started. A static recorder handler is
 * installed before the application object exists, so the app's crash handler wraps it. The
 * recorder stores the throwable in handed. The original default handler is put back after the
 * class, so the order of the two hooks matters.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static Thread.UncaughtExceptionHandler saved;
    /**
     * One slot, written by the recorder handler; the test compares its content by identity with
     * the thrown exception.
     */
    private static final Throwable[] handed = new Throwable[1];

    /** Runs before Robolectric starts JalsavanApp, which installs the recorder over this handler. */
    @BeforeClass
    public static void previousHandler() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
    }

    @AfterClass
    public static void restore() {
        // Without this, later test classes in the same JVM would keep the recorder as their
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void anUncaughtExceptionLeavesItsStackTraceAndReachesThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeException crash = new IllegalStateException("falha de teste");
        Thread thread = new Thread(() -> { throw crash; }, "tocador");
        thread.start();
        // The uncaught handler runs on the dying thread before join returns, so both the file and
        // handed[0] are filled by the time they are read.
        thread.join();
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashReport.FILE).toPath()),
                StandardCharsets.UTF_8);
        // Expected layout: thread name, a middle dot, the build's version name, a newline, then a
        // stack-trace header and a first frame inside this test class.
        assertTrue(text, text.startsWith("tocador · " + BuildConfig.VERSION_NAME + "\n"
                + "java.lang.IllegalStateException: falha de teste\n\tat com.jalsavan.app.CrashReportTest"));
        assertSame(crash, handed[0]);
    }
}
