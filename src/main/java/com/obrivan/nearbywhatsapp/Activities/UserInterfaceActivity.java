package com.obrivan.nearbywhatsapp.Activities;

import com.obrivan.nearbywhatsapp.R;

/**
 * Shows how the app is used, on the same screen as the privacy text.
 */
public class UserInterfaceActivity extends Privacy {

    @Override
    int titleId() {
        return R.string.how_to_title;
    }

    @Override
    int textId() {
        return R.string.how_to_text;
    }
}
