/*
 * Runs three firmware paths on a simulated GinoDevice: firmwareUpdate from application mode,
 * writeFirmware on a device already in its bootloader (including one whose flash is too small),
 * and an update where the device reappears late. The image is random bytes from the fixed seed 7,
 * so every run compares the same data against device.firmware.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GinoFirmwareTest {
    @Test
    public void updatesTheFirmwareThroughTheBootloader() {
        GinoBench bench = new GinoBench();
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        Gino gino = bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);
        byte[] image = new byte[1000];
        new Random(7).nextBytes(image);

        // Reset, rediscovery in bootloader mode, connection, write.
        bench.manager.firmwareUpdate(image, gino);
        bench.events.await("onDisconnectionFromGino");
        Events.pass(Duration.ofMillis(300));
        device.advertise();
        bench.events.await("onConnectionEstablishedForGino");
        Object[] progress = bench.events.await("onGinoWriteProgress");
        bench.events.await("onGinoFirmwareWritten");
        assertEquals(1000, progress[2]);
        assertArrayEquals(image, device.firmware);

        // writeFirmware straight to a Gino in its bootloader; one whose flash is too small refuses it.
        bench.events.await("onDisconnectionFromGino");
        device.bootloader = true;
        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);
        byte[] second = new byte[200];
        bench.manager.writeFirmware(second);
        bench.events.await("onGinoFirmwareWritten");
        assertArrayEquals(second, device.firmware);
        bench.events.await("onDisconnectionFromGino");
        device.bootloader = true;
        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);
        // A flash of 100 bytes cannot hold the 1000-byte image, so the write ends with
        // onWriteCompletedWithError instead of onGinoFirmwareWritten.
        device.flashSize = 100;
        bench.manager.writeFirmware(image);
        bench.events.await("onWriteCompletedWithError");

        // An update whose Gino reappears in the last second before the rediscovery times out.
        bench.manager.disconnectFrom(gino);
        bench.events.await("onDisconnectionFromGino");
        device.bootloader = false;
        device.flashSize = 1000;
        bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);
        byte[] third = new byte[300];
        bench.manager.firmwareUpdate(third, gino);
        bench.events.await("onDisconnectionFromGino");
        Events.pass(Duration.ofMillis(300));
        // 300 ms plus 9200 ms puts the advert at about 9.5 s, which is within the last second
        // before the rediscovery gives up, and the update must still finish.
        ShadowLooper.idleMainLooper(9200, TimeUnit.MILLISECONDS);
        device.advertise();
        bench.events.await("onGinoFirmwareWritten");
        assertArrayEquals(third, device.firmware);
    }
}
