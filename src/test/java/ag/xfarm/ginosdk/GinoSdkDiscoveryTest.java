/*
 * Checks the map a discovery reports for an application-mode device, then that a bootloader-mode
 * discovery reports the bootloader device rather than the application one, which advertises first.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkDiscoveryTest {
    @Test
    public void discoversApplicationOrBootloaderAdverts() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        GinoDevice application = GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY);
        GinoDevice bootloader = GinoSdkBench.device(0x2B3C, GinoSdkBench.KEY);
        bootloader.bootloader = true;
        // Serial 0x1A2B appears as "1a2b" and in the name as 6699; the device is ready and not
        // connected.
        assertEquals(Map.of("isConnected", false, "isReady", true, "name", "Gino 6699", "serial", "1a2b"), bench.discover(application));
        bench.call("startDiscovery", Map.of("bootloaderMode", true));
        bench.host.pass(200);
        application.advertise();
        bootloader.advertise();
        assertEquals("2b3c", ((Map<?, ?>) bench.host.awaitDart("onGinoDiscovered", null).arguments).get("serial"));
    }
}
