/*
 * Reads a GPS property whose 14 stored bytes must come back whole, then writes one property value
 * and starts a write stream, checking what the device recorded for each.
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
public class GinoSdkReadWriteTest {
    @Test
    public void readsAndWritesProperties() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        GinoDevice device = GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY);
        device.values.put(0x11, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        bench.connect(device);
        assertEquals(true, bench.call("readProperty", Map.of("property", "GpsPositionProperty")));
        assertEquals(14, ((byte[]) bench.awaitData("GpsPositionProperty").get("rawValue")).length);

        assertEquals(true, bench.call("writeProperty", Map.of("property", "Engine", "value", List.of(1, 2))));
        assertEquals(true, bench.call("writePropertyStream", Map.of("property", "Engine", "value", List.of(3, 4),
                "writeRate", 100, "writeMode", 0)));
        // The wait gives the stream time to send before the recorded writes are checked.
        bench.host.pass(300);
        assertArrayEquals(new byte[]{1, 2}, device.written.get(0x30));
        // The first CAN write holds 256 and 0, then 100 (equal to writeRate), then the streamed
        // bytes 3 and 4.
        assertArrayEquals(new int[]{256, 0, 100, 3, 4}, device.canWrites.get(0));
    }
}
