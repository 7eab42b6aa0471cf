package com.velrevel.mediatoolbox;

import android.util.Log;

import com.velrevel.mediatoolbox.tools.AppSettings;

/**
 * Writes to the log only while the "show_debug_log" setting is on; the tag is the caller's class
 * name, or the caller itself when it is a string.
 */
public class DebugLog {

    public static void debug(Object caller, Object message) {
        // Calls made before VelreVel.onCreate sets the instance return here, before AppSettings is
        // touched.
        if (VelreVel.getInstance() == null || !AppSettings.getInstance().getBoolean("show_debug_log", false)) {
            return;
        }
        // A null caller throws here.
        String tag = caller instanceof String ? (String) caller : caller.getClass().getSimpleName();
        if (message instanceof Throwable) {
            Log.d(tag, "", (Throwable) message);
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }
}
