package cleanlib.core.util;

import android.content.Context;

/**
 * Stand-in for the maker's ad and cleanup SDK: there is no cleanup engine to schedule, so both
 * calls do nothing.
 */
public class CleanupUtils {
    public static void scheduleCleanup(Context context) {
    }

    public static void scheduleNotifications(Context context) {
    }
}
