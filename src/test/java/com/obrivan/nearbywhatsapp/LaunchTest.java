/*
 * Checks that the app's launcher entry is MainActivity, running inside BaseApplication with the
 * sign-up form on screen. It then feeds the app's socket manager a transport error that has no
 * cause.
 */
package com.obrivan.nearbywhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obrivan.nearbywhatsapp.Activities.MainActivity;

import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.PollingXHR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ServerTestBase {

    @Test
    public void launcherShowsTheSignUpForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obrivan.nearbywhatsapp");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(BaseApplication.class.isInstance(activity.getApplication()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.edname).isShown());
        assertTrue(activity.findViewById(R.id.malebtn).isShown());
        assertTrue(activity.findViewById(R.id.femalebtn).isShown());
        assertTrue(activity.findViewById(R.id.login).isShown());

        // A transport error that carries no cause is only logged.
        Transport transport = new PollingXHR(new Transport.Options());
        ((BaseApplication) activity.getApplication()).getSocket().io().emit("transport", transport);
        transport.emit("error", new EngineIOException("xhr poll error"));
    }
}
