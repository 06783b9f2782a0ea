// Stand-in for Facebook Audience Network in this project (not the real library).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Renders a native banner ad as a plain placeholder view. */
public class NativeBannerAdView {

    public enum Type {
        HEIGHT_120(120);

        final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    public static View render(Context context, NativeBannerAd ad, Type type,
                              NativeAdViewAttributes attributes) {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type.heightDp,
                context.getResources().getDisplayMetrics());
        // This stub ignores the ad and shows fixed placeholder text, while Audience Network
        // renders the ad's own content into the view.
        TextView view = new TextView(context);
        view.setText("Ad (stand-in)");
        view.setTextColor(Color.parseColor("#333333"));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(attributes != null ? attributes.backgroundColor : Color.WHITE);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }
}
