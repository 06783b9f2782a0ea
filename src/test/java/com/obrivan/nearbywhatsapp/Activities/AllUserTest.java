/*
 * Robolectric tests that drive AllUserActivity against the app's server, using ServerTestBase
 * helpers to sign users up and wait. The screen is opened from OnlineUserActivity. Socket answers
 * arrive on another thread, so the tests poll the activity's package-private fields (adapter,
 * loading, items and lastPage). One test checks a row's contents, its clicks and the banner ad.
 * The other checks paging, where the ads fall and switching the country filter.
 */
package com.obrivan.nearbywhatsapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeBannerAd;
import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.ServerTestBase;
import com.obrivan.nearbywhatsapp.adapters.CountryListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllUserTest extends ServerTestBase {

    /** Signs up, opens the list from OnlineUserActivity's All users button and picks the country. */
    private static AllUserActivity openList(String country) throws Exception {
        // The signed-up user's id goes to OnlineUserActivity, whose All users button then starts
        // AllUserActivity.
        String id = signUp("Ann Lee", true, "+15551234567");
        OnlineUserActivity online = Robolectric.buildActivity(OnlineUserActivity.class,
                new Intent().putExtra("user_id", id)).setup().get();
        online.findViewById(R.id.alluser).performClick();
        AllUserActivity list = Robolectric.buildActivity(AllUserActivity.class, shadowOf(online).getNextStartedActivity()).setup().get();
        // Waits for the first page, the one the spinner's initial selection asks for, before
        // choosing the country.
        waitFor(() -> list.adapter != null);
        choose(list, country);
        return list;
    }

    private static void choose(AllUserActivity list, String country) throws InterruptedException {
        Spinner spinner = list.findViewById(R.id.country);
        CountryListAdapter countries = (CountryListAdapter) spinner.getAdapter();
        for (int i = 0; i < countries.getCount(); i++) {
            // Matches on the dial code before the comma, the same way the activity reads the
            // entry.
            if (countries.getEntry(i).split(",")[0].equals(country)) {
                spinner.setSelection(i);
            }
        }
        // Runs the pending selection callback, which clears the adapter and sets loading. The wait
        // then lasts until the new country's first page is shown.
        ShadowLooper.idleMainLooper();
        waitFor(() -> list.adapter != null && !list.loading);
    }

    private static String number(AllUserActivity list, int position) {
        return ((JSONObject) list.items.get(position)).optString("mobile_no");
    }

    @Test
    public void opensFromOnlineUsersAndShowsAUsersRow() throws Exception {
        new OtherUser("Ola Nord", "+4741234567", "Male")
                .findNearby("Ola Nord", "+4741234567", "Male", "51.5033", "-0.1196", "Hei");
        new OtherUser("Kari Dal", "+4741234568", "Female");
        placeDevice(51.5007, -0.1246);
        // Picking "47" leaves the two users whose numbers start with +47.
        AllUserActivity list = openList("47");
        Spinner spinner = list.findViewById(R.id.country);
        CountryListAdapter countries = (CountryListAdapter) spinner.getAdapter();
        for (int i = 0; i < countries.getCount(); i++) {
            // The Canada entry's flag text is checked on the spinner's own item view.
            if (countries.getEntry(i).equals("1,CA")) {
                View canada = countries.getView(i, null, spinner);
                assertEquals("\ud83c\udde8\ud83c\udde6", ((TextView) canada.findViewById(R.id.flag)).getText().toString());
            }
        }
        RecyclerView rows = list.findViewById(R.id.userlist);
        ShadowLooper.idleMainLooper();
        View row = rows.getChildAt(0);
        assertEquals(rows.getWidth(), row.getWidth());
        assertEquals("Ola Nord", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("+4741234567", ((TextView) row.findViewById(R.id.phone)).getText().toString());
        assertEquals("Male", ((TextView) row.findViewById(R.id.gender)).getText().toString());
        assertEquals("Hei", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals("\ud83c\uddf3\ud83c\uddf4", ((TextView) row.findViewById(R.id.flag)).getText().toString());
        // The device and Ola Nord are about 0.0026° of latitude and 0.005° of longitude apart at
        // 51.5°N. That is about 289 m and 346 m, which gives about 451 m, so a 4xx metre text.
        assertTrue(((TextView) row.findViewById(R.id.distance)).getText().toString().matches("4\\d\\d(\\.\\d+)? m"));

        row.findViewById(R.id.rl).performClick();
        assertEquals("Ola Nord", new JSONObject(shadowOf(list).getNextStartedActivity().getStringExtra("obj")).getString("name"));
        // The test expects a toast, and by the next idle of the looper one view in the banner
        // container.
        row.findViewById(R.id.sendwhatsapp).performClick();
        assertEquals(list.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((android.view.ViewGroup) list.findViewById(R.id.native_banner_ad_container)).getChildCount());

        // The row bound again, as on recycling, to the user without a location shows no distance.
        list.adapter.onBindViewHolder(rows.getChildViewHolder(row), 1);
        assertEquals("", ((TextView) row.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void theEndOfTheListBringsTheNextPageWithAdsAndTheCountryFilters() throws Exception {
        OtherUser others = new OtherUser("Ola Nord", "+4741234500", "Male");
        // Signs up 25 more users, "Sven 10" to "Sven 34", with numbers +46701234510 to
        // +46701234534.
        for (int i = 10; i < 35; i++) {
            others.ask("login", new JSONObject().put("device_id", "d").put("registration_token", "1")
                    .put("nickname", "Sven " + i).put("mobileno", "+467012345" + i).put("gender", "Male"));
        }
        AllUserActivity list = openList("46");
        RecyclerView rows = list.findViewById(R.id.userlist);
        // The first page gives 23 items, with an ad at positions 6, 12 and 18 and 20 users between
        // them.
        waitFor(() -> list.items.size() == 23);
        for (int i = 0; i < 23; i++) {
            assertEquals(i > 0 && i % 6 == 0, list.items.get(i) instanceof NativeBannerAd);
        }

        // Scrolling to the end asks for page 1, which adds the last 5 users with an ad at 24, for
        // 29 items.
        rows.scrollToPosition(22);
        waitFor(() -> list.items.size() == 29);
        assertTrue(list.items.get(24) instanceof NativeBannerAd);
        assertEquals("+46701234534", number(list, 28));
        rows.scrollToPosition(28);
        // The next page comes back empty, which sets lastPage and leaves the count at 29.
        waitFor(() -> list.lastPage);
        assertEquals(29, rows.getAdapter().getItemCount());

        // Switching to the whole world and back to "46" restarts at page 0 with the first Swedish
        // user on top.
        choose(list, "");
        assertTrue(!number(list, 0).startsWith("+46"));
        choose(list, "46");
        assertEquals("+46701234510", number(list, 0));
    }
}
