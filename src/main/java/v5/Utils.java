package v5;

import android.util.Log;

public final class Utils {

    /**
     * Logs the message as a warning when flag is set, and returns flag.
     */
    public static boolean warnIfInitialized(boolean flag, String message) {
        if (flag) {
            Log.w("AppLog", message);
        }
        return flag;
    }
}
