// Stand-in for Facebook Audience Network in this project (not the real library).
package com.facebook.ads;

import android.graphics.Color;

/** How a rendered ad view looks: only its background colour. */
public class NativeAdViewAttributes {

    int backgroundColor = Color.WHITE;

    public NativeAdViewAttributes setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }
}
