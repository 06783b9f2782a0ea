/*
 * Shows the user's stored profile, keeps their visibility on the server in step with a switch, and
 * opens the nearby-user list once network, permission and location checks pass. Profile values are
 * read from the "preferences" file on each resume, and the short message typed here is written
 * back before the list opens. Visibility changes go out as an "update_profile" message over the
 * shared socket. A one-shot "message" listener takes the reply, stores the server's value and
 * shows its dialog on the main thread. Around this sit an in-app update check, run at most once
 * every six whole days, a logout that clears all preferences, and a native banner ad.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import io.socket.emitter.Emitter;
import io.socket.client.Socket;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obrivan.nearbywhatsapp.AppConfig;
import com.obrivan.nearbywhatsapp.BaseApplication;
import com.obrivan.nearbywhatsapp.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FindUserActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so that onAdLoaded renders the same ad object that loadAd filled.
     */
    private NativeBannerAd nativeBannerAd;
    /**
     * Opened on the "preferences" file in onCreate; the logout dialog clears that same file, while
     * loadUserProfile, openOnlineUsers, onActivityResult and the socket reply read or write it.
     */
    public SharedPreferences prefs;
    LinearLayout findUserButton;
    ImageView logoutButton, editProfileButton,infoButton, menuButton,emojiButton;
    Switch visibilitySwitch;
    CircularImageView profileImage;
    TextView userNameText;
    EditText shortMsgEdit;
    Runnable profileUpdateRunnable;
    /**
     * Preference key holding the time in milliseconds of the last in-app update check;
     * checkUpdateReminder reads it and rewrites it.
     */
    String updateCheckKey = "updatt";
    /**
     * Becomes true once requestLocationSettings has run, after which openOnlineUsers stops
     * checking whether location is on.
     */
    boolean locationRequested = false;
    /**
     * Copied from preferences by loadUserProfile on each resume; userVisible is "0" for hidden,
     * and any other value, including the default "1", counts as visible.
     */
    String  userId, userNickname, userMobile, userGender, userProfileUrl, userShortMsg, userVisible;
    Socket socket;
    public Context context;
    RelativeLayout rootLayout, findUserLayout;
    AppUpdateManager appUpdateManager;
    String logTag = "RTGF";
    /**
     * Avatar drawables, eight per gender, used by loadUserProfile when no profile URL is stored.
     */
    Integer[] maleImageIds, femaleImageIds;

    /**
     * isChecked is ignored because updateVisibility reads the switch itself; passing false lets
     * the switch alone decide the value sent.
     */
    CompoundButton.OnCheckedChangeListener visibilityChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateVisibility(false);
        }
    };

    /**
     * Registered in startInAppUpdate; once a flexible update has finished downloading, it asks the
     * user whether to install it now.
     */
    InstallStateUpdatedListener appUpdateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState installState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED)
                showDialogForUpdate();
        }
    };


    /**
     * Reports whether any location source is turned on, using LOCATION_MODE on KitKat and later
     * and the allowed-providers list before that.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starts as OFF, so a missing setting makes the method return false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, an empty or null provider list means location is off.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Static so it can be called with any context; the negative button only closes the dialog.
     */
    public static void showRatingDialog(final Context context) {
        AlertDialog.Builder rateDialog = new AlertDialog.Builder(context);
        //set title
        rateDialog.setTitle(R.string.app_ratings_prompt_title)
                //set message for dialog
                .setMessage(R.string.app_ratings_prompt_message)
                .setNegativeButton(R.string.app_ratings_prompt_rate_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                //go to Play store
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the app's store page through a market: URI; if no app can
                            // handle it, the exception is swallowed and nothing happens.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception ignored) {
                        }
                    }
                });
        rateDialog.create().show();
    }

    /**
     * Asks location services whether high-accuracy location, at 10 s intervals and 5 s at fastest,
     * can be served, and routes the answer through the switch below.
     */
    private void requestLocationSettings(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks that the settings-resolution dialog be shown to the user.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult settingsResult) {
                // The client is only needed for this one check, so it is released as soon as the
                // result arrives.
                googleApiClient.disconnect();
                final Status status = settingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(logTag, "All location settings are satisfied.");
                        // openOnlineUsers checks the network again; by now locationRequested is
                        // normally true, so it goes on to the list.
                        openOnlineUsers(userId);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(logTag, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Request code 123 is handled in onActivityResult, which opens the
                            // list whether the user accepts or declines.
                            status.startResolutionForResult(FindUserActivity.this, 123);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(logTag, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
        // Set right after the check is started, not when its result arrives, so a second tap on
        // the find button skips location handling.
        locationRequested = true;
    }


    /**
     * Called from onStart; it runs the update check only when more than five whole days have
     * passed since the stored timestamp.
     */
    private void checkUpdateReminder() {

        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        long previous = prefs.getLong(updateCheckKey, 0);

        long diff = currentTime - previous;
        // TimeUnit.convert truncates, so 5 days and 23 hours gives 5 and does not trigger, while 6
        // days and 1 hour gives 6 and does. With no stored value, previous is 0 and the gap is the
        // whole epoch time, so the first start always triggers.
        int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        Log.d("ASD", previous + "-Days Diffrent--}" + days);

        if (days > 5) {
            startInAppUpdate();
            SharedPreferences.Editor editor = prefs.edit();
            // The timestamp is saved when the check starts, whatever the outcome, so the next
            // check waits another six days.
            editor.putLong(updateCheckKey, c.getTimeInMillis());
            editor.apply();
        }

    }

    /**
     * Creates the update manager, registers the download listener before the info task finishes,
     * and starts a flexible update only when one is available.
     */
    private void startInAppUpdate() {

        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateManager.registerListener(appUpdateListener);
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only the flexible type is started; if only an immediate update is allowed,
                // nothing happens.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        try {

                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, FindUserActivity.this, 437);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
            }
        });


    }


    /**
     * Offers to install an already downloaded update; cancel just closes the dialog and leaves the
     * download pending.
     */
    private void showDialogForUpdate() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Installs the downloaded update; appUpdateManager is set because this
                        // dialog is only reached through its listener.
                        appUpdateManager.completeUpdate();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FindUserActivity.this);
        builder.setMessage(getResources().getString(R.string.update_app)).setPositiveButton("UPDATE", dialogClickListener).setNegativeButton("CANCEL", dialogClickListener).show();
    }

    /**
     * Refreshes the fields and widgets from preferences; onResume calls it, so edits made in other
     * screens show up when this one returns.
     */
    private void loadUserProfile() {
        userId = prefs.getString("user_id", "");
        userNickname = prefs.getString("user_nickname", "");
        userMobile = prefs.getString("user_mobile", "");
        userGender = prefs.getString("user_gender", "");
        userProfileUrl = prefs.getString("user_profile", "");
        // Missing keys fall back to empty strings, except the short message and visibility, which
        // have their own defaults.
        userShortMsg = prefs.getString("user_shortmsg", "Looking for Friends");
        userVisible = prefs.getString("visible", "1");


        // A stored URL is loaded through Glide with full disk caching. Without one, a random
        // avatar is chosen, and it can change on each resume.
        if (!userProfileUrl.equals(""))
            Glide.with(this)
                    .load(userProfileUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile)).into(profileImage);
        else if (userGender.equals("Male"))
            profileImage.setImageResource(maleImageIds[new Random().nextInt(maleImageIds.length)]);
        else
            profileImage.setImageResource(femaleImageIds[new Random().nextInt(femaleImageIds.length)]);

        // The listener is detached while the stored state is restored, so setChecked does not send
        // an update_profile message back to the server.
        visibilitySwitch.setOnCheckedChangeListener(null);
        visibilitySwitch.setChecked(!userVisible.equals("0"));

        visibilitySwitch.setOnCheckedChangeListener(visibilityChangeListener);

        userNameText.setText(userNickname);
        // Restores the saved short message; openOnlineUsers and onActivityResult save whatever is
        // typed here.
        shortMsgEdit.setText(userShortMsg);
    }


    /**
     * Confirms logout; on yes it clears preferences, tells the server, returns to MainActivity and
     * finishes this screen.
     */
    private void showLogoutDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Removes every key, user_id included. The userId field still holds the
                        // old value, so the following notifyBackToServer call still carries it.
                        getSharedPreferences("preferences", MODE_PRIVATE).edit().clear().apply();
                        Toast.makeText(FindUserActivity.this, getResources().getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                        notifyBackToServer();
                        startActivity(new Intent(FindUserActivity.this, MainActivity.class));
                        FindUserActivity.this.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to Logout?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }


    /**
     * Checks network first, then location. If location is off and not yet requested, it starts the
     * settings check instead of opening the list.
     */
    public void openOnlineUsers(String id) {
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {

            // Example: location off and locationRequested false leads to requestLocationSettings;
            // location off after one request proceeds anyway.
            if (isLocationEnabled(this) || locationRequested) {
                SharedPreferences.Editor editor = prefs.edit();
                // The typed short message is saved before leaving, so loadUserProfile restores it
                // when the user comes back.
                editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                editor.apply();
                Intent intent = new Intent(this, OnlineUserActivity.class);
                intent.putExtra("user_id", id);
                startActivity(intent);
            } else {
                requestLocationSettings(this);
                Toast.makeText(this, getResources().getString(R.string.enable_location), Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
    }

    /**
     * Connects if needed, builds {"type":"update_profile","value":{user_id, outhkey, visible}},
     * registers socketListener for the reply and sends the request.
     */
    public void updateVisibility(boolean forceHidden) {

        if (!socket.connected()) {
            socket.connect();
        }
        JSONObject jobsub = new JSONObject();
        JSONObject jobmain = new JSONObject();
        try {


            jobsub.put("user_id", userId);
            jobsub.put("outhkey", AppConfig.authKey);
            // Example: switch on with forceHidden false sends "1"; the remove menu item passes
            // true, so "0" is sent even though the switch stays on.
            jobsub.put("visible", visibilitySwitch.isChecked() && !forceHidden ? "1" : "0");

            jobmain.put("type", "update_profile");
            jobmain.put("value", jobsub);

            // A socket that is still connecting after the socket.connect() call above keeps the
            // request and sends it once connected.
            socket.on("message", socketListener);
            // The regex "\\\\" matches one backslash, so every backslash is removed from the JSON
            // text; an escaped slash "\/" in a value, for example, becomes "/".
            socket.send(new Object[]{jobmain.toString().replaceAll("\\\\", "")});


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends {"type":"back","value":{"user_id":...}}, with no auth key and no reply listener.
     */
    public void notifyBackToServer() {

        JSONObject jobsub = new JSONObject();
        JSONObject jobmain = new JSONObject();
        try {
            jobsub.put("user_id", userId);
            jobmain.put("type", "back");
            jobmain.put("value", jobsub);
            // Sent whether or not the socket is connected; the connection state only decides
            // whether the message is logged.
            socket.send(new Object[]{jobmain.toString()});

            if (socket.connected()) {
                Log.e("finduback", jobmain.toString());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only request code 123 from the location-settings dialog; other codes, such as the
     * update flow's, fall through untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences.Editor editor = prefs.edit();

        switch (requestCode) {
            // location settings resolution
            case 123:

                // Both accepting and declining save the short message and open the list with
                // userId; only RESULT_CANCELED adds a notice.
                switch (resultCode) {
                    case RESULT_OK:
                        editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                        editor.apply();
                        Intent intent = new Intent(this, OnlineUserActivity.class);
                        intent.putExtra("user_id", userId);
                        startActivity(intent);
                        break;
                    case RESULT_CANCELED:
                        editor.putString("user_shortmsg", shortMsgEdit.getText().toString());
                        editor.apply();
                        Intent intent1 = new Intent(this, OnlineUserActivity.class);
                        intent1.putExtra("user_id", userId);
                        startActivity(intent1);
                        Toast.makeText(this, "Location Not Used", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
                break;
        }
    }


    /**
     * Routes taps from the five views registered in onCreate; the menu button has its own
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnfinduser:
                // Permissions are requested only when both fine and coarse location are denied;
                // holding either one is enough to go on.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    String[] grantPermissions;
                    grantPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};

                    // After requesting permissions, this tap does not open the list; the user has
                    // to tap again once permission is granted.
                    ActivityCompat.requestPermissions(this, grantPermissions, 1);
                } else {
                    openOnlineUsers(userId);
                }
                // Logged on every tap, whatever the permission state.
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Find Friend").putContentType("Clicks").putContentId("AS4"));
                break;

            case R.id.ivlogout:
                // Logout needs the network, presumably because the server is notified; offline,
                // only a toast is shown.
                if (MainActivity.isNetworkAvailable(getApplicationContext()))
                    showLogoutDialog();
                else
                    Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Log Out").putContentType("Clicks").putContentId("AS5"));
                break;

            // The profile image and the edit button both open EditProfileActivity and log the same
            // event.
            case R.id.profile_image:

                startActivity(new Intent(this, EditProfileActivity.class));
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Edit Prof").putContentType("Clicks").putContentId("AS3"));
                break;

            case R.id.ivinfo:

                startActivity(new Intent(this, UserInterfaceActivity.class));
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Info").putContentType("Clicks").putContentId("AS6"));
                break;


            case R.id.editProfile:
                startActivity(new Intent(this, EditProfileActivity.class));
                Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Edit Prof").putContentType("Clicks").putContentId("AS3"));
                break;


        }
    }

    /**
     * Handles the server reply to updateVisibility. args[0] must be a JSONObject with
     * value.user_visible. On each reply, the listener passes itself back to socket.off under
     * "message".
     */
    private Emitter.Listener socketListener = new Emitter.Listener() {
        // Runs when the server sends a "message" event; the dialog work is handed to the
        // main-thread handler.
        @Override
        public void call(Object... args) {
            Log.e("Update prof", args[0] + "   ");

            final JSONObject response = (JSONObject) args[0];

            // Detached on the first reply, so later "message" events do not run this code until
            // updateVisibility registers it again.
            socket.off("message", socketListener);

            profileUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The server's user_visible value is stored as the new visibility, so the
                        // next loadUserProfile sets the switch from it.
                        String visible = response.getJSONObject("value").getString("user_visible");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("visible", visible);
                        editor.apply();

                        // The notice dialog appears only when the server reports the user as
                        // hidden.
                        if (visible.equals("0")) {

                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FindUserActivity.this);
                            builder.setTitle(R.string.vis_changed).setMessage(R.string.vis_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            androidx.appcompat.app.AlertDialog dialog = builder.create();
                        /*to show alert dialog*/
                            dialog.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // A zero delay simply queues the runnable on the handler's thread, where it can create
            // and show the dialog.
            handler.postDelayed(profileUpdateRunnable, 0);

        }
    };

    /**
     * Created without a looper argument while the activity is being built, so it posts to the main
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Connects the socket, binds the views, builds the avatar sets, wires the listeners and starts
     * loading the banner ad; the profile itself is filled in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_user);
        AudienceNetworkAds.initialize(this);

        // The socket is shared through the application object. onResume calls socket.connect() again
        // each time the screen comes back.
        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();
        context = this;
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        findUserButton = (LinearLayout) findViewById(R.id.btnfinduser);
        findUserLayout = (RelativeLayout) findViewById(R.id.llfinduser);
        logoutButton = (ImageView) findViewById(R.id.ivlogout);
        menuButton = (ImageView) findViewById(R.id.menu);
        visibilitySwitch = (Switch) findViewById(R.id.switch1);
        userNameText = (TextView) findViewById(R.id.userName);
        profileImage = (CircularImageView) findViewById(R.id.profile_image);
        editProfileButton = (ImageView) findViewById(R.id.editProfile);
        shortMsgEdit = (EditText) findViewById(R.id.edshortmsg);
        infoButton= (ImageView) findViewById(R.id.ivinfo);
        emojiButton=(ImageView) findViewById(R.id.img_emoji_btn);
        rootLayout = findViewById(R.id.rl_root);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // These arrays must exist before onResume's loadUserProfile runs, because the avatar
        // choice indexes them.
        maleImageIds = new Integer[]{R.drawable.male1, R.drawable.male2, R.drawable.male3, R.drawable.male4, R.drawable.male5, R.drawable.male6, R.drawable.male7, R.drawable.male8};
        femaleImageIds = new Integer[]{R.drawable.fmale1, R.drawable.fmale2, R.drawable.fmale3, R.drawable.fmale4, R.drawable.fmale5, R.drawable.fmale6, R.drawable.fmale7, R.drawable.fmale8};

        findUserButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        // Popup menu offering privacy, rating, sharing and removal from others' view.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(FindUserActivity.this, menuButton);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.privacy) {
                            Intent intent = new Intent(FindUserActivity.this, Privacy.class);
                            // Opens Privacy with the "main" extra set to true.
                            intent.putExtra("main", true);
                            startActivity(intent);
                        } else if (item.getItemId() == R.id.rate) {
                            showRatingDialog(FindUserActivity.this);

                        } else if (item.getItemId() == R.id.share) {

                            String appPackageName = FindUserActivity.this.getPackageName();
                            // Shares a plain-text message with the app's store link, built from
                            // this package name.
                            String messageToSend = "Find Nearby Friends " + "https://play.google.com/store/apps/details?id=" + appPackageName;
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                            startActivity(Intent.createChooser(intent, "Share link using"));

                        } else if (item.getItemId() == R.id.remove) {

                            // Sends visibility "0" without changing the switch; socketListener
                            // then stores "0" and shows the hidden notice.
                            updateVisibility(true);
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Remove Me").putContentType("Clicks").putContentId("AS2"));
                        }
                        // Returning true marks every item as handled, including ones that match no
                        // branch.
                        return true;
                    }

                });
                popup.show();
            }
        });
        // Attached here for the first time; loadUserProfile detaches and reattaches it on each
        // resume.
        visibilitySwitch.setOnCheckedChangeListener(visibilityChangeListener);



        // The placement ID comes from the main_find_nt string resource.
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.main_find_nt));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            // A failed load is ignored, so the banner container stays empty.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.parseColor("#fcfaed"));

                // Renders a 120-dp-high banner with a light background and appends it to the
                // container.
                View adView = NativeBannerAdView.render(FindUserActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120, viewAttributes);
                LinearLayout nativeAdContainer = findViewById(R.id.native_banner_ad_container);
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

        // Loading is asynchronous; the listener above receives the result.
        nativeBannerAd.loadAd();

    }



    /**
     * Unregisters the update listener if an update check created a manager; exceptions are only
     * printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (appUpdateManager != null && appUpdateListener != null)
                appUpdateManager.unregisterListener(appUpdateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes the find-user layout visible, reconnects the socket and reloads the profile from
     * preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findUserLayout.setVisibility(View.VISIBLE);
        socket.connect();
        loadUserProfile();
    }

    /**
     * Runs on each start, and so does the five-day update reminder check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkUpdateReminder();
    }


}
