/*
 * Reads a property once and writes the Engine frame, first once and then continuously, on a
 * simulated device. The manager is built with an SdfBtmPlugin delegate.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GinoReadWriteTest {
    @Test
    public void readsAPropertyOnce() {
        GinoBench bench = new GinoBench(listener -> GinoManager.getSharedInstance(RuntimeEnvironment.getApplication(),
                listener, new SdfBtmPlugin(), GinoBench.KEY, GinoBench.BOOTLOADER_KEY, 0));
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        // The device answers identifier 37 with these bytes, which the test expects as the raw
        // TractorVIN value.
        device.values.put(37, "WVWZZZ1JZXW000001".getBytes());
        bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);
        assertTrue(bench.manager.readProperty("TractorVIN"));
        assertArrayEquals("WVWZZZ1JZXW000001".getBytes(), bench.events.update("TractorVIN").get(0).getRawValue());

        // A single write, then a continuous CAN write of the frame with its mode and rate.
        assertTrue(bench.manager.writeProperty("Engine", new byte[]{1, 2}));
        Events.pass(Duration.ofMillis(300));
        // The single write lands on identifier 0x30, the one given to the Engine frame.
        assertArrayEquals(new byte[]{1, 2}, device.written.get(0x30));
        assertTrue(bench.manager.writeProperty("Engine", new byte[]{3, 4}, DQWriteMode.START, 100));
        Events.pass(Duration.ofMillis(300));
        // The continuous write is recorded as frame 256, then 0 and the rate 100, then the data
        // bytes 3 and 4.
        assertArrayEquals(new int[]{256, 0, 100, 3, 4}, device.canWrites.get(0));
        // A CAN FD frame of 64 bytes goes out whole.
        assertTrue(bench.manager.writeProperty("Engine", new byte[64], DQWriteMode.START, 100));
        Events.pass(Duration.ofMillis(300));
        // Three header values plus all 64 data bytes, so a CAN FD payload is not cut down to 8
        // bytes.
        assertEquals(3 + 64, device.canWrites.get(1).length);
    }
}
