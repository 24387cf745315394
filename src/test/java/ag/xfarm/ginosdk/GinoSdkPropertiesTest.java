/*
 * Connects a device, lists its available properties keyed by name, and checks the flags and data
 * types of SDKToGino and Rpm.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkPropertiesTest {
    @Test
    public void listsTheAvailablePropertiesOfAGino() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        bench.connect(GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY));
        Map<Object, Map<?, ?>> byName = ((List<?>) bench.call("availableProperties", Map.of("serial", "1a2b"))).stream()
                .map(p -> (Map<?, ?>) p).collect(Collectors.toMap(p -> p.get("name"), Function.identity()));
        // SDKToGino is write-only with writeDataType 3; Rpm is read-only in "rpm" with
        // readDataType 0.
        assertEquals(List.of(false, true, 3), List.of(byName.get("SDKToGino").get("readable"), byName.get("SDKToGino").get("writable"),
                byName.get("SDKToGino").get("writeDataType")));
        assertEquals(List.of("rpm", 0, true, false), List.of(byName.get("Rpm").get("um"), byName.get("Rpm").get("readDataType"),
                byName.get("Rpm").get("readable"), byName.get("Rpm").get("writable")));
    }
}
