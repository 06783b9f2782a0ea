package com.obrivan.nearbywhatsapp;

import android.app.Application;
import android.provider.Settings;

import java.net.URI;

import io.socket.client.Manager;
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
            // Screens call connect() often; socket.io-client sends the namespace's CONNECT again
            // when that falls between the transport opening and the answer to the first one, and
            // a socket.io 4 server closes the connection for it. An active socket waits instead.
            Manager.Options options = new Manager.Options();
            socket = new Socket(new Manager(URI.create(AppConfig.serverUrl), options), "/", options) {
                @Override
                public Socket open() {
                    return isActive() && !connected() ? this : super.open();
                }
            };
        }
        return socket;
    }
}
