package com.ixbezo.mobilesecurity;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Keeps the stack trace of an uncaught exception in the app's files dir (crash.log), then hands
 * the exception on to the handler that was installed before.
 */
public class CrashReporter {

    public static final String CRASH_FILE = "crash.log";

    public static void installCrashHandler(Context context) {
        final File crashFile = new File(context.getFilesDir(), CRASH_FILE);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    PrintWriter writer = new PrintWriter(new FileWriter(crashFile));
                    try {
                        throwable.printStackTrace(writer);
                    } finally {
                        writer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
