package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.Version;
import com.example.ginodevice.GinoDevice;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GinoCommandsTest {
    @Test
    public void answersTheStandardCommandsInBothModes() throws Exception {
        // A second thread that asks for the manager while the first initializes it gets it whole.
        Function<GinoManagerListener, GinoManager> start = listener -> GinoManager.getSharedInstance(RuntimeEnvironment.getApplication(),
                listener, null, GinoBench.KEY, GinoBench.BOOTLOADER_KEY, 0);
        CompletableFuture<Throwable> thrown = new CompletableFuture<>();
        GinoManagerListener first = GinoBench.askingAgainDuringInit(start, GinoManager::requestBootloaderVersion, thrown);
        GinoBench bench = new GinoBench(listener -> {
            start.apply(first);
            return start.apply(listener);
        });
        assertNull(thrown.get(5, TimeUnit.SECONDS));
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        Gino gino = bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);

        bench.manager.requestApplicationLibraryVersion();
        Object[] versions = bench.events.await("onGinoReceivedApplicationVersion");
        assertEquals("1.4.2 3.0.1", text((Version) versions[2]) + " " + text((Version) versions[3]));
        bench.manager.requestBootloaderVersion();
        assertEquals("2.1.0", text((Version) bench.events.await("onGinoReceivedBootloaderVersion")[2]));
        bench.manager.requestBootloaderState();
        assertEquals(BootloaderState.OK, bench.events.await("onGinoReceivedBootloaderState")[2]);
        bench.manager.resetGino(gino);
        assertEquals(true, bench.events.await("onGinoReset")[2]);
        // The Gino restarts into its bootloader.
        bench.events.await("onDisconnectionFromGino");

        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);
        bench.manager.requestUnitDescription();
        assertEquals("Gino stand-in", bench.events.await("onGinoReceivedUnitInfo")[2]);
        device.bootloaderState = 0xF7;
        bench.manager.requestBootloaderState();
        assertEquals(BootloaderState.CORRUPTED, bench.events.await("onGinoReceivedBootloaderState")[2]);
        bench.manager.requestBootloaderVersion();
        assertEquals("2.1.0", text((Version) bench.events.await("onGinoReceivedBootloaderVersion")[2]));
    }

    static String text(Version version) {
        return version.major + "." + version.minor + "." + version.build;
    }
}
