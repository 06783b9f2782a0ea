/*
 * Binds a JSONArray of user records to card views for an AdapterView, with one card per array
 * element. getView reuses a CardViewHolder kept in each view's tag. It fills in the name, number,
 * gender and optional message, then loads the photo with Glide or picks a bundled avatar. It shows
 * a flag when the phone number's calling code maps to a region in the DialingCountryCode array,
 * and a distance when both positions are known. Clicking the WhatsApp button or the photo opens a
 * chat or the detail screen and logs an Answers event.
 */
package com.obrivan.nearbywhatsapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.obrivan.nearbywhatsapp.Activities.DetailProfileActivity;
import com.obrivan.nearbywhatsapp.Activities.OnlineUserActivity;
import com.obrivan.nearbywhatsapp.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * One JSON object per card, read by position in getCount and getView; the constructor stores
     * the caller's array by reference, not a copy.
     */
    private JSONArray users;
    /**
     * Kept as text: "" for either value, or "0.0" for latitude, means the device position is
     * unknown and no distance is shown.
     */
    String myLatitude = "", myLongitude = "";
    int initialOffset = 23;
    int maxOffset = 56;
    /**
     * Eight bundled drawables each, used only when a record has no photo URL; getView picks one at
     * random on every bind.
     */
    Integer[] maleAvatars, femaleAvatars;


    public CardAdapter(Activity activity, JSONArray users, String lat, String lng) {
        this.users = users;
        this.activity = activity;
        this.myLatitude = lat;
        this.myLongitude = lng;
        maleAvatars = new Integer[]{
                R.drawable.male1, R.drawable.male2, R.drawable.male3, R.drawable.male4,
                R.drawable.male5, R.drawable.male6, R.drawable.male7, R.drawable.male8
        };

        femaleAvatars = new Integer[]{
                R.drawable.fmale1, R.drawable.fmale2, R.drawable.fmale3,
                R.drawable.fmale4, R.drawable.fmale5, R.drawable.fmale6, R.drawable.fmale7,
                R.drawable.fmale8
        };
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

        // Spherical law of cosines: this is the cosine of the angle at the earth's centre between
        // the two points.
        double dist = Math.sin(radlat1) * Math.sin(radlat2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.cos(radtheta);
        // Rounding can put the cosine just above 1 for the same point, so it is capped at 1.
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // Each degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles. For
        // example, 1 degree gives 69.09 miles; 'K' then makes it about 111.19 km and 'N' about 60.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }
    // Turns a two-letter ISO country code into its regional indicator flag emoji
    private String countryFlag(String country) {
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;
        // Each letter's distance from 'A' is added to the first regional indicator code point: for
        // "US", 'U' is 0x55, 0x55 - 0x41 = 20, giving 0x1F1FA. Expects two upper-case ASCII
        // letters; a shorter string makes codePointAt throw.
        int firstLetter = Character.codePointAt(country , 0) - asciiOffset + flagOffset;
        int secondLetter = Character.codePointAt(country , 1) - asciiOffset + flagOffset;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }
    private double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }
    /**
     * Entries of DialingCountryCode are read as "code,ISO". The first entry whose first field
     * equals the code's decimal text wins, so 44 is compared as "44". Returns "" when nothing
     * matches.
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
    public int getCount() {

        return users.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the JSON record.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CardViewHolder holder;
        JSONObject obj;
        // A new view gets a new holder stored as its tag, and a recycled view reuses that tag, so
        // findViewById runs once per inflated card.
        if (view == null) {
            assert inflater != null;
            view = inflater.inflate(R.layout.item_card, viewGroup, false);
            holder = new CardViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (CardViewHolder) view.getTag();
        }

        // A JSONException from any required key below skips the rest of the binding, click
        // listeners included, and the view is returned with whatever was set so far.
        try {
            obj = users.getJSONObject(i);
            String netImageURl = obj.getString("user_profile");
            String name = obj.getString("name");
            String mobileNo = obj.getString("mobile_no");
            String message = obj.getString("short_message");
            String gender = obj.getString("user_gender");
            String dist = "";
            Log.d("ASD", "WEDR--" + netImageURl);
            // An empty URL means no uploaded photo, so a bundled avatar is shown; any gender other
            // than "Male" gets a female one.
            if (!netImageURl.equals("")) {
                Glide.with(activity).load(netImageURl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile)).into(holder.profileImage);
            } else {
                if (gender.equals("Male")) {
                    int idx = new Random().nextInt(maleAvatars.length);
                    holder.profileImage.setImageResource(maleAvatars[idx]);
                } else {
                    int idx = new Random().nextInt(femaleAvatars.length);
                    holder.profileImage.setImageResource(femaleAvatars[idx]);
                }
            }

            holder.nameView.setText(name);
            holder.mobileView.setText(mobileNo);
            holder.genderView.setText(gender);
            // An empty message hides both the text and its icon with GONE, so the card closes up
            // that space.
            if (!message.equals("")) {
                holder.messageIcon.setVisibility(View.VISIBLE);
                holder.messageView.setVisibility(View.VISIBLE);
                holder.messageView.setText(message);
            } else {
                holder.messageView.setVisibility(View.GONE);
                holder.messageIcon.setVisibility(View.GONE);
            }
            // The coordinates sit in their own try, so a missing key only leaves dist empty and
            // hides the distance, not the rest of the card.
            try {
                String lat2s = obj.getString("latitude");
                String lon2s = obj.getString("longitude");
                if (!myLatitude.equals("0.0") && !myLatitude.equals("") && !myLongitude.equals("") &&
                        !lat2s.equals("0.0") && !lat2s.equals("") && !lon2s.equals("")) {

                    try {
                        double dis = distance(Double.parseDouble(myLatitude), Double.parseDouble(myLongitude), Double.parseDouble(lat2s), Double.parseDouble(lon2s), 'K');
                        // Under 1 km shows metres: 0.4567 km becomes 456.7 and reads "456.7 m
                        // Away", with "##.##" keeping at most two decimals. Exactly 0 takes the km
                        // branch and reads "0 km Away".
                        if (dis > 0 && dis < 1) {
                            dis = dis * 1000;
                            dist = new DecimalFormat("##.##").format(dis) + " m" + " Away";
                        } else {
                            dist = new DecimalFormat("##.##").format(dis) + " km" + " Away";
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            } catch (JSONException ex) {
                ex.printStackTrace();

            }
            if (!dist.equals("")) {
                holder.distanceView.setText(dist);
                holder.distanceView.setVisibility(View.VISIBLE);

            } else {
                holder.distanceView.setVisibility(View.GONE);
            }

            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            String country = "";
            try {
                // With an empty default region, libphonenumber parses only numbers in
                // international form with a leading plus. Anything else throws and no flag is set.
                int countryCode = phoneUtil.parse(mobileNo, "").getCountryCode();


                country = getCountryIso(activity, countryCode);
                if (!country.equals("")) {
                    String countryFlag = countryFlag(country);
                    holder.flagView.setText(countryFlag);
                }
            } catch (Exception e) {
                System.err.println("Number was thrown: " + e.toString());

            }


            // The listener captures this card's mobileNo, and the number is handed on without its
            // plus sign.
            holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    OnlineUserActivity.openWhatsApp(mobileNo.replace("+", ""), activity);
                    Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Card Chat").putContentType("Clicks").putContentId("AS10"));
                }
            });

            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole user record goes to the detail screen as a JSON string under the
                    // extra "obj".
                    Intent i = new Intent(activity, DetailProfileActivity.class);
                    i.putExtra("obj", obj.toString());
                    activity.startActivity(i);
                    Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Card Profile").putContentType("Clicks").putContentId("AS11"));
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Caches the card's child views, looked up once when the card is inflated.
     */
    private class CardViewHolder {

        private CircularImageView profileImage;
        TextView nameView, mobileView, genderView, messageView;
        private TextView flagView, distanceView;
        ImageView messageIcon;
        LinearLayout whatsappButton;

        CardViewHolder(View convertView) {
            profileImage = convertView.findViewById(R.id.profile_image);
            nameView = convertView.findViewById(R.id.name);
            flagView = convertView.findViewById(R.id.flag);
            genderView = convertView.findViewById(R.id.gender);
            distanceView = convertView.findViewById(R.id.distance);
            messageView = convertView.findViewById(R.id.message);
            mobileView = convertView.findViewById(R.id.mobile);
            messageIcon = convertView.findViewById(R.id.iv_message);
            whatsappButton = convertView.findViewById(R.id.sendwhatsapp);


        }
    }
}
