/*
 * Lists countries for an AdapterView, each row showing a flag and a country name. A non-empty
 * entry is split on commas, and its second field, an ISO region code, gives both the flag and a
 * name localised through java.util.Locale. An empty entry is shown as the world option.
 */
package com.obrivan.nearbywhatsapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrivan.nearbywhatsapp.R;

import java.util.Locale;

public class CountryListAdapter extends BaseAdapter {
    
    Activity activity;
    /**
     * Entries are comma-separated with the ISO code second; "" marks the world row.
     */
    String[] countryCodes;

    public CountryListAdapter(Activity activity,String[] countryCodes) {
        this.countryCodes = countryCodes;
        this.activity = activity;
    }

    public String getEntry(int i){
        return this.countryCodes[i];
    }

    @Override
    public int getCount() {
        return countryCodes.length;
    }

    @Override
    public Object getItem(int i) {
        // Hands back the raw entry string, not a parsed code.
        return getEntry(i);
    }

    /**
     * Maps a calling code to the ISO field of the first matching "code,ISO" entry in
     * DialingCountryCode, or "" when none matches.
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


    // Turns a two-letter ISO country code into its regional indicator flag emoji
    public String countryFlag(String country) {
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;
        // For "IN", 'I' - 'A' = 8, so the first code point is 0x1F1E6 + 8 = 0x1F1EE. Lower-case
        // letters would not land on regional indicators.
        int firstLetter = Character.codePointAt(country , 0) - asciiOffset + flagOffset;
        int secondLetter = Character.codePointAt(country , 1) - asciiOffset + flagOffset;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled but have no holder, so both findViewById calls run on every bind.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item, viewGroup, false);

        }
        TextView cname = view.findViewById(R.id.cname);
        TextView cflag = view.findViewById(R.id.flag);
        String countryName="";
        // A non-empty entry needs a second field, its own ISO code. Otherwise fields[1] throws.
        if (!this.countryCodes[i].equals("")) {
            String entry = this.countryCodes[i];
            String[] fields = entry.split(",");
             String country = fields[1];
            if (!country.equals("")) {
                cflag.setText(countryFlag(country));
            }
            // getDisplayCountry uses the device's default locale, so the name's language follows
            // the phone settings.
            countryName = new Locale("", fields[1]).getDisplayCountry();
        } else {
            cflag.setText("\ud83c\udf0e");
            countryName="World";
        }

        cname.setText(countryName);

        return view;
    }

}
