package com.obrivan.nearbywhatsapp;

/**
 * The app's settings: the key that profile updates carry and the address of the app's server.
 */
public class AppConfig {

    // Sent as "outhkey" with every update_profile request.
    public static final String authKey = "nearby-whatsapp-key";

    // The app's server: the stand-in in stubs/server, on this machine at its port.
    public static String serverUrl = "http://localhost:3000";
}
