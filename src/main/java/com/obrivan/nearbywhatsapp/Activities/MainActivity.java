/*
 * Collects a nickname and gender, verifies the phone number through the Account Kit phone flow,
 * then registers the user over the socket shared by BaseApplication and moves on to
 * FindUserActivity. Profile fields stored in the "preferences" SharedPreferences decide the path:
 * when user id, nickname, mobile and gender are all non-empty, onCreate and onResume skip the form
 * and finish into FindUserActivity. Otherwise the login button checks connectivity and launches
 * the phone flow. onActivityResult then looks up the verified account and calls sendLogin, which
 * registers loginListener for one "message" reply. That listener saves the returned profile before
 * leaving, or restores the form with a failure toast.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.obrivan.nearbywhatsapp.BaseApplication;
import com.obrivan.nearbywhatsapp.R;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick below handles the four views registered in onCreate, dispatching on their ids.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    EditText nameInput;
    TextView maleButton, femaleButton, loginButton;
    RelativeLayout loginLayout;
    TextView loginText, findUserText;
    ProgressBar progressBar;
    ImageView emojiButton;
    RelativeLayout rootLayout;
    /**
     * Read once from BaseApplication.DEVICE_ID when the activity object is built, and sent as
     * device_id in the login message.
     */
    String deviceId = BaseApplication.DEVICE_ID;
    /**
     * A login made without touching either gender button sends "Male"; onClick switches the value
     * between "Male" and "Female". registrationToken is sent unchanged as registration_token.
     */
    String userName, selectedGender = "Male", registrationToken = "12345676";
    /**
     * onActivityResult compares against this code to recognize the result of the Account Kit
     * activity started in startAccountKitLogin.
     */
    public static int accountKitRequestCode = 99;
    public SharedPreferences prefs;
    /**
     * Created once in onCreate and reused by loginListener; its puts only reach storage when
     * commit runs there.
     */
    public SharedPreferences.Editor prefsEditor;
    Socket socket;
    ImageView infoIcon;
    /**
     * The first six of these are loaded from preferences in onCreate and overwritten by
     * loginListener; visible and responseProfile only ever come from the server reply.
     */
    public String userId, nickname, mobile, gender, profile, visible, responseProfile, shortMessage;

    /**
     * The editor opened here is committed later in loginListener, not in this method, hence the
     * suppressed lint warning.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The socket object belongs to the application, so this screen and others share one
        // connection; connect is requested again in onResume and after a successful verification.
        socket = ((BaseApplication) getApplication()).getSocket();
        socket.connect();
        // The manager emits "transport" for each engine transport it creates; hooking "error" on
        // each one logs the exception and its cause. The UI is not changed here.
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Transport transport = (Transport) args[0];

                transport.on("error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Exception e = (Exception) args[0];
                        Log.e("ASD", "Transport error " + e);
                        e.printStackTrace();
                        if (e.getCause() != null) e.getCause().printStackTrace();
                    }
                });
            }
        });
        prefs = getSharedPreferences("preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Absent keys read as empty strings, so the equals checks below and in onResume work on a
        // first launch.
        userId = prefs.getString("user_id", "");
        nickname = prefs.getString("user_nickname", "");
        mobile = prefs.getString("user_mobile", "");
        gender = prefs.getString("user_gender", "");
        profile = prefs.getString("user_profile", "");
        shortMessage = prefs.getString("user_shortmsg", "");

        // Profile and short message are not required; only these four fields decide whether the
        // user counts as already registered.
        if (userId.equals("") || nickname.equals("") || mobile.equals("") || gender.equals("")) {

        } else {
            startActivity(new Intent(this, FindUserActivity.class));
            finish();
        }

        // Views are bound and listeners set even on the path that just called finish, because that
        // branch does not return.
        nameInput = (EditText) findViewById(R.id.edname);
        maleButton = (TextView) findViewById(R.id.malebtn);
        femaleButton = (TextView) findViewById(R.id.femalebtn);
        loginButton = (TextView) findViewById(R.id.login);
        loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
        loginText = (TextView) findViewById(R.id.tvLogin);
        findUserText = (TextView) findViewById(R.id.tvFindUser);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        emojiButton = (ImageView) findViewById(R.id.img_emoji_btn);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        infoIcon = (ImageView) findViewById(R.id.ivinfo);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        infoIcon.setOnClickListener(this);
        // Starting state: form shown, spinner hidden. The login flow swaps these, and each failure
        // path swaps them back.
        loginLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Runs on the socket's thread, so every view change goes through runOnUiThread. It removes
     * itself first, so only the first "message" after sendLogin is handled. The reply is parsed
     * only while one of userId, nickname or mobile is still empty; otherwise it is dropped. Each
     * getString throws JSONException when "value" or one of its keys is missing, which lands in
     * the failure branch.
     */
    private Emitter.Listener loginListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            final JSONObject resposne = ((JSONObject) args[0]);
            Log.d("ASD", "Singup Resposne" + resposne);
            socket.off("message", loginListener);
            try {
                if (userId.equals("") || nickname.equals("") || mobile.equals("")) {
                    userId = resposne.getJSONObject("value").getString("user_id");
                    nickname = resposne.getJSONObject("value").getString("user_nickname");
                    mobile = resposne.getJSONObject("value").getString("user_mobile");
                    gender = resposne.getJSONObject("value").getString("user_gender");
                    visible = resposne.getJSONObject("value").getString("user_visible");
                    responseProfile = resposne.getJSONObject("value").getString("user_profile");

                    // The server answered but left a required field empty, which counts as a
                    // failed login.
                    if (userId.equals("") || nickname.equals("") || mobile.equals("") || gender.equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {


                        // Saved under the keys read back by onCreate and onResume here, and by
                        // OnlineUserActivity, which also reads "visible" with a default of "1".
                        prefsEditor.putString("user_id", userId);
                        prefsEditor.putString("user_nickname", nickname);
                        prefsEditor.putString("user_mobile", mobile);
                        prefsEditor.putString("user_gender", gender);
                        prefsEditor.putString("visible", visible);
                        prefsEditor.putString("user_profile", responseProfile);
                        // commit writes synchronously, so the values are stored before
                        // FindUserActivity starts and reads them.
                        prefsEditor.commit();
                        startActivity(new Intent(MainActivity.this, FindUserActivity.class));
                        finish();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();


                            }
                        });

                    }

                }

            } catch (JSONException e) {
                // Malformed reply: restore the form so the user can try again.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };


    /**
     * Builds {"type":"login","value":{device_id, registration_token, nickname, mobileno, gender}}
     * and sends it as a plain "message". Nothing is sent unless all five arguments are non-null.
     * When the socket is not connected, it shows the form again with a failure toast instead.
     */
    private void sendLogin(String device_id, String registration_token, String nickname, String mobile, String gender) {
        JSONObject obj = new JSONObject();
        try {
            if (socket.connected()) {

                if (device_id != null && registration_token != null && nickname != null && mobile != null && gender != null) {
                    JSONObject value_obj = new JSONObject();
                    value_obj.put("device_id", device_id);
                    value_obj.put("registration_token", registration_token);
                    value_obj.put("nickname", nickname);
                    value_obj.put("mobileno", mobile);
                    value_obj.put("gender", gender);

                    obj.put("type", "login");
                    obj.put("value", value_obj);
                    Log.e("jsonLogin", obj.toString() + "   " + socket.connected());
                    // The listener is attached before sending, so a fast reply cannot arrive
                    // before anyone is listening.
                    socket.on("message", loginListener);
                    socket.send(obj.toString());
                }
            } else {
                loginLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reconnects and repeats the stored-profile check from onCreate, so a complete profile
     * redirects to FindUserActivity every time this screen comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        socket.connect();
        if (userId.equals("") || nickname.equals("") || mobile.equals("") || gender.equals("")) {

        } else {
            startActivity(new Intent(this, FindUserActivity.class));
            finish();
        }

    }

    /**
     * Scans every network reported by getAllNetworkInfo and matches type names case-insensitively.
     * For example, Wi-Fi present but disconnected and mobile connected gives true. Networks of any
     * other type name never count.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission") NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        for (NetworkInfo net : networkInfo) {

            if (net.getTypeName().equalsIgnoreCase("WIFI"))
                if (net.isConnected()) {
                    wifiAvailable = true;
                }
            if (net.getTypeName().equalsIgnoreCase("MOBILE"))
                if (net.isConnected()) {
                    mobileAvailable = true;
                }
        }
        if (wifiAvailable || mobileAvailable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each gender button hides the keyboard, gives itself the selected background and the other
     * the deselected one, and records the gender. Login proceeds only when isNetworkAvailable
     * reports Wi-Fi or mobile data; otherwise it shows a toast.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.malebtn:
                MainActivity.this.hideKeyboard();
                femaleButton.setBackgroundResource(R.drawable.btn_female_disselected_bg);
                maleButton.setBackgroundResource(R.drawable.btn_male_selected_bg);
                selectedGender = "Male";
                break;

            case R.id.femalebtn:
                MainActivity.this.hideKeyboard();

                femaleButton.setBackgroundResource(R.drawable.btn_female_selected_bg);
                maleButton.setBackgroundResource(R.drawable.btn_male_disselected_bg);
                selectedGender = "Female";
                break;

            case R.id.login:
                hideKeyboard();
                if (isNetworkAvailable(this.getApplicationContext())) {
                    startAccountKitLogin();
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivinfo:
                startActivity(new Intent(MainActivity.this, UserInterfaceActivity.class));
                break;
            default:
                break;
        }

    }

    /**
     * Uses the focused view's window token; when nothing has focus there is no token, and the
     * keyboard is left alone.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            assert imm != null;
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The empty check trims the name, but the length check and the stored userName keep the raw
     * text. For example, " ab" (a space plus two letters) passes with length 3 and is sent as "
     * ab". A valid name launches phone login with a TOKEN response and swaps the form for the
     * spinner until onActivityResult runs.
     */
    private void startAccountKitLogin() {
        userName = nameInput.getText().toString();
        if (userName.equals("") || TextUtils.isEmpty(userName.trim())) {
            Toast.makeText(this, getResources().getString(R.string.enter_user_name), Toast.LENGTH_SHORT).show();
        } else {
            if (userName.length() >= 3) {
                Intent intent = new Intent(this, AccountKitActivity.class);
                AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                        new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                LoginType.PHONE,
                                AccountKitActivity.ResponseType.TOKEN);
                intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
                startActivityForResult(intent, accountKitRequestCode);
                loginLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, getResources().getString(R.string.enter_valid_user_name), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The result arrives in the "account_kit_log_in_result" extra. An error or a cancellation
     * restores the form with a toast. On success the verified phone number is fetched and passed
     * with the stored name and gender to sendLogin. A lookup error restores the form without a
     * toast.
     */
    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == accountKitRequestCode) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            Log.e("loginResult", loginResult.getError() + "--Result");
            if (loginResult.getError() != null)
            {
                Toast.makeText(this, getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                loginLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (loginResult.wasCancelled()) {
                loginLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this, getResources().getString(R.string.login_cancel), Toast.LENGTH_LONG).show();
            } else {
                // sendLogin sends only when socket.connected() is true, so a connection is
                // requested here before the account lookup starts.
                socket.connect();
                if (loginResult.getAccessToken() != null) {
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            Log.v("loginResult3", account.getPhoneNumber() + deviceId);
                            // userName was captured by startAccountKitLogin before the
                            // verification screen opened.
                            sendLogin(deviceId, registrationToken, userName, account.getPhoneNumber().toString(), selectedGender);
                        }

                        @Override
                        public void onError(AccountKitError accountKitError) {
                            MainActivity.this.loginLayout.setVisibility(View.VISIBLE);
                            MainActivity.this.progressBar.setVisibility(View.GONE);
                            Log.e("AccountKit", accountKitError.toString());
                        }
                    });
                }

            }
        }
    }

}
