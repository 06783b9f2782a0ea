// Stand-in for Crashlytics Answers in this project (not the real library).
package com.crashlytics.android.a;

import android.util.Log;

/** The analytics service: logs each event. */
public class b {

    private static final b INSTANCE = new b();

    private b() {
    }

    /** The one instance. */
    public static b c() {
        return INSTANCE;
    }

    /** Logs the event. */
    public void a(m event) {
        Log.i("Answers", event.toString());
    }
}
