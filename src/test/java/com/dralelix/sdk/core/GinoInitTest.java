/*
 * Checks that building GinoBench initializes the manager with result 0, and that a discovered Gino
 * already carries the frame and signals of the app's DBC next to the standard properties.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoInitTest {
    @Test
    public void initImportsTheDbcThatTheAppNames() {
        GinoBench bench = new GinoBench();
        // Index 0 of an awaited event is its name, so [1] is the first argument of
        // onGinoManagerInit.
        assertEquals(0, bench.events.await("onGinoManagerInit")[1]);
        Gino gino = bench.discover(GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY), ConnectionContract.Advertisement.APPLICATION);
        // engine.dbc, named by the app's string can0_dbc_filename: a frame and its two signals.
        assertTrue(gino.getPropertiesByName().keySet().containsAll(java.util.List.of("Engine", "Rpm", "CoolantTemp", "GinoToSDK", "GpsPositionProperty")));
    }
}
