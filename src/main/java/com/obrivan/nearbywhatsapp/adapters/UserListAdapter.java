/*
 * Feeds a RecyclerView with a mixed list of user records and native banner ads. items holds
 * JSONObject users and NativeBannerAd entries; getItemViewType tells them apart, and
 * onCreateViewHolder and onBindViewHolder build and fill a matching holder. avatarIndexes runs
 * parallel to items: when an ad is inserted, a random index goes in at the same position, so each
 * user keeps its avatar slot. The ad is requested in the constructor and spliced in at every sixth
 * position once loaded, and setItems does the same for rows added later.
 */
package com.obrivan.nearbywhatsapp.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obrivan.nearbywhatsapp.Activities.AllUserActivity;
import com.obrivan.nearbywhatsapp.Activities.DetailProfileActivity;
import com.obrivan.nearbywhatsapp.Activities.OnlineUserActivity;
import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.utils.LocationTracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference: ads are inserted into the caller's list itself, and setItems replaces it.
     */
    List<Object> items;
    /**
     * Read once in the constructor from LocationTracker, or "" when no location is stored;
     * String.valueOf turns 0.0 into "0.0", which binding treats as unknown.
     */
    String myLatitude, myLongitude;
    Integer[] maleAvatars, femaleAvatars;
    /**
     * One avatar index per position in items, read by position in onBindViewHolder. It is the
     * caller's list, changed in place whenever an ad is inserted.
     */
    List<Integer> avatarIndexes;
    /**
     * View-type keys returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder; only their being different matters.
     */
    Integer userViewType = 13;
    Integer adViewType = 45;
    /**
     * Created only when the constructor gets an activity. setItems calls isAdLoaded on it, so the
     * adapter must have been built with one before setItems is used.
     */
    private NativeBannerAd nativeAd = null;
    private Activity activity;
    /**
     * Notified after a chat is opened from a row's WhatsApp button.
     */
    private AllUserActivity.AdTriggerListener chatOpenListener;

    public UserListAdapter(Activity activity, List<Object> items, List<Integer> indexes, AllUserActivity.AdTriggerListener chatOpenListener) {
        this.activity = activity;
        this.chatOpenListener = chatOpenListener;
        this.items = items;

        LocationTracker dataStore = new LocationTracker(activity);
        if (dataStore.hasLocation()) {
            myLatitude = String.valueOf(dataStore.latitude);
            myLongitude = String.valueOf(dataStore.longitude);
        } else {
            myLatitude = "";
            myLongitude = "";
        }
        maleAvatars = new Integer[]{
                R.drawable.male1, R.drawable.male2, R.drawable.male3, R.drawable.male4,
                R.drawable.male5, R.drawable.male6, R.drawable.male7, R.drawable.male8
        };

        femaleAvatars = new Integer[]{
                R.drawable.fmale1, R.drawable.fmale2, R.drawable.fmale3,
                R.drawable.fmale4, R.drawable.fmale5, R.drawable.fmale6, R.drawable.fmale7,
                R.drawable.fmale8
        };
        this.avatarIndexes = indexes;

        if (this.activity != null) {
            // The ad placement id comes from the all_user_back string resource.
            nativeAd = new NativeBannerAd(activity, activity.getString(R.string.all_user_back));
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }
                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.d("ASD", "Ad load error Downloads----"+adError.getErrorMessage());
                }
                @Override
                public void onAdLoaded(Ad ad) {
                    Log.d("ASD", "Ad Loaded----");
                    // Insert the loaded ad at every sixth position
                    for(int i=1;i<UserListAdapter.this.items.size();i++){
                        // size() grows with each insert and i keeps counting through the grown
                        // list, so ads land at 6, 12 and 18 of the final list. For example, 20
                        // users become 23 rows, with six users before the first ad and five
                        // between ads. The same ad object fills every slot, and the matching
                        // avatarIndexes insert keeps later users on their own index.
                        if (i % 6 == 0) {
                            UserListAdapter.this.items.add(i, ad);
                            avatarIndexes.add(i,new Random().nextInt(8));
                        }
                    }
                    // Everything is redrawn because every position after the first ad has shifted.
                    notifyDataSetChanged();
                }
                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }
                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            });
            nativeAd.loadAd();

        }



    }
    private double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }
    // Great-circle distance; 'K' gives kilometres, 'N' nautical miles, anything else miles
    private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double radlat1 = toRadians(lat1);
        double radlat2 = toRadians(lat2);

        double theta = lon1 - lon2;
        double radtheta = toRadians(theta);

        // Spherical law of cosines: this is the cosine of the central angle between the two
        // points. Rounding can put it just above 1 for the same point, so it is capped at 1.
        double dist = Math.sin(radlat1) * Math.sin(radlat2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.cos(radtheta);
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // 1 degree of arc is 60 nautical miles, and 1.1515 makes that 69.09 statute miles; 'K'
        // then gives about 111.19 km.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // An out-of-range position falls back to the user type, and any item that isn't a
        // JSONObject, such as an ad, becomes an ad row.
        if(position>=items.size() || position<0 || items.get(position) instanceof JSONObject){
            return userViewType;
        }
        return adViewType;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == adViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.naitve_template, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alluser, parent, false);
            return new UserViewHolder(view);
        }
    }


    /**
     * Returns the ISO field of the first "code,ISO" entry in DialingCountryCode whose code equals
     * the given number's text, or "" when none matches.
     */
    public String getCountryIso(Context ctx, int code) {
        String region = "";
        String[] list = ctx.getResources().getStringArray(R.array.DialingCountryCode);
        for (int i = 0; i < list.length; i++) {
            String entry = list[i];
            String[] fields = entry.split(",");
            if (fields[0].equals(code + "")) {
                region = fields[1];
                break;
            }

        }
        return region;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (holder.getItemViewType() == adViewType) {
            if(position<items.size()) {
                Object item=items.get(position);
                if(item instanceof NativeBannerAd) {
                    AdViewHolder adHolder = (AdViewHolder) holder;
                    NativeBannerAd nativeAd = (NativeBannerAd) item;
                    NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(Color.parseColor("#FFFEF3"));
                    // A new banner view is rendered on every bind but added only to an empty
                    // container, so a recycled ad holder keeps the first banner it got.
                    View adView = NativeBannerAdView.render(activity, nativeAd, NativeBannerAdView.Type.HEIGHT_120, adViewAttributes);
                    LinearLayout adContainer = adHolder.adContainer;
                    if (adContainer.getChildCount() == 0) {
                        adContainer.addView(adView);
                    }
                    Log.d("ASD", "Native banner ads added");
                }
            }
            } else if (holder.getItemViewType() == userViewType) {

            try {
                // The cast holds because getItemViewType gives in-range positions the user type
                // only when they hold a JSONObject.
                final JSONObject user = (JSONObject) items.get(position);
                UserViewHolder userHolder = (UserViewHolder) holder;

                userHolder.nameView.setText(user.getString("name"));

                String mobileNo = user.getString("mobile_no");
                // With region "", parse accepts only numbers in international form with a leading
                // plus.
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // Cleared first so a recycled row does not keep the previous user's flag when this
                // number yields none.
                userHolder.flagView.setText("");
                try {
                    // Any failure while parsing the number is caught below and leaves the flag
                    // empty.
                    int countryCode = phoneUtil.parse(mobileNo, "").getCountryCode();
                    String country = getCountryIso(activity, countryCode);
                    if (!country.equals("")) {
                        String countryFlag = countryFlag(country);
                        userHolder.flagView.setText(countryFlag);
                    }
                } catch (Exception e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                userHolder.phoneView.setText(mobileNo);
                String gender = user.getString("user_gender");
                userHolder.genderView.setText(gender);
                String netImageURl = user.getString("user_profile");
                if (!netImageURl.equals("")) {
                    Glide.with(activity).load(netImageURl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile)).into(userHolder.profileImage);
                } else {
                    if (gender.equals("Male")) {
                        // An index is used only when avatarIndexes reaches this position; it
                        // selects one of eight avatars, so stored values must lie in 0-7.
                        if (position < avatarIndexes.size()) {
                            int idx = avatarIndexes.get(position);
                            userHolder.profileImage.setImageResource(maleAvatars[idx]);
                        }
                    } else {
                        if (position < avatarIndexes.size()) {
                            int idx = avatarIndexes.get(position);
                            userHolder.profileImage.setImageResource(femaleAvatars[idx]);
                        }
                    }
                }
                String lat2s = user.getString("latitude");
                String lon2s = user.getString("longitude");
                String shortMessage = user.getString("short_message");

                // The literal text "null" counts as no message. INVISIBLE, unlike GONE, keeps the
                // row's height the same.
                if (!shortMessage.equals("") && !shortMessage.equals("null")) {
                    userHolder.messageView.setText(shortMessage);
                    userHolder.messageView.setVisibility(View.VISIBLE);
                } else {
                    userHolder.messageView.setVisibility(View.INVISIBLE);
                }

                Log.e("size", myLatitude + "-" + myLongitude + ",  " + lat2s + "-" + lon2s);
                // "0.0" or "" on either side counts as no location, so the distance stays empty.
                userHolder.distanceView.setText("");
                if (!myLatitude.equals("0.0") && !myLatitude.equals("") && !myLongitude.equals("") &&
                        !lat2s.equals("0.0") && !lat2s.equals("") && !lon2s.equals("")) {

                    try {
                        double dist = distance(Double.parseDouble(myLatitude), Double.parseDouble(myLongitude), Double.parseDouble(lat2s), Double.parseDouble(lon2s), 'K');
                        // Under 1 km shows metres, so 0.4567 km reads "456.7 m"; exactly 0 stays
                        // in km as "0 km". A parse failure leaves the text empty.
                        if (dist > 0 && dist < 1) {
                            dist = dist * 1000;
                            userHolder.distanceView.setText(new DecimalFormat("##.##").format(dist) + " m");
                        } else {
                            userHolder.distanceView.setText(new DecimalFormat("##.##").format(dist) + " km");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Opens the chat with the number minus its plus sign, then calls chatOpenListener.
                // If reading the number throws, onTrigger is skipped, but the analytics event is
                // still logged.
                userHolder.whatsappButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            OnlineUserActivity.openWhatsApp(user.getString("mobile_no").replace("+", ""), activity);
                            chatOpenListener.onTrigger();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("List Chat").putContentType("Clicks").putContentId("AS13"));

                    }
                });

                userHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(activity, DetailProfileActivity.class);
                        // Passes the whole record as a JSON string under the extra "obj".
                        i.putExtra("obj", user.toString());
                        activity.startActivity(i);

                        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("List Profile").putContentType("Clicks").putContentId("AS14"));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Swaps in a new list and, if the ad has loaded, inserts it only at multiples of 6 from the
     * old list's length onward, leaving earlier positions untouched. The passed list and
     * avatarIndexes are both changed in place.
     */
    public void setItems(List<Object> items) {
        if(nativeAd.isAdLoaded()){

            // With an old length of 14 and 20 new items, i runs from 14, and only i = 18 gets the
            // ad, so the list grows to 21.
            for (int i=this.items.size(); i<items.size(); i++) {

                if (i % 6 == 0) {
                    items.add(i, nativeAd);
                    avatarIndexes.add(i,new Random().nextInt(8));
                }
            }
        }
        this.items = items;
        notifyDataSetChanged();
    }

    // Turns a two-letter ISO country code into its regional indicator flag emoji
    private String countryFlag(String country) {
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;
        // For "GB", 'G' - 'A' = 6, giving 0x1F1E6 + 6 = 0x1F1EC for the first letter.
        int firstLetter = Character.codePointAt(country , 0) - asciiOffset + flagOffset;
        int secondLetter = Character.codePointAt(country , 1) - asciiOffset + flagOffset;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    private double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Looks up the row's child views once per inflated item_alluser layout.
     */
    class UserViewHolder extends RecyclerView.ViewHolder{

        TextView nameView, phoneView, genderView, flagView, distanceView,messageView;
        ImageView whatsappButton;
        CircularImageView profileImage;
        LinearLayout rowLayout;

        UserViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            phoneView = itemView.findViewById(R.id.phone);
            genderView = itemView.findViewById(R.id.gender);
            flagView = itemView.findViewById(R.id.flag);
            distanceView = itemView.findViewById(R.id.distance);
            whatsappButton = itemView.findViewById(R.id.sendwhatsapp);
            profileImage = itemView.findViewById(R.id.profile_image);
            messageView = itemView.findViewById(R.id.message);
            rowLayout = itemView.findViewById(R.id.rl);

        }
    }
    /**
     * Holds the container that receives the rendered banner view.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        LinearLayout adContainer;

        AdViewHolder(View view) {
            super(view);
            this.itemView = view;
            adContainer = itemView.findViewById(R.id.native_ad_container);
        }
    }
}
