/*
 * Asks the server over the shared socket for nearby online users and shows them as a swipeable
 * card stack. requestOnlineUsers reads the stored profile from preferences and the location from
 * LocationTracker, sends a "find_nearbyuser" message and registers socketListener for one reply.
 * onResume calls it only while viewState is still 0, and the try-again button calls it at any
 * time. The reply's "onlineUser" array feeds a CardAdapter, and a runnable posted ten seconds
 * later hides the spinner and shows either the stack or the empty-state views. onDestroy sends a
 * "back" message with the user id, and onCreate loads a native banner ad into its container.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obrivan.nearbywhatsapp.BaseApplication;
import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.adapters.CardAdapter;
import com.obrivan.nearbywhatsapp.utils.LocationTracker;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import link.fls.swipestack.SwipeStack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineUserActivity extends AppCompatActivity {

    RelativeLayout progressLayout;
    LinearLayout allUsersButton, tryAgainLayout, noUserLayout;
    TextView noUserText, findText;
    SwipeStack swipeStack;
    /**
     * The coordinates are kept as strings because they go straight into the request JSON and the
     * CardAdapter; both are "" when no location is known.
     */
    String latitude, longitude, userId, userName, mobile, gender, profile, shortMessage;
    /**
     * Replaced by each server reply; the adapter gets the new array in showOnlineUsers.
     */
    JSONArray onlineUsers = new JSONArray();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private NativeBannerAd bannerAd;
    /**
     * viewState moves from 0 to 1 on the first request and is never reset here. currentCardIndex
     * is the position just after the last swiped card.
     */
    int viewState = 0, currentCardIndex;
    Runnable timeoutRunnable;
    /**
     * Created when the activity object is built on the main thread, so posted runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();
    Socket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_user);
        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.online_user_activity));
        noUserLayout = (LinearLayout) findViewById(R.id.nouser);
        allUsersButton = (LinearLayout) findViewById(R.id.alluser);
        progressLayout = (RelativeLayout) findViewById(R.id.progress);
        swipeStack = (SwipeStack) findViewById(R.id.container);
        tryAgainLayout = (LinearLayout) findViewById(R.id.tryagain);
        noUserText = (TextView) findViewById(R.id.tv_nouser);
        findText = (TextView) findViewById(R.id.textFind);

        // A swipe in either direction advances the index the same way; swiping card 0 sets it to
        // 1. When the last card goes, the empty-state views and try-again button appear.
        swipeStack.setListener(new SwipeStack.SwipeStackListener() {
            @Override
            public void onViewSwipedToLeft(int position) {
                currentCardIndex = position + 1;
            }

            @Override
            public void onViewSwipedToRight(int position) {
                currentCardIndex = position + 1;
            }

            @Override
            public void onStackEmpty() {
                noUserText.setText(getResources().getString(R.string.no_more_online_user));
                tryAgainLayout.setVisibility(View.VISIBLE);
                noUserLayout.setVisibility(View.VISIBLE);
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Stack Empty").putContentType("Clicks").putContentId("AS7"));
            }
        });
        allUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnlineUserActivity.this, AllUserActivity.class);
                // Forwards the "user_id" extra this activity was started with, not the id loaded
                // from preferences.
                intent.putExtra("user_id", getIntent().getStringExtra("user_id"));
                startActivity(intent);
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("All OfUser").putContentType("Clicks").putContentId("AS8"));
            }
        });
        tryAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOnlineUsers();
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Try Again").putContentType("Clicks").putContentId("AS9"));
            }
        });


        // The placement id comes from the find_nt string resource; the ad loads independently of
        // the user request.
        bannerAd = new NativeBannerAd(this, getString(R.string.find_nt));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native banner ad's cover image is downloaded and ready to be displayed
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            // Renders the loaded banner at the 120 height type with a light background and appends
            // it to the container; the other callbacks do nothing.
            @Override
            public void onAdLoaded(Ad ad) {

                // Inflate Native Banner Ad into Container
                NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.parseColor("#fcfaed"));
                View adView = NativeBannerAdView.render(OnlineUserActivity.this, bannerAd, NativeBannerAdView.Type.HEIGHT_120, adViewAttributes);

                // Add the Ad view into the ad container.
                LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.native_banner_ad_container);

                nativeAdContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        bannerAd.loadAd();

    }

    /**
     * Runs on the socket's thread and removes itself first, so each request handles one reply. The
     * null checks pass once requestOnlineUsers has run, since it reads these fields with ""
     * defaults. A reply without "onlineUser" throws JSONException and is only logged.
     */
    private Emitter.Listener socketListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("socketvalue4", args[0] + "   ");

            JSONObject resultdata = (JSONObject) args[0];
            socket.off("message", socketListener);
            try {

                if (userId != null && userName != null && mobile != null) {
                    onlineUsers = resultdata.getJSONArray("onlineUser");
                    showOnlineUsers(onlineUsers);
                    Log.e("onlineUser", userId + "   " + userName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The adapter is attached while the stack is still hidden; the reveal happens only when the
     * runnable fires 10000 ms later. An empty array then shows the no-user text and try-again
     * button instead of the stack. Any exception during setup is printed and the runnable is not
     * posted.
     */
    @SuppressLint("SetTextI18n")
    private void showOnlineUsers(final JSONArray onlineUsers) {
        try {
            nearbyAdapter = new CardAdapter(this, onlineUsers, latitude, longitude);
            swipeStack.setAdapter(nearbyAdapter);
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    allUsersButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    if (onlineUsers.length() == 0) {
                        noUserLayout.setVisibility(View.VISIBLE);
                        Log.d("ASD", "Json Arary not zero");
                        noUserText.setText(getResources().getString(R.string.no_online_user));
                        tryAgainLayout.setVisibility(View.VISIBLE);
                        swipeStack.setVisibility(View.GONE);
                    } else {
                        swipeStack.setVisibility(View.VISIBLE);
                    }
                }
            };
            handler.postDelayed(timeoutRunnable, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    CardAdapter nearbyAdapter;

    /**
     * Besides telling the server the user left, this drops the reply listener and any pending
     * reveal runnable so neither touches views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendBackMessage();
        socket.off("message", socketListener);
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Opens the conversation screen of the app in package "com.whatsapp" through an explicit
     * component, passing a "jid" extra. stripSeparators keeps digits and '+', so "+1 555-0100"
     * becomes "+15550100" before the suffix is appended. When the package is missing, a toast is
     * shown instead.
     */
    public static void openWhatsApp(String phoneId, Activity activity) {
        boolean isWhatsappInstalled = isPackageInstalled("com.whatsapp", activity);
        if (isWhatsappInstalled) {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phoneId) + "@s.whatsapp.net");
            activity.startActivity(sendIntent);
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only false case.
     */
    public static boolean isPackageInstalled(String packagename, Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        socket.connect();
        // Later resumes, such as returning from AllUserActivity, keep the cards already shown
        // instead of querying again.
        if (viewState != 1) {
            tryAgainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            requestOnlineUsers();
        }

    }

    /**
     * Resets the stack, the index and every result view so only the spinner shows until the reply
     * and its ten-second runnable arrive. The profile is reread from preferences on each call, so
     * changes saved elsewhere are picked up.
     */
    private void requestOnlineUsers() {
        socket.connect();
        viewState = 1;
        swipeStack.resetStack();
        currentCardIndex = 0;
        swipeStack.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        allUsersButton.setVisibility(View.GONE);
        noUserLayout.setVisibility(View.GONE);
        tryAgainLayout.setVisibility(View.GONE);

        LocationTracker locationStore = new LocationTracker(this);
        if (locationStore.hasLocation()) {
            latitude = String.valueOf(locationStore.latitude);
            longitude = String.valueOf(locationStore.longitude);
        } else {
            latitude = "";
            longitude = "";
        }

        Log.d("ASDD", "Lati--" + latitude + "  Long--" + longitude);

        userId = prefs.getString("user_id", "");
        userName = prefs.getString("user_nickname", "");
        mobile = prefs.getString("user_mobile", "");
        gender = prefs.getString("user_gender", "");
        profile = prefs.getString("user_profile", "");
        shortMessage = prefs.getString("user_shortmsg", "");
        // A missing flag counts as visible.
        String visibleFlag = prefs.getString("visible", "1");
        JSONObject jsonUserInputValue = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            // When the user is not visible, the request still goes out but with an empty "value"
            // object.
            if (visibleFlag.equals("1")) {
                jsonUserInputValue.put("user_id", userId);
                jsonUserInputValue.put("name", userName);
                jsonUserInputValue.put("mobile_no", mobile);
                jsonUserInputValue.put("user_profile", profile);
                jsonUserInputValue.put("user_gender", gender);
                jsonUserInputValue.put("latitude", latitude);
                jsonUserInputValue.put("longitude", longitude);
                jsonUserInputValue.put("short_message", shortMessage);
            }
            jsonObject.put("type", "find_nearbyuser");
            jsonObject.put("value", jsonUserInputValue);
            // A socket that is still connecting keeps the message and sends it once connected.
            socket.on("message", socketListener);
            socket.send(jsonObject.toString().replace("\\/", "/"));
            // apply writes asynchronously; the value stored is the one read from the same key
            // above.
            prefsEditor = prefs.edit();
            prefsEditor.putString("user_shortmsg", shortMessage);
            prefsEditor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"type":"back","value":{"user_id":userId}} without checking the connection. If no
     * request ever ran, userId is null, JSONObject.put drops the key, and "value" is an empty
     * object.
     */
    public void sendBackMessage() {
        JSONObject jsonUserInputValue = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {

            jsonUserInputValue.put("user_id", userId);
            jsonObject.put("type", "back");
            jsonObject.put("value", jsonUserInputValue);
            socket.send(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
