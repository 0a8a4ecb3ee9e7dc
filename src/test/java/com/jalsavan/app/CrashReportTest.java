package com.jalsavan.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionLeavesItsStackTraceAndReachesThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        RuntimeException crash = new IllegalStateException("falha de teste");
        try {
            CrashReport.install(app);
            Thread thread = new Thread(() -> { throw crash; }, "tocador");
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashReport.FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("tocador · " + BuildConfig.VERSION_NAME + "\n"
                + "java.lang.IllegalStateException: falha de teste\n\tat com.jalsavan.app.CrashReportTest"));
        assertSame(crash, handed[0]);
    }
}
