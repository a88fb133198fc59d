/*
 * Runs MainActivity end to end against PortalStub.start, which keeps each session's saved
 * location, and finds the views by their child index. It waits for the first "get" message, picks
 * Lagos and Ikeja, clicks Save and waits for the saved reply. It then creates a second activity to
 * check that the cached reply shows at once and the fetched one replaces it. The portal server is
 * shut down in finally, even when an assertion fails.
 */
package org.lorsano.inclusivehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorsano.inclusivehub.ApiClientTest.idleUntil;

import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app against the stand-in portal in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void savesTheChosenLocationInTheSession() throws Exception {
        MockWebServer portal = PortalStub.start();
        try {
            // setup takes the activity through create, start and resume. The "get" reply arrives
            // later on the main looper.
            ViewGroup layout = views(Robolectric.buildActivity(MainActivity.class).setup());
            Spinner states = (Spinner) layout.getChildAt(0);
            Spinner lgas = (Spinner) layout.getChildAt(1);
            TextView message = (TextView) layout.getChildAt(3);
            // A fresh session holds no location, so the first "get" gives this message.
            idleUntil(() -> shows(message, "No location is saved yet."));
            assertEquals(37, states.getCount());

            states.setSelection(NigeriaLocations.states(states.getContext()).indexOf("Lagos"));
            // This waits until onItemSelected has refilled lgas with Lagos's 20 LGAs, before
            // picking one from it.
            idleUntil(() -> lgas.getCount() == 20);
            lgas.setSelection(NigeriaLocations.lgas(lgas.getContext(), "Lagos").indexOf("Ikeja"));
            layout.getChildAt(2).performClick();
            idleUntil(() -> shows(message, "Saved Ikeja, Lagos."));

            // A second launch shows the cached reply first, then what the kept session holds.
            layout = views(Robolectric.buildActivity(MainActivity.class).create());
            TextView cached = (TextView) layout.getChildAt(3);
            assertTrue(shows(cached, "Saved Ikeja, Lagos."));
            idleUntil(() -> shows(cached, "Your location is Ikeja, Lagos."));
        } finally {
            portal.shutdown();
        }
    }

    /** MainActivity's layout, built in code: states, LGAs, Save, message. */
    private static ViewGroup views(ActivityController<MainActivity> controller) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The content view's first child is the LinearLayout passed to setContentView.
        return (ViewGroup) content.getChildAt(0);
    }

    private static boolean shows(TextView view, String text) {
        return text.equals(view.getText().toString());
    }
}
