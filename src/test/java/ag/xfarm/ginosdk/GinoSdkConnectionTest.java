/*
 * Connects one device in application mode, disconnects, switches it to bootloader mode and
 * connects again, then checks that a device built with another developer's key ends in
 * onGinoConnectionFailed naming its serial.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkConnectionTest {
    @Test
    public void connectsInEitherModeAndFailsWithAnotherKey() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        GinoDevice device = GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY);
        bench.connect(device);
        assertEquals(true, bench.call("disconnectFromGino", Map.of("serial", "1a2b")));
        bench.host.awaitDart("onGinoDisconnected", null);
        // Only the device flag changes; connect then discovers and connects with bootloaderMode
        // true.
        device.bootloader = true;
        bench.connect(device);
        bench.call("disconnectFromGino", Map.of("serial", "1a2b"));
        bench.host.awaitDart("onGinoDisconnected", null);

        bench.discover(GinoSdkBench.device(0x2B3C, "the key of another developer"));
        // The reply is not checked here; the failure shows up only as the callback awaited next.
        bench.call("connectToGino", Map.of("serial", "2b3c", "bootloaderMode", false));
        Map<?, ?> failed = (Map<?, ?>) bench.host.awaitDart("onGinoConnectionFailed", null).arguments;
        assertEquals("2b3c", ((Map<?, ?>) failed.get("gino")).get("serial"));
    }
}
