// Stand-in for Facebook Audience Network in this project (not the real library).
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        Log.i("AudienceNetwork", "Stand-in ad service initialized (no network)");
    }
}
