package com.obrivan.nearbywhatsapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.ServerTestBase;

import java.util.concurrent.TimeUnit;

import link.fls.swipestack.SwipeStack;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineUserTest extends ServerTestBase {

    /** Ann signs up, at a place in London, writes her message, taps Find, and waits out the screen's ten seconds. */
    private static ActivityController<OnlineUserActivity> annFindsNearby() throws Exception {
        signUp("Ann Lee", true, "+15551234567");
        placeDevice(51.5007, -0.1246);
        FindUserActivity home = Robolectric.buildActivity(FindUserActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.edshortmsg)).setText("Say \"hi\"");
        home.findViewById(R.id.btnfinduser).performClick();
        // Find starts OnlineUserActivity; its intent is built into a controller that is returned,
        // so a test can later pause, stop and destroy the screen.
        ActivityController<OnlineUserActivity> online = Robolectric.buildActivity(OnlineUserActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        waitForResults(online.get());
        return online;
    }

    private static void waitForResults(OnlineUserActivity online) throws InterruptedException {
        waitFor(() -> {
            // Each pass moves the main looper's clock ten seconds ahead, so the screen's timed
            // wait is over on the first pass and only the server's reply is still awaited.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            // A gone progress bar marks the results as shown, whether as cards or as the
            // empty-list text.
            return online.findViewById(R.id.progress).getVisibility() == View.GONE;
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static OtherUser benIsOnline() throws Exception {
        OtherUser ben = new OtherUser("Ben Ray", "+447700900123", "Male");
        // Going online and searching are one request, so this puts the second user on the server's
        // list before the app searches; its own result is not needed here.
        ben.findNearby("Ben Ray", "+447700900123", "Male", "51.5033", "-0.1196", "Coffee?");
        return ben;
    }

    @Test
    public void findsTheOtherUserAndShowsTheirCard() throws Exception {
        benIsOnline();
        SwipeStack cards = annFindsNearby().get().findViewById(R.id.container);
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals("Ben Ray", text(cards, R.id.name));
        assertEquals("+447700900123", text(cards, R.id.mobile));
        assertEquals("Male", text(cards, R.id.gender));
        assertEquals("Coffee?", text(cards, R.id.message));
        // The points are about 450 m apart: 0.0026° of latitude is about 290 m and 0.005° of
        // longitude at 51.5° north is about 350 m, so the pattern accepts 400 up to just under 500
        // m.
        assertTrue(text(cards, R.id.distance), text(cards, R.id.distance).matches("4\\d\\d(\\.\\d+)? m Away"));
        assertEquals("\ud83c\uddec\ud83c\udde7", text(cards, R.id.flag));
    }

    @Test
    public void nobodyOnlineThenTryAgainFindsTheNewcomer() throws Exception {
        OnlineUserActivity online = annFindsNearby().get();
        assertEquals(online.getString(R.string.no_online_user), text(online.getWindow().getDecorView(), R.id.tv_nouser));
        assertEquals(View.VISIBLE, online.findViewById(R.id.tryagain).getVisibility());

        // The second user joins only now, so a result that lists them shows that try again
        // searched anew after the socket connected again.
        benIsOnline();
        // Try again is tapped before the socket has connected again.
        dropConnection();
        online.findViewById(R.id.tryagain).performClick();
        waitForResults(online);
        assertEquals("Ben Ray", text(online.findViewById(R.id.container), R.id.name));
    }

    @Test
    public void cardsSwipeAwayOpenTheProfileAndWhatsAppAndLeavingGoesOffline() throws Exception {
        OtherUser ben = benIsOnline();
        ActivityController<OnlineUserActivity> controller = annFindsNearby();
        OnlineUserActivity online = controller.get();
        SwipeStack cards = online.findViewById(R.id.container);

        cards.findViewById(R.id.sendwhatsapp).performClick();
        // No package named com.whatsapp is installed yet, so the tap shows a toast and starts
        // nothing.
        assertEquals(online.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering the package with the shadow package manager is enough for the same tap to
        // start the chat.
        shadowOf(online.getPackageManager()).installPackage(whatsApp);
        cards.findViewById(R.id.sendwhatsapp).performClick();
        Intent chat = shadowOf(online).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        // The jid is the card's number with its leading plus removed, followed by
        // "@s.whatsapp.net".
        assertEquals("447700900123@s.whatsapp.net", chat.getStringExtra("jid"));

        cards.findViewById(R.id.profile_image).performClick();
        DetailProfileActivity detail = Robolectric.buildActivity(DetailProfileActivity.class,
                shadowOf(online).getNextStartedActivity()).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("Ben Ray", text(screen, R.id.name));
        assertEquals("+447700900123", text(screen, R.id.mobile));
        assertEquals("Male", text(screen, R.id.gender));
        assertEquals("Coffee?", text(screen, R.id.message));
        // The record's user_profile is empty, yet the image view still has a drawable.
        assertTrue(((android.widget.ImageView) detail.findViewById(R.id.profile)).getDrawable() != null);
        detail.findViewById(R.id.sendwhatsapp).performClick();
        assertEquals("447700900123@s.whatsapp.net", shadowOf(detail).getNextStartedActivity().getStringExtra("jid"));
        // A record without a short message or gender still opens, with the message hidden.
        detail = Robolectric.buildActivity(DetailProfileActivity.class, new Intent().putExtra("obj",
                "{\"name\":\"Ben Ray\",\"mobile_no\":\"+447700900123\",\"user_profile\":\"\"}")).setup().get();
        assertEquals(View.GONE, detail.findViewById(R.id.message).getVisibility());

        // A leftward drag at mid-height: down at 80% of the width, then 40%, then x = 10, 50 ms
        // apart; on a 480-pixel-wide stack that is 384, 192 and 10.
        float y = cards.getHeight() / 2f, from = cards.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, from / 2, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 10, y, 0));
        ShadowLooper.idleMainLooper();
        // Swiping the only card away gives no_more_online_user, a different text from the
        // no_online_user shown when the search found nobody.
        assertEquals(online.getString(R.string.no_more_online_user), text(online.getWindow().getDecorView(), R.id.tv_nouser));
        assertEquals(View.VISIBLE, online.findViewById(R.id.tryagain).getVisibility());

        JSONArray seen = ben.findNearby("Ben Ray", "+447700900123", "Male", "51.5033", "-0.1196", "");
        // The second user now sees exactly one other online user, the app's, with the quoted
        // message unchanged.
        assertEquals(1, seen.length());
        assertEquals("Say \"hi\"", seen.getJSONObject(0).getString("short_message"));
        controller.pause().stop().destroy();
        // Half a second gives the server time to handle the app's departure before the second user
        // searches again.
        Thread.sleep(500);
        assertFalse(ben.findNearby("Ben Ray", "+447700900123", "Male", "51.5033", "-0.1196", "").toString().contains("Ann Lee"));
    }
}
