/*
 * Lets the signed-in user edit their nickname, gender, phone number and profile picture, then
 * sends the changes to the server over the application's shared socket. Current values come from
 * the "preferences" store. Edits only change fields and views until the user confirms the update
 * menu item. sendProfileUpdate then sends an update_profile request, and updateListener handles
 * the first "message" reply: it writes the returned values back to preferences, dismisses the
 * progress dialog and finishes. A picture change goes through a chooser and then the cropper, with
 * imagePath and removePicture recording what to send; a phone change goes through the AccountKit
 * phone flow.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import io.socket.emitter.Emitter;
import io.socket.client.Socket;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.obrivan.nearbywhatsapp.AppConfig;
import com.obrivan.nearbywhatsapp.BaseApplication;
import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.cropper.CropImage;
import com.obrivan.nearbywhatsapp.cropper.CropImageView;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate. The editor is filled and committed in updateListener after a successful
     * reply.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    Socket socket;
    ImageView editImageButton, usernameIcon;
    CircularImageView profileImage;
    EditText usernameEdit;
    TextView phoneText, genderText, maleButton, femaleButton, messageText, shortMessageText;

    /**
     * Working copies of the profile. imagePath stays null unless a crop has produced a file, and
     * visible defaults to "1" when nothing is stored.
     */
    String userId, nickname, mobileNo, gender, profileUrl, shortMessage, imagePath, visible;
    /**
     * Together with imagePath this chooses the profileimage field. A set path sends the image,
     * removePicture on its own sends "-1", and neither leaves the field out so the server keeps
     * the current picture.
     */
    boolean removePicture = false;

    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the UI thread, while socket callbacks arrive on another thread.
     */
    Handler handler = new Handler();
    ProgressDialog progressDialog;
    Runnable updateRunnable;
    RelativeLayout rootLayout;
    /*Profile Update*/
    RelativeLayout mobileLayout;

    /**
     * Reads the file into a buffer 100 bytes larger than the file with one read call, and
     * Base64-encodes only the bytes that call returned. An IOException is logged and "" is
     * returned.
     */
    public static String encodeFileToBase64(String fileToBase64) {
        String base64 = "";
        try {
            File file = new File(fileToBase64);
            byte[] buffer = new byte[(int) file.length() + 100];
            FileInputStream input = new FileInputStream(file);
            int length = input.read(buffer);
            input.close();
            // NO_WRAP keeps the encoded text on a single line so it goes into the request as one
            // JSON string value.
            base64 = Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_profile_activity));

        editImageButton = (ImageView) findViewById(R.id.editImage);
        profileImage = (CircularImageView) findViewById(R.id.profile);
        usernameEdit = (EditText) findViewById(R.id.username);
        messageText = (TextView) findViewById(R.id.message);
        mobileLayout = (RelativeLayout) findViewById(R.id.iv_mobile);
        usernameIcon = (ImageView) findViewById(R.id.iv_username);
        phoneText = (TextView) findViewById(R.id.phone);
        genderText = (TextView) findViewById(R.id.gender);
        maleButton = (TextView) findViewById(R.id.malebtn);
        femaleButton = (TextView) findViewById(R.id.femalebtn);
        shortMessageText = findViewById(R.id.et_message);

        editImageButton.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        usernameIcon.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);

        // Keeps the keyboard closed when the screen opens, even though the username field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The socket belongs to the application object and is shared with other screens. It is
        // connected here if needed, and sendProfileUpdate checks again before sending.
        socket = ((BaseApplication) getApplication()).getSocket();
        if (!socket.connected()) {
            socket.connect();
        }

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        userId = preferences.getString("user_id", "");

        // The short message is only displayed here and is never part of the update request.
        shortMessage = preferences.getString("user_shortmsg", "");
        if (!shortMessage .equals("")) {
            shortMessageText.setText(shortMessage);
        } else shortMessageText.setVisibility(View.GONE);

        // Also called by the CANCEL choice to undo unsaved edits.
        loadProfileFromPrefs();

    }

    /**
     * Opens the cropper with guidelines and a free aspect ratio. Its result comes back to
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCrop(Uri imageUri) {
        CropImage
                .activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(false)
                .start(EditProfileActivity.this);
    }

    /**
     * Rereads the saved profile into the fields and views. It leaves imagePath and removePicture
     * alone, so callers reset those themselves.
     */
    private void loadProfileFromPrefs() {
        nickname = preferences.getString("user_nickname", "");
        mobileNo = preferences.getString("user_mobile", "");
        gender = preferences.getString("user_gender", "");
        profileUrl = preferences.getString("user_profile", "");
        visible = preferences.getString("visible", "1");

        usernameEdit.setText(nickname);
        phoneText.setText(mobileNo);
        // Any stored gender other than "male" (case ignored) highlights female, including an empty
        // value. With "", the female button is selected while the gender field stays "".
        if (gender.equalsIgnoreCase("male")) {
            femaleButton.setBackgroundResource(R.drawable.btn_female_disselected_bg);
            maleButton.setBackgroundResource(R.drawable.btn_male_selected_bg);
        } else {
            femaleButton.setBackgroundResource(R.drawable.btn_female_selected_bg);
            maleButton.setBackgroundResource(R.drawable.btn_male_disselected_bg);
        }
        if (!profileUrl.equals("")) {
            Glide
                    .with(EditProfileActivity.this)
                    .asBitmap()
                    .load(profileUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile))
                    .into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.user_profile);
        }

    }

    /**
     * Hides the soft keyboard only when some view has focus. getCurrentFocus returns null when
     * nothing does, and then there is nothing to hide.
     */
    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /*Profile Update*/
    private void startPhoneUpdate() {

        // Starts a phone-number login that returns an access token. The result arrives in
        // onActivityResult under MainActivity.accountKitRequestCode.
        Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, MainActivity.accountKitRequestCode);

    }

    /**
     * Builds {"type":"update_profile","value":{...}} from the current nickname, gender and
     * mobileNo fields, so any edits made on screen since loading are included.
     */
    private void sendProfileUpdate() {

        if (!socket.connected()) {
            socket.connect();
        }

        JSONObject value = new JSONObject();
        JSONObject request = new JSONObject();

        try {
            value.put("user_id", userId);
            value.put("outhkey", AppConfig.authKey);
            value.put("nickname", nickname);
            value.put("gender", gender);
            value.put("mobileno", mobileNo);

            // A new image takes precedence over removal; a successful crop already clears
            // removePicture.
            if (imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                String encodeBytes = Base64.encodeToString(byteArray, Base64.DEFAULT);
                // The uploaded value is the cropped file's raw content, Base64-encoded on one
                // line.
                value.put("profileimage", encodeFileToBase64(imagePath));


            } else if (removePicture == true) {
                // "-1" in place of image data asks the server to drop the picture.
                value.put("profileimage", "-1");

            }

            request.put("type", "update_profile");
            request.put("value", value);

            // This is paired with the socket.off call in updateListener, which receives the same
            // "message" event and listener after the first reply. A socket that is still
            // connecting keeps the message and sends it once connected.
            socket.on("message", updateListener);
            // Turns the "\/" escapes JSONObject writes for "/" back into "/"; other escapes stay.
            socket.send(new Object[]{request.toString().replace("\\/", "/")});

        } catch (Exception e) {
            // Any failure while building or sending the request, including a JSON error, is only
            // logged here.
            e.printStackTrace();
        }

    }

    /**
     * Three independent checks handle the picker and chooser (200), the cropper, and the phone
     * login. Only the result for the request code that matches is handled.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("requestCode", requestCode + " " + resultCode);
        // Request code 200 is used both by the chooser in onClick and by the plain picker opened
        // after permission is granted.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                startCrop(CropImage.getPickImageResultUri(this, data));
            } else if (resultCode == 5) {
                DialogInterface.OnClickListener removePictureListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                removePicture = true;
                                // The path must be cleared because sendProfileUpdate checks
                                // imagePath before removePicture, so a leftover path would upload
                                // the image instead of "-1".
                                imagePath = null;
                                profileImage.setImageResource(R.drawable.user_profile);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                removePicture = false;
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.remove_profile_pic)).setPositiveButton("Yes", removePictureListener)
                        .setNegativeButton("No", removePictureListener).show();

            }
        }
        // The crop result. A successful crop cancels any pending removal, and its file is
        // shown only locally until the update is sent.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The path is read before the result code is checked, so imagePath always reflects
            // this crop result, whatever its outcome.
            imagePath = CropImage.getResultPath(data);
            Log.e("path", "" + imagePath);
            if (resultCode == RESULT_OK && imagePath != null) {
                Log.v("image", "" + imagePath);
                removePicture = false;
                Uri imageUri = Uri.fromFile(new File(imagePath));
                // This preview sets no disk cache strategy, unlike the load of the stored URL.
                Glide
                        .with(EditProfileActivity.this)
                        .asBitmap()
                        .load(imageUri)
                        .apply(new RequestOptions().placeholder(R.drawable.user_profile))
                        .into(profileImage);
            }
        }
        if (requestCode == MainActivity.accountKitRequestCode) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;

            // Checked in order: an error, then cancellation, then success. Only the first two set
            // toastMessage for the toast below.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
            } else if (loginResult.wasCancelled()) {
                toastMessage = getResources().getString(R.string.phone_no_not_update);
            } else {
                if (loginResult.getAccessToken() != null) {
                    AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // Only the local field and label change. The server gets the number on
                            // the next confirmed update.
                            mobileNo = account.getPhoneNumber().toString();
                            phoneText.setText(mobileNo);
                            Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.phone_no_updated), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(AccountKitError accountKitError) {
                            Log.e("AccountKit", accountKitError.toString());
                        }
                    });

                }
                // Returns here because the success toast is shown by the asynchronous callback,
                // and toastMessage has no value on this path.
                return;
            }
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editImage:
                // Without storage permission it asks for it under request code 2, and
                // onRequestPermissionsResult opens the picker once it is granted.
                if (ActivityCompat.checkSelfPermission(EditProfileActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);

                } else {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent chooserIntent = Intent.createChooser(pickIntent,
                            getResources().getString(R.string.choose_profile_pic));

                    // Adds DeleteProfileImageActivity as an extra entry in the chooser, next to
                    // the apps that can pick an image.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(EditProfileActivity.this, DeleteProfileImageActivity.class)});
                    startActivityForResult(chooserIntent, 200);
                }
                break;
            case R.id.iv_mobile:
                startPhoneUpdate();
                break;
            case R.id.malebtn:
                hideKeyboard();

                femaleButton.setBackgroundResource(R.drawable.btn_female_disselected_bg);
                maleButton.setBackgroundResource(R.drawable.btn_male_selected_bg);

                // Gender is stored as the localized string resource. loadProfileFromPrefs compares
                // the saved value with "male", ignoring case.
                gender = getResources().getString(R.string.male);
                break;
            case R.id.femalebtn:
                hideKeyboard();

                femaleButton.setBackgroundResource(R.drawable.btn_female_selected_bg);
                maleButton.setBackgroundResource(R.drawable.btn_male_disselected_bg);

                gender = getResources().getString(R.string.female);
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.update_profile:
                // Empty or whitespace-only names are rejected with a toast. An accepted name is
                // kept exactly as typed, surrounding spaces included.
                String usernameText = usernameEdit.getText().toString();
                if (usernameText.equals("") || TextUtils.isEmpty(usernameText.trim())) {
                    Toast.makeText(this, getResources().getString(R.string.enter_user_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    nickname = usernameText;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    //Yes button clicked
                                    progressDialog = new ProgressDialog(EditProfileActivity.this);
                                    // The dialog cannot be cancelled and stays up until
                                    // updateListener dismisses it, so the user waits for the
                                    // server's reply.
                                    progressDialog.setMessage(getResources().getString(R.string.updating_profile));
                                    progressDialog.show();
                                    progressDialog.setCancelable(false);

                                    sendProfileUpdate();

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    removePicture = false;
                                    // CANCEL drops any pending picture change and restores every
                                    // field and view from the saved profile.
                                    imagePath = null;
                                    loadProfileFromPrefs();
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.save_changes)).setPositiveButton("UPDATE", dialogClickListener)
                            .setNegativeButton("CANCEL", dialogClickListener).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On a grant for code 2, this opens the plain gallery picker without the chooser, so the
     * remove entry is not offered on this path. A denial or an empty result shows a toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, 200);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.location_premission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Registered by sendProfileUpdate and removed on its first call, so each send handles one
     * reply. The reply is processed on the UI thread through handler.
     */
    private Emitter.Listener updateListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            Log.e("Update prof IN-", args[0] + "   ");
            // The first argument is taken to be the reply as a JSONObject.
            final JSONObject jsonObject = (JSONObject) args[0];

            // Unregistering before any other work means a later "message" event cannot run the
            // update again.
            socket.off("message", updateListener);

            updateRunnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        // Expects the reply to hold "value" with user_id, user_nickname,
                        // user_mobile, user_gender and user_visible. getString throws if any key
                        // is missing, and the catch then dismisses the dialog without committing
                        // or finishing.
                        JSONObject jsonObj = jsonObject.getJSONObject("value");

                        userId = jsonObj.getString("user_id");
                        nickname = jsonObj.getString("user_nickname");
                        mobileNo = jsonObj.getString("user_mobile");
                        gender = jsonObj.getString("user_gender");
                        visible = jsonObj.getString("user_visible");

                        preferencesEditor.putString("user_id", userId);
                        preferencesEditor.putString("user_nickname", nickname);
                        preferencesEditor.putString("user_mobile", mobileNo);
                        preferencesEditor.putString("user_gender", gender);
                        preferencesEditor.putString("visible", visible);


                        // user_profile is read after a new image was uploaded or the picture
                        // was removed; otherwise the stored URL is kept.
                        if (imagePath != null || removePicture) {
                            // user_profile is read only on this branch, so a reply without it
                            // still succeeds when the picture was left unchanged.
                            profileUrl = jsonObj.getString("user_profile");

                            preferencesEditor.putString("user_profile", profileUrl);
                        }

                        progressDialog.dismiss();

                        // commit writes synchronously before finish, so the next screen reads the
                        // new values.
                        preferencesEditor.commit();

                        Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }

                }
            };
            // A zero delay simply queues the work on the main thread, because views, dialogs and
            // toasts must be touched there.
            handler.postDelayed(updateRunnable, 0);

        }
    };


}
