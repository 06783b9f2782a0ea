/*
 * Robolectric tests that open EditProfileActivity from FindUserActivity's edit icon and save a
 * profile update through the server, then check the saved preferences, toasts and home screen.
 * Helpers chain the steps. pick answers the picture picker, which must use request code 200. crop
 * passes the picked file through a real CropImageActivity and hands its result back under request
 * code 203. update confirms the update dialog. The second test runs one sequence: a declined
 * update, an uploaded crop, a removed picture, a changed phone number and a refused blank name.
 */
package com.obrivan.nearbywhatsapp.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.ServerTestBase;
import com.obrivan.nearbywhatsapp.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends ServerTestBase {

    /** Opens the edit screen from the home screen's edit icon. */
    private static EditProfileActivity openEdit() {
        FindUserActivity home = Robolectric.buildActivity(FindUserActivity.class).setup().get();
        home.findViewById(R.id.editProfile).performClick();
        return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void update(EditProfileActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.update_profile);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the picture's edit button and answers the picker with the result. */
    private static void pick(EditProfileActivity edit, int resultCode, Intent data) {
        // Storage permission is granted first, so the edit button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.editImage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(200, picker.requestCode);
        shadowOf(edit).receiveResult(picker.intent, resultCode, data);
    }

    /** Picks the file, crops it with the cropper's defaults and hands the result back; returns the cropped file. */
    private static File crop(EditProfileActivity edit, File picked) {
        pick(edit, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropper = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(203, cropper.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropper.intent).setup().get();
        // The crop is taken with the rectangle the cropper starts with, untouched by any drag.
        crop.findViewById(R.id.crop).performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        shadowOf(edit).receiveResult(cropper.intent, shadowOf(crop).getResultCode(), cropped);
        // The returned file is the one CropImageActivity wrote to the cache directory.
        return new File(com.obrivan.nearbywhatsapp.cropper.CropImage.getResultPath(cropped));
    }

    @Test
    public void nicknameAndGenderAreUpdatedThroughTheServer() throws Exception {
        signUp("Ann Lee", true, "+15551234567");
        EditProfileActivity edit = openEdit();
        assertEquals("Ann Lee", ((EditText) edit.findViewById(R.id.username)).getText().toString());
        assertEquals("+15551234567", ((TextView) edit.findViewById(R.id.phone)).getText().toString());
        ((EditText) edit.findViewById(R.id.username)).setText("Ann \"B.\"");
        edit.findViewById(R.id.malebtn).performClick();
        // The update is confirmed before the socket has connected again.
        dropConnection();
        update(edit);
        waitFor(edit::isFinishing);
        assertEquals("Ann \"B.\"", prefs().getString("user_nickname", ""));
        assertEquals("Male", prefs().getString("user_gender", ""));
        assertEquals(edit.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());
        FindUserActivity home = Robolectric.buildActivity(FindUserActivity.class).setup().get();
        assertEquals("Ann \"B.\"", ((TextView) home.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCroppedPictureIsCancelledThenUploadedThenRemovedThePhoneChangesAndABlankNameIsRefused() throws Exception {
        signUp("Ann Lee", true, "+15551234567");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        EditProfileActivity edit = openEdit();
        crop(edit, picked);
        shadowOf(edit).clickMenuItem(R.id.update_profile);
        // The first update is declined. The test then expects the confirmed update that follows to
        // save an empty picture URL.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) edit.findViewById(R.id.username)).setText("Ann C.");
        update(edit);
        waitFor(edit::isFinishing);
        assertEquals("", prefs().getString("user_profile", null));

        edit = openEdit();
        File croppedFile = crop(edit, picked);
        Bitmap croppedPhoto = BitmapFactory.decodeFile(croppedFile.getPath());
        // The 200×100 photo with the first rectangle at a tenth in from each side gives 160×80.
        assertEquals(160, croppedPhoto.getWidth());
        assertEquals(80, croppedPhoto.getHeight());

        update(edit);
        waitFor(edit::isFinishing);
        String url = prefs().getString("user_profile", "");
        assertTrue(url, url.startsWith("http://localhost:"));
        try (InputStream served = new URL(url).openStream()) {
            // The file served at the saved URL must match the cropped file byte for byte.
            assertArrayEquals(Files.readAllBytes(croppedFile.toPath()), served.readAllBytes());
        }

        edit = openEdit();
        // Result code 5 is what the picker's remove entry returns. Confirming the question that
        // follows clears the picture.
        pick(edit, 5, null);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        update(edit);
        waitFor(edit::isFinishing);
        assertEquals("", prefs().getString("user_profile", null));

        edit = openEdit();
        edit.findViewById(R.id.iv_mobile).performClick();
        // Verification without a number leaves the phone unchanged and shows a toast. A second try
        // with a number replaces it.
        verifyNumber(edit, null);
        assertEquals(edit.getString(R.string.phone_no_not_update), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.iv_mobile).performClick();
        verifyNumber(edit, "+15559876543");
        assertEquals("+15559876543", ((TextView) edit.findViewById(R.id.phone)).getText().toString());
        update(edit);
        waitFor(edit::isFinishing);
        assertEquals("+15559876543", prefs().getString("user_mobile", ""));

        edit = openEdit();
        ((EditText) edit.findViewById(R.id.username)).setText("  ");
        shadowOf(edit).clickMenuItem(R.id.update_profile);
        assertEquals(edit.getString(R.string.enter_user_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }
}
