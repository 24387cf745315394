/*
 * Subscribes to a standard, two CAN and one GPS property on a simulated device and checks the
 * first value of each. It then unsubscribes from all four and checks that the event log stops
 * growing.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GinoSubscribeTest {
    @Test
    public void subscribesToStandardCanAndGpsPropertiesUntilUnsubscribed() {
        GinoBench bench = new GinoBench(listener -> GinoManager.getSharedInstance(RuntimeEnvironment.getApplication(),
                listener, new SdfBtmPlugin(), GinoBench.KEY, GinoBench.BOOTLOADER_KEY, 0));
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        device.values.put(34, new byte[]{0x12, 0x34});
        device.values.put(0x13, new byte[]{7});
        // Rpm: bits 0-15 of frame 256, factor 0.25; CoolantTemp: signed, offset -40.
        device.canSignals.put(GinoDevice.canKey(256, 0), 4000L);
        // Worked values: Rpm is 4000 × 0.25 = 1000. CoolantTemp 0xFB is 251, which read as signed
        // 8 bits is -5, and -5 − 40 = -45.
        device.canSignals.put(GinoDevice.canKey(256, 16), 0xFBL);
        bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);

        bench.manager.subscribeToProperties(List.of("TickTime", "Rpm", "CoolantTemp"), 50, 0, 0);
        assertArrayEquals(new byte[]{0x12, 0x34}, bench.events.update("TickTime").get(0).getRawValue());
        assertEquals(1000.0, bench.events.update("Rpm").get(0).getDoubleValue(), 0);
        assertEquals(-45.0, bench.events.update("CoolantTemp").get(0).getDoubleValue(), 0);
        bench.manager.subscribeToProperty("GpsSatelliteInfoProperty", 1000, 0, 0);
        assertArrayEquals(new byte[]{7}, bench.events.update("GpsSatelliteInfoProperty").get(0).getRawValue());
        // The GPS signal is first switched on with ENABLE_DISABLE_SIGNAL.
        assertEquals(0x10, device.signalCommands.get(0)[0]);

        bench.manager.unsubscribeFromProperties(List.of("TickTime", "Rpm", "CoolantTemp"));
        bench.manager.unsubscribeFromProperty("GpsSatelliteInfoProperty");
        // After 500 ms for the unsubscriptions to settle, the event count is taken. It must not
        // grow over a further 800 ms, which spans many 50 ms periods of the CAN subscriptions.
        Events.pass(Duration.ofMillis(500));
        int updates = bench.events.names().size();
        Events.pass(Duration.ofMillis(800));
        assertEquals(updates, bench.events.names().size());
    }
}
