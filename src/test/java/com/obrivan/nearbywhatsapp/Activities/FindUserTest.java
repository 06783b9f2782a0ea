package com.obrivan.nearbywhatsapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.ServerTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindUserTest extends ServerTestBase {

    /**
     * Each call builds a new activity and runs it through setup, so it reads whatever the
     * preferences file holds at that moment; the visibility test relies on this to check the
     * switch after editing the stored value.
     */
    private static FindUserActivity home() {
        return Robolectric.buildActivity(FindUserActivity.class).setup().get();
    }

    @Test
    public void theSwitchSendsVisibilityAndStoresTheServersAnswer() throws Exception {
        signUp("Fay Gold", true, "+15551230010");
        FindUserActivity home = home();
        assertEquals("Fay Gold", ((TextView) home.findViewById(R.id.userName)).getText().toString());
        assertEquals("Looking for Friends", ((TextView) home.findViewById(R.id.edshortmsg)).getText().toString());
        Switch visible = home.findViewById(R.id.switch1);
        // The switch starts checked because sign-up stores "visible" as "1", which SignUpTest also
        // checks.
        assertTrue(visible.isChecked());

        // The switch is turned before the socket has connected again.
        dropConnection();
        visible.performClick();
        // The stored value changes only after the click has gone through the reconnecting socket,
        // so it is polled rather than read straight after the tap.
        waitFor(() -> "0".equals(prefs().getString("visible", "")));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(home.getString(R.string.vis_message), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

        visible.performClick();
        waitFor(() -> "1".equals(prefs().getString("visible", "")));
        // Turning visibility back on shows no dialog of its own: the latest dialog is still the
        // one from turning it off.
        assertSame(notice, ShadowDialog.getLatestDialog());

        prefs().edit().putString("visible", "0").commit();
        // A new screen takes the switch state from the stored value, and building it leaves "0" in
        // place.
        assertFalse(((Switch) home().findViewById(R.id.switch1)).isChecked());
        assertEquals("0", prefs().getString("visible", ""));
    }

    @Test
    public void logoutAsksFirstThenClearsTheUser() throws Exception {
        signUp("Gil Hart", false, "+15551230011");
        FindUserActivity home = home();
        home.findViewById(R.id.ivlogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling first runs anything the cancel queued, so the two checks below would also catch a
        // logout that happened late.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getString("user_id", "").isEmpty());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.ivlogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the whole preferences file, not just "user_id".
        waitFor(() -> prefs().getAll().isEmpty());
        assertEquals(home.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void theUpdateCheckRunsOnlyAfterSixDays() {
        long now = System.currentTimeMillis();
        // 5 × 24 + 23 = 143 hours, one hour short of the 144 hours in six days.
        long fiveDaysAgo = now - TimeUnit.HOURS.toMillis(5 * 24 + 23);
        prefs().edit().putLong("updatt", fiveDaysAgo).commit();
        home();
        // An unchanged stamp means no update check ran.
        assertEquals(fiveDaysAgo, prefs().getLong("updatt", 0));

        prefs().edit().putLong("updatt", now - TimeUnit.DAYS.toMillis(6)).commit();
        home();
        // Six days back is old enough: the screen rewrites the stamp with a time no earlier than
        // the test's "now".
        assertTrue(prefs().getLong("updatt", 0) >= now);
    }

    @Test
    public void thePopupMenuOpensThePrivacyScreen() {
        FindUserActivity home = home();
        home.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The click listener is called with the privacy item, as a tap on that menu entry would
        // call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.privacy));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("main", false));
        Privacy privacy = Robolectric.buildActivity(Privacy.class, opened).setup().get();
        assertEquals(home.getString(R.string.privacy_text), ((TextView) privacy.findViewById(R.id.text)).getText().toString());
        // The masked bit shows that the action bar offers the up arrow.
        assertTrue((privacy.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void theInfoIconOpensTheHowToScreen() {
        FindUserActivity home = home();
        home.findViewById(R.id.ivinfo).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        UserInterfaceActivity howTo = Robolectric.buildActivity(UserInterfaceActivity.class, opened).setup().get();
        assertEquals(home.getString(R.string.how_to_text), ((TextView) howTo.findViewById(R.id.text)).getText().toString());
        assertTrue((howTo.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
