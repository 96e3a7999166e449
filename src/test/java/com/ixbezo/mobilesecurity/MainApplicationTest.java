/*
 * Checks that starting MainApplication counts the files under external storage into TOTAL_SCAN,
 * and that the crash handler in place afterwards writes the stack trace to crash.log in the files
 * dir and passes the crash on.
 */
package com.ixbezo.mobilesecurity;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixbezo.mobilesecurity.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startCountsStorageFilesAndKeepsCrashes() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "sub/deeper").mkdirs();
        // Three files at three depths, so a count of 3 shows that subdirectories are searched.
        for (String name : new String[]{"a.txt", "sub/b.txt", "sub/deeper/c.txt"}) {
            Files.write(new File(storage, name).toPath(), name.getBytes());
        }
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before app.onCreate() so that a handler set up there keeps this one as the
        // handler to pass on to; it records the throwable instead of ending the test.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn[0] = throwable;
            }
        });
        try {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            app.onCreate();
            AppTestSupport.waitFor(() -> Integer.valueOf(3).equals(PreferenceStore.getValue("TOTAL_SCAN", 0)));

            RuntimeException crash = new IllegalStateException("crash for the report");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            String report = new String(Files.readAllBytes(new File(app.getFilesDir(), CrashReporter.CRASH_FILE).toPath()));
            assertTrue(report.contains("IllegalStateException: crash for the report"));
            // The trace holds this method's name because the exception was created here.
            assertTrue(report.contains("MainApplicationTest.startCountsStorageFilesAndKeepsCrashes"));
        } finally {
            // Restores the JVM-wide handler so later tests run with the original one.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
