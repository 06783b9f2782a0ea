/*
 * Shows a title and a text from string resources under a toolbar with an up arrow. Subclasses such
 * as UserInterfaceActivity reuse the screen by overriding titleId and textId.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obrivan.nearbywhatsapp.R;

/**
 * Shows the app's privacy text under a toolbar with the up arrow.
 */
public class Privacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(titleId()));
        ((TextView) findViewById(R.id.text)).setText(textId());
    }

    /**
     * Package-private hooks that onCreate calls, so a subclass can swap the title and text without
     * touching the layout.
     */
    int titleId() {
        return R.string.privacy_title;
    }

    int textId() {
        return R.string.privacy_text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
