package com.obrivan.nearbywhatsapp.Activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * The picture picker's "remove" entry: it ends at once with result code 5, which
 * EditProfileActivity turns into the remove-picture question.
 */
public class DeleteProfileImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(5);
        finish();
    }
}
