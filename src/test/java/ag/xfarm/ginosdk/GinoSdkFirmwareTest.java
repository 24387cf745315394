/*
 * Runs firmwareUpdate on a connected device and follows the disconnect, the reconnection on the
 * next advert, and the progress and written callbacks, then checks that the device holds the
 * image. It then writes to a bootloader-mode device whose flash is too small and expects an error
 * after a progress report.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.ginodevice.GinoDevice;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkFirmwareTest {
    @Test
    public void updatesAndWritesFirmware() throws Exception {
        GinoSdkBench bench = new GinoSdkBench();
        GinoDevice device = GinoSdkBench.device(0x1A2B, GinoSdkBench.KEY);
        byte[] image = new byte[300];
        // A fixed seed keeps the 300-byte image the same on every run.
        new Random(3).nextBytes(image);
        bench.connect(device);
        bench.call("firmwareUpdate", Map.of("firmware", image, "serial", "1a2b"));
        bench.host.awaitDart("onGinoDisconnected", null);
        bench.host.pass(300);
        device.advertise();
        bench.host.awaitDart("onGinoConnectionSuccess", null);
        bench.host.awaitDart("onGinoWriteProgress", null);
        bench.host.awaitDart("onGinoFirmwareWritten", null);
        assertArrayEquals(image, device.firmware);

        // Straight to the bootloader; a flash too small for the image ends in an error.
        bench.host.awaitDart("onGinoDisconnected", null);
        device.bootloader = true;
        device.flashSize = 100;
        bench.connect(device);
        bench.call("writeFirmware", Map.of("firmware", image, "serial", "1a2b"));
        // The first progress value must be 100 × 64 / 300, about 21.33, within 0.001.
        assertEquals(100.0 * 64 / 300, (double) bench.host.awaitDart("onGinoWriteProgress", null).arguments, 0.001);
        bench.host.awaitDart("onWriteCompletedWithError", null);
    }
}
