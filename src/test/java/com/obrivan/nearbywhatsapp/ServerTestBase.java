package com.obrivan.nearbywhatsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.obrivan.nearbywhatsapp.Activities.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the server stand-in (stubs/server) once per run on a free port, so no server left from
 * an earlier run answers, points the app at it, and closes each test's socket afterwards.
 */
public abstract class ServerTestBase {

    /**
     * This is set once under the class lock and then shared by every test and by OtherUser; it is
     * null until the first test starts.
     */
    private static String serverUrl;
    /**
     * The list is static so closeSocket can reach sockets opened by any OtherUser; every one is
     * disconnected and the list emptied after each test.
     */
    private static final List<Socket> otherSockets = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        synchronized (ServerTestBase.class) {
            // The check runs under the class lock, so two tests starting together cannot launch
            // two servers.
            if (serverUrl == null) {
                int port;
                // Binding port 0 lets the system pick a free port, which is released again for the
                // server to take.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                ProcessBuilder builder = new ProcessBuilder("node", "server.js", "--exit-with-stdin")
                        .directory(new File("stubs/server")).redirectErrorStream(true);
                builder.environment().put("PORT", String.valueOf(port));
                Process server = builder.start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
                String line;
                do {
                    line = output.readLine();
                    // Error output is merged in, so the startup line may come from either stream;
                    // if the output ends before a "listening" line, the run fails.
                    assertTrue("the server stand-in did not start", line != null);
                } while (!line.contains("listening"));
                // The remaining output is read and dropped on its own thread, so a full pipe
                // cannot stall the server.
                new Thread(() -> output.lines().forEach(l -> { })).start();
                serverUrl = "http://localhost:" + port;
            }
        }
        AppConfig.serverUrl = serverUrl;
        // Robolectric's networks have no type names, which MainActivity.isNetworkAvailable reads.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : network.getAllNetworkInfo()) {
            // Wi-Fi networks get "WIFI" and every other type gets "MOBILE".
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    @After
    public void closeSocket() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket().disconnect();
        otherSockets.forEach(Socket::disconnect);
        otherSockets.clear();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 passes of an idle plus a 50 ms sleep, about ten seconds; idling lets work
        // queued on the main looper run between sleeps.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check after the loop, so a condition met on the final pass still
        // passes, and one never met fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Closes the app's socket, as a lost connection does; the screens connect it again. */
    public static void dropConnection() throws InterruptedException {
        Socket socket = ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket();
        socket.disconnect();
        // Returns only once the socket reports itself disconnected, so the next tap meets a closed
        // socket.
        waitFor(() -> !socket.connected());
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Lets the app read the location and puts the device at the place. */
    public static void placeDevice(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
    }

    /** Fills in the sign-up form of a new MainActivity, once its socket is connected. */
    public static MainActivity signUpForm(String name, boolean female) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form is filled only after the app's socket reports connected, which can take several
        // looper passes.
        waitFor(() -> ((BaseApplication) main.getApplication()).getSocket().connected());
        ((EditText) main.findViewById(R.id.edname)).setText(name);
        // The boolean picks the female or the male button before the login tap.
        main.findViewById(female ? R.id.femalebtn : R.id.malebtn).performClick();
        main.findViewById(R.id.login).performClick();
        return main;
    }

    /** Signs up through MainActivity and the sign-in stand-in's screen; returns the stored user id. */
    public static String signUp(String name, boolean female, String number) throws InterruptedException {
        verifyNumber(signUpForm(name, female), number);
        waitFor(() -> !prefs().getString("user_id", "").isEmpty());
        // Clearing the started activities drops the home screen that sign-up opened, so a test's
        // next getNextStartedActivity sees only what it started itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return prefs().getString("user_id", "");
    }

    /** Answers the sign-in stand-in's screen that the caller started: the number, or back when null. */
    public static void verifyNumber(Activity caller, String number) {
        // The caller must have started a screen for result; its intent is used both to build that
        // screen and to send the result back.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        AccountKitActivity screen = Robolectric.buildActivity(AccountKitActivity.class, started).setup().get();
        if (number == null) {
            screen.onBackPressed();
        } else {
            ((EditText) screen.findViewById(AccountKitActivity.PHONE_INPUT_ID)).setText(number);
            screen.findViewById(AccountKitActivity.VERIFY_BUTTON_ID).performClick();
        }
        ShadowActivity result = shadowOf(screen);
        // The screen's result code and data go back to the caller under the same intent, as the
        // platform would deliver them.
        shadowOf(caller).receiveResult(started, result.getResultCode(), result.getResultIntent());
    }

    /** Another person's phone: its own socket to the server, speaking as the app does. */
    public static class OtherUser {

        public final Socket socket;
        /**
         * Every incoming "message" is queued here in arrival order, and ask takes the next one as
         * its answer.
         */
        private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        /**
         * Filled from the login answer's "value.user_id" and sent with each search.
         */
        public String id;

        /** Signs up with the number. */
        public OtherUser(String name, String number, String gender) throws Exception {
            socket = IO.socket(serverUrl);
            socket.on("message", args -> answers.add((JSONObject) args[0]));
            // The listener is attached before connecting, so an early message is not lost.
            socket.connect();
            otherSockets.add(socket);
            // The number doubles as "device_id", and "registration_token" is always "1".
            id = ask("login", new JSONObject().put("device_id", number).put("registration_token", "1")
                    .put("nickname", name).put("mobileno", number).put("gender", gender))
                    .getJSONObject("value").getString("user_id");
        }

        public JSONObject ask(String type, JSONObject value) throws Exception {
            socket.send(new JSONObject().put("type", type).put("value", value).toString());
            // Waits up to ten seconds; no answer fails the test with the request type named.
            JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
            assertTrue("no answer to " + type, answer != null);
            return answer;
        }

        /** Goes online with its record and returns the other online users. */
        public JSONArray findNearby(String name, String number, String gender, String latitude, String longitude,
                                    String message) throws Exception {
            // user_profile is always sent empty; the answer's "onlineUser" array lists the other
            // online users.
            return ask("find_nearbyuser", new JSONObject().put("user_id", id).put("name", name).put("mobile_no", number)
                    .put("user_profile", "").put("user_gender", gender).put("latitude", latitude)
                    .put("longitude", longitude).put("short_message", message)).getJSONArray("onlineUser");
        }
    }
}
