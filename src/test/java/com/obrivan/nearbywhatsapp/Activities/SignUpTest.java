package com.obrivan.nearbywhatsapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.obrivan.nearbywhatsapp.R;
import com.obrivan.nearbywhatsapp.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerTestBase {

    /**
     * Resolves a string resource through the application, so the expected texts follow the app's
     * own resources.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signUpStoresTheServersUserAndOpensTheHomeScreen() throws Exception {
        MainActivity main = signUpForm("Ann Lee", true);
        verifyNumber(main, "+15551234567");
        // "user_id" appears only after the round trip to the server, so it is polled; the other
        // fields are read once it is there.
        waitFor(() -> !prefs().getString("user_id", "").isEmpty());
        assertEquals("Ann Lee", prefs().getString("user_nickname", ""));
        assertEquals("+15551234567", prefs().getString("user_mobile", ""));
        assertEquals("Female", prefs().getString("user_gender", ""));
        assertEquals("1", prefs().getString("visible", ""));
        // The null default tells a stored empty string apart from a missing key.
        assertEquals("", prefs().getString("user_profile", null));
        waitFor(() -> text(R.string.login_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FindUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSameNumberSignsInAsTheSameUserAndAStoredUserGoesStraightHome() throws Exception {
        String first = signUp("Bea Cole", true, "+15551230001");
        // Clearing the stored user between sign-ups sends each one through the form and the server
        // again.
        prefs().edit().clear().commit();
        assertNotEquals(first, signUp("Carl Dunn", false, "+15551230002"));
        prefs().edit().clear().commit();
        // Signing up again with the first number gives back the first id, even after a different
        // user signed up in between.
        assertEquals(first, signUp("Bea Cole", true, "+15551230001"));

        // With a user still stored, a new MainActivity goes straight on to the home screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FindUserActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedInputsAndFailedVerificationsShowTheirMessages() throws Exception {
        // A name of only spaces counts as empty; a short name such as "Al" gets the separate
        // validity message.
        signUpForm("   ", false);
        assertEquals(text(R.string.enter_user_name), ShadowToast.getTextOfLatestToast());
        signUpForm("Al", false);
        assertEquals(text(R.string.enter_valid_user_name), ShadowToast.getTextOfLatestToast());

        MainActivity main = signUpForm("Dan Eve", false);
        // Passing null backs out of the sign-in screen, which the form treats as cancelled while
        // staying on screen.
        verifyNumber(main, null);
        assertEquals(text(R.string.login_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginLayout).getVisibility());

        main.findViewById(R.id.login).performClick();
        // This answers the second sign-in screen, started by the second tap; an empty number fails
        // verification and nothing is stored.
        verifyNumber(main, "");
        assertEquals(text(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginLayout).getVisibility());
        assertEquals("", prefs().getString("user_id", ""));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : network.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // With every network disconnected the tap shows the network toast and no sign-in screen is
        // answered.
        main.findViewById(R.id.login).performClick();
        assertEquals(text(R.string.check_network), ShadowToast.getTextOfLatestToast());
    }
}
