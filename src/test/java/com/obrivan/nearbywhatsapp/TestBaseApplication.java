package com.obrivan.nearbywhatsapp;

import android.provider.Settings;

/**
 * Robolectric uses this in place of BaseApplication. Its device has no ANDROID_ID, which a real
 * device always has, so one is set before BaseApplication reads it.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
