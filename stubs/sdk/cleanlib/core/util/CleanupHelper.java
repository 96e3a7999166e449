package cleanlib.core.util;

import android.content.Context;

import cleanlib.core.callback.CleanupCallback;

/**
 * Stand-in for the maker's ad and cleanup SDK: the cleanup engine is not here, so start reports
 * success at once and prepare does nothing.
 */
public class CleanupHelper {
    public static void start(Context context, CleanupCallback callback) {
        callback.onSuccess();
    }

    public static void prepare(Context context) {
    }
}
