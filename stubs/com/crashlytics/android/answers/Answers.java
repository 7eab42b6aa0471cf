/*
 * Stand-in for the Answers analytics service (an outside service that is not rebuilt here): a
 * custom event is written to the log instead of being sent anywhere.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
