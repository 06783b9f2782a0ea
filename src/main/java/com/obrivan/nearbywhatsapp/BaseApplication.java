package com.obrivan.nearbywhatsapp;

import android.app.Application;
import android.provider.Settings;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Holds the device id sent with a login and the one socket to the app's server that all screens
 * share. Screens call connect() on it themselves.
 */
public class BaseApplication extends Application {

    public static String DEVICE_ID;
    private Socket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public Socket getSocket() {
        if (socket == null) {
            // A manager of its own, so the socket is shared with nothing outside this application.
            IO.Options options = new IO.Options();
            options.forceNew = true;
            try {
                socket = IO.socket(AppConfig.serverUrl, options);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }
}
