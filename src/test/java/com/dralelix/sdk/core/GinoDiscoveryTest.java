package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoDiscoveryTest {
    @Test
    public void discoversApplicationAndBootloaderAdvertsOfTheRequestedCompanies() {
        GinoBench bench = new GinoBench();
        GinoDevice relab = GinoBench.device("Gino R", 0x11, 1, GinoBench.KEY);
        GinoDevice sdf = GinoBench.device("Gino S", 0x22, 2, GinoBench.KEY);
        GinoDevice unsupported = GinoBench.device("Other", 0x33, 9, GinoBench.KEY);

        bench.manager.startDiscovery(ConnectionContract.Advertisement.APPLICATION, 2);
        Events.pass(Duration.ofMillis(100));
        relab.advertise();
        unsupported.advertise();
        sdf.advertise();
        assertEquals("22", ((Gino) bench.events.await("onGinoDiscovered")[1]).getSerial());

        // A later discovery without a company filter takes every supported company again.
        relab.bootloader = true;
        bench.manager.startDiscovery(ConnectionContract.Advertisement.BOOTLOADER);
        Events.pass(Duration.ofMillis(100));
        sdf.advertise();
        relab.advertise();
        assertEquals("11", ((Gino) bench.events.await("onGinoDiscovered")[1]).getSerial());
        Events.pass(Duration.ofMillis(300));
        assertEquals(2, Collections.frequency(bench.events.names(), "onGinoDiscovered"));
    }
}
