/*
 * Shows one user's profile, read from a JSON string passed in the launching intent under "obj",
 * and lets the viewer start a chat with that user's number. onCreate parses the five profile
 * fields, binds them to the toolbar title, the text views and a zoomable image, hides the message
 * row when there is no message, and wires the send row to OnlineUserActivity.openWhatsApp. It then
 * requests a native banner ad whose listener adds the rendered view to a container once the ad has
 * loaded. The only menu item handled here is the toolbar's home button, which goes back.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obrivan.nearbywhatsapp.R;
import com.jsibbold.zoomage.ZoomageView;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailProfileActivity extends AppCompatActivity {

    ZoomageView profileImage;
    TextView toolbarTitle, nameText, mobileText, genderText, messageText;
    ImageView genderIcon, messageIcon;
    private NativeBannerAd adBanner;

    LinearLayout sendWhatsAppLayout;
    /**
     * Set once from the intent JSON in onCreate and read later by the click listener, so mobileNo
     * still has any leading plus sign as it was received.
     */
    String name, mobileNo, userProfile, shortMessage, userGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_profile);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The built-in title is blanked because the user's name goes into the toolbar's own title
        // TextView, which is looked up below.
        getSupportActionBar().setTitle("");

        // A missing key reads as "", so the screen below has all five fields.
        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("obj"));
            name = jsonObject.optString("name");
            mobileNo = jsonObject.optString("mobile_no");
            userProfile = jsonObject.optString("user_profile");
            shortMessage = jsonObject.optString("short_message");
            userGender = jsonObject.optString("user_gender");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This view is looked up inside the toolbar rather than the activity layout.
        toolbarTitle = (TextView) mToolbar.findViewById(R.id.title);

        profileImage = (ZoomageView) findViewById(R.id.profile);
        nameText = (TextView) findViewById(R.id.name);
        mobileText = (TextView) findViewById(R.id.mobile);
        messageText = (TextView) findViewById(R.id.message);
        genderText = (TextView) findViewById(R.id.gender);
        genderIcon = (ImageView) findViewById(R.id.iv_gender);
        sendWhatsAppLayout = (LinearLayout) findViewById(R.id.sendwhatsapp);
        messageIcon = (ImageView) findViewById(R.id.iv_message);

        toolbarTitle.setText(name);
        nameText.setText(name);
        mobileText.setText(mobileNo);
        genderText.setText(userGender);

        // A plain equals check against "" decides this, so a message made only of spaces still
        // counts as present and is shown.
        if (shortMessage.equals("")) {
            messageIcon.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
        } else {
            messageIcon.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(shortMessage);
        }

        // An empty URL shows the bundled picture directly. Otherwise Glide loads the URL, keeps
        // both the source and the resized image in its disk cache (ALL), and shows the same
        // picture until the load completes.
        if (userProfile.equals(""))
            profileImage.setImageResource(R.drawable.user_profile);
        else
            Glide
                    .with(DetailProfileActivity.this)
                    .load(userProfile)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile))
                    .into(profileImage);


        sendWhatsAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes every plus sign before passing the number on, so "+441234" becomes
                // "441234". This activity is passed as the context.
                OnlineUserActivity.openWhatsApp(mobileNo.replace("+", ""), DetailProfileActivity.this);
            }
        });

        // The ad unit id comes from a string resource. The listener is attached before loadAd
        // starts the asynchronous request, so the load callbacks reach it.
        adBanner = new NativeBannerAd(DetailProfileActivity.this, getString(R.string.profile_banner));
        adBanner.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                // Inflate Native Banner Ad into Container
                NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.parseColor("#fcfaed"));

                // Renders the ad at the fixed HEIGHT_120 size with the cream background from
                // viewAttributes. Each onAdLoaded call adds one more child to the container.
                View adView = NativeBannerAdView.render(DetailProfileActivity.this, adBanner, NativeBannerAdView.Type.HEIGHT_120, viewAttributes);

                LinearLayout nativeAdContainer = (LinearLayout) findViewById(R.id.native_banner_ad_container);
                // Add the Ad view into the ad container.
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
        adBanner.loadAd();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button instead of navigating to a
                // parent activity.
                onBackPressed();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
