// Stand-in for Crashlytics Answers in this project (not the real library).
package com.crashlytics.android.answers;

import android.util.Log;

/** The analytics service: logs each event. */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    /** The one instance. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Logs the event. */
    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", event.toString());
    }
}
