/*
 * Connects a device, requests its application and library versions and then its bootloader
 * version, and checks the strings each callback carries.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkVersionsTest {
    @Test
    public void reportsTheVersions() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        bench.connect(GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY));
        // Each request replies true at once; the versions arrive later as separate callbacks.
        assertEquals(true, bench.call("requestApplicationLibraryVersion", null));
        Map<?, ?> versions = (Map<?, ?>) bench.host.awaitDart("onGinoReceivedApplicationVersion", null).arguments;
        assertEquals(java.util.List.of("1.4.2", "3.0.1"), java.util.List.of(versions.get("appVersion"), versions.get("libVersion")));
        assertEquals(true, bench.call("requestBootloaderVersion", null));
        assertEquals("2.1.0", ((Map<?, ?>) bench.host.awaitDart("onGinoReceivedBootloaderVersion", null).arguments).get("version"));
    }
}
