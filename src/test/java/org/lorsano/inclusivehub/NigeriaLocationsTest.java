/*
 * Checks NigeriaLocations with the application context: 37 states in file order from Abia to
 * Federal Capital Territory, 20 LGAs for Lagos including Ikeja, and an empty list for an unknown
 * state.
 */
package org.lorsano.inclusivehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NigeriaLocationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statesComeInTheFilesOrder() {
        List<String> states = NigeriaLocations.states(context);

        assertEquals(37, states.size());
        assertEquals("Abia", states.get(0));
        assertEquals("Federal Capital Territory", states.get(36));
    }

    @Test
    public void lgasOfAStateAndOfNone() {
        List<String> lagos = NigeriaLocations.lgas(context, "Lagos");

        assertEquals(20, lagos.size());
        assertTrue(lagos.contains("Ikeja"));
        // An unknown state gives an empty list, not null, so the result can go straight into an
        // adapter.
        assertTrue(NigeriaLocations.lgas(context, "Atlantis").isEmpty());
    }
}
