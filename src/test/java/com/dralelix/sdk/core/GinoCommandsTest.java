/*
 * Connects to a Gino device in application mode and asks for each standard command: the
 * application and library versions, the bootloader version, the bootloader state and a reset. Once
 * the reset has disconnected the device, the test connects again in bootloader mode and checks the
 * unit description, a changed bootloader state and the bootloader version. The bench is built so
 * that a second thread requests the bootloader version while the manager is still initializing.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.Version;
import com.example.ginodevice.GinoDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoCommandsTest {
    @Test
    public void answersTheStandardCommandsInBothModes() throws Exception {
        // A second thread that asks for the manager while the first initializes it gets it whole.
        GinoBench bench = GinoBench.askedAgainDuringInit(GinoBench.START, GinoManager::requestBootloaderVersion);
        // Serial 0x1A2B, company 1 and the bench key, so the device accepts the SDK's
        // authentication.
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        Gino gino = bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);

        bench.manager.requestApplicationLibraryVersion();
        Object[] versions = bench.events.await("onGinoReceivedApplicationVersion");
        // Arguments 2 and 3 hold the two versions, since argument 1 comes first in each recorded
        // event.
        assertEquals("1.4.2 3.0.1", text((Version) versions[2]) + " " + text((Version) versions[3]));
        bench.manager.requestBootloaderVersion();
        assertEquals("2.1.0", text((Version) bench.events.await("onGinoReceivedBootloaderVersion")[2]));
        bench.manager.requestBootloaderState();
        assertEquals(BootloaderState.OK, bench.events.await("onGinoReceivedBootloaderState")[2]);
        bench.manager.resetGino(gino);
        // Argument 2 of onGinoReset must be true for a reset that succeeded.
        assertEquals(true, bench.events.await("onGinoReset")[2]);
        // The Gino restarts into its bootloader.
        bench.events.await("onDisconnectionFromGino");

        // Reconnecting the same device waits for its bootloader advertisement.
        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);
        bench.manager.requestUnitDescription();
        assertEquals("Gino stand-in", bench.events.await("onGinoReceivedUnitInfo")[2]);
        // The device reports this state byte from now on, and the SDK must map it to CORRUPTED.
        device.bootloaderState = 0xF7;
        bench.manager.requestBootloaderState();
        assertEquals(BootloaderState.CORRUPTED, bench.events.await("onGinoReceivedBootloaderState")[2]);
        bench.manager.requestBootloaderVersion();
        assertEquals("2.1.0", text((Version) bench.events.await("onGinoReceivedBootloaderVersion")[2]));
    }

    /**
     * Formats a version as major.minor.build, for example "2.1.0".
     */
    static String text(Version version) {
        return version.major + "." + version.minor + "." + version.build;
    }
}
