/*
 * Pages through the server's user list over the shared socket, filtered by the dial code picked in
 * the spinner. A country selection resets the list state and calls requestPage. requestPage sends
 * an "all_user" request for the current page and registers pageListener. The listener takes the
 * matching answer off the socket's thread, and showPage appends the users on the main thread.
 * Scrolling to the bottom increments page and asks again, but only while no request is pending and
 * no empty page has come back. A banner ad is loaded whenever the list's adapter fires the
 * trigger.
 */
package com.obrivan.nearbywhatsapp.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.obrivan.nearbywhatsapp.BaseApplication;
import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.adapters.CountryListAdapter;
import com.obrivan.nearbywhatsapp.adapters.UserListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the server's users page by page, filtered by the country chosen in the spinner ("" for the
 * whole world). The next page is asked for when the list is scrolled to its end.
 */
public class AllUserActivity extends AppCompatActivity {

    /**
     * Handed to UserListAdapter; its onTrigger loads the banner ad, and onAdLoaded then renders
     * the ad into the native banner container.
     */
    public interface AdTriggerListener {
        void onTrigger();
    }

    RecyclerView userList;
    ProgressBar progressBar;
    UserListAdapter adapter;
    /**
     * Kept in step with items: showPage adds one random avatar index per user row, and a country
     * change replaces both lists.
     */
    List<Object> items = new ArrayList<>();
    List<Integer> avatarIndexes = new ArrayList<>();
    String userId, country;
    /**
     * page counts from 0 for each country. loading stops a second request while one is pending.
     * lastPage is set once a page comes back empty.
     */
    int page;
    boolean loading, lastPage;
    Socket socket;
    private NativeBannerAd bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_user);
        socket = ((BaseApplication) getApplication()).getSocket();
        // Connecting here gets the connection under way before the spinner's first selection sends
        // a request.
        socket.connect();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.all_user_activity));
        userId = getIntent().getStringExtra("user_id");
        progressBar = findViewById(R.id.progress);
        userList = findViewById(R.id.userlist);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false only at the bottom. Requiring a non-null adapter
                // stops paging before a country's first page has been shown, because a country
                // change sets the adapter to null.
                if (!loading && !lastPage && adapter != null && !recyclerView.canScrollVertically(1)) {
                    page++;
                    requestPage();
                }
            }
        });

        // "" stands for the whole world, followed by the "code,ISO" entries.
        String[] codes = getResources().getStringArray(R.array.DialingCountryCode);
        // Shifting the codes one place gives spinner position 0 the "" entry, which stands for the
        // whole world.
        String[] entries = new String[codes.length + 1];
        entries[0] = "";
        System.arraycopy(codes, 0, entries, 1, codes.length);
        final CountryListAdapter countryAdapter = new CountryListAdapter(this, entries);
        Spinner countrySpinner = findViewById(R.id.country);
        countrySpinner.setAdapter(countryAdapter);
        // The first selection, made when the spinner is laid out, asks for the first page.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the dial code before the comma, so "1,CA" gives "1". The "" entry splits
                // to a single "", so it gives "".
                String code = countryAdapter.getEntry(position).split(",")[0];
                // Selecting the same country again changes nothing. country starts as null, so the
                // first selection always passes this check.
                if (code.equals(country)) {
                    return;
                }
                country = code;
                // Drops the old country's rows, avatars and adapter so they never mix with the new
                // ones, then restarts at page 0.
                adapter = null;
                items = new ArrayList<>();
                avatarIndexes = new ArrayList<>();
                userList.setAdapter(null);
                page = 0;
                lastPage = false;
                requestPage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bannerAd = new NativeBannerAd(this, getString(R.string.all_user_back));
        bannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Renders the loaded ad as a 120-high native banner view with its own background
                // colour.
                View adView = NativeBannerAdView.render(AllUserActivity.this, bannerAd, NativeBannerAdView.Type.HEIGHT_120,
                        new NativeAdViewAttributes().setBackgroundColor(Color.parseColor("#fcfaed")));
                LinearLayout nativeAdContainer = findViewById(R.id.native_banner_ad_container);
                // Clearing the container first means repeated loads show one banner, not a stack
                // of them.
                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    private void requestPage() {
        // Set before sending, so the scroll listener cannot ask for the same page twice while the
        // answer is pending.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        JSONObject value = new JSONObject();
        JSONObject request = new JSONObject();
        // If building the JSON fails, the error is only printed, and the request is still sent.
        try {
            value.put("user_id", userId);
            value.put("country", country);
            value.put("page", page);
            request.put("type", "all_user");
            request.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reconnects if the shared socket has dropped since onCreate.
        if (!socket.connected()) {
            socket.connect();
        }
        // Removing and then adding keeps pageListener registered once, even when requestPage runs
        // again before an answer has come.
        socket.off("message", pageListener);
        socket.on("message", pageListener);
        // Sends the request as a JSON string on the socket's "message" event, which pageListener
        // also listens on.
        socket.send(request.toString());
    }

    /**
     * Takes the answer to requestPage on the socket's thread and shows it on the main thread.
     * Answers of other types are left to the listeners they belong to.
     */
    private Emitter.Listener pageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The answer is read as a JSON object. The "allUser" array is taken with optJSONArray,
            // so a missing array gives null and the message is ignored.
            JSONObject response = (JSONObject) args[0];
            final JSONArray users = response.optJSONArray("allUser");
            if (!"all_user".equals(response.optString("type")) || users == null) {
                return;
            }
            // Unregisters after the matching answer, so later messages are not handled until the
            // next requestPage.
            socket.off("message", pageListener);
            // View changes must run on the main thread, and the socket calls back on its own
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPage(users);
                }
            });
        }
    };

    private void showPage(JSONArray users) {
        loading = false;
        progressBar.setVisibility(View.GONE);
        // An empty page marks the end; the scroll listener then stops asking for more.
        lastPage = users.length() == 0;
        // Builds a new list holding the old rows followed by this page's users. avatarIndexes, by
        // contrast, is extended in place.
        List<Object> newItems = new ArrayList<>(items);
        for (int i = 0; i < users.length(); i++) {
            newItems.add(users.optJSONObject(i));
            // Each user gets an avatar index from 0 to 7.
            avatarIndexes.add(new Random().nextInt(8));
        }
        items = newItems;
        // A country's first page creates the adapter and attaches it to the list. Later pages hand
        // the grown list to the same adapter.
        if (adapter == null) {
            adapter = new UserListAdapter(this, items, avatarIndexes, new AdTriggerListener() {
                @Override
                public void onTrigger() {
                    bannerAd.loadAd();
                }
            });
            userList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
