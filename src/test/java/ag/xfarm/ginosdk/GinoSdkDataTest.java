/*
 * Subscribes to a CAN-backed property and a GPS property, checks the first sample of each, then
 * unsubscribes and checks that no more messages reach Dart.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkDataTest {
    @Test
    public void subscribesToCanAndGpsPropertiesUntilUnsubscribed() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        GinoDevice device = GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY);
        // Raw signal 4000 must reach Dart as an Rpm doubleValue of 1000.0.
        device.canSignals.put(GinoDevice.canKey(256, 0), 4000L);
        device.values.put(0x13, new byte[]{9});
        bench.connect(device);
        List<String> properties = List.of("Rpm", "GpsSatelliteInfoProperty");
        assertEquals(true, bench.call("subscribeToProperties", Map.of("properties", properties, "sampleRate", 50, "sampleMode", 0)));
        assertEquals(1000.0, bench.awaitData("Rpm").get("doubleValue"));
        // The GPS property comes through unconverted as rawValue, the bytes stored under 0x13.
        assertArrayEquals(new byte[]{9}, (byte[]) bench.awaitData("GpsSatelliteInfoProperty").get("rawValue"));
        assertEquals(true, bench.call("unsubscribeFromProperties", Map.of("properties", properties)));
        // The first wait lets anything sent around the unsubscribe settle; the message count must
        // then stay the same over the next 500.
        bench.host.pass(300);
        int sent = bench.host.toDart.size();
        bench.host.pass(500);
        assertEquals(sent, bench.host.toDart.size());
    }
}
