/*
 * Sets up a Robolectric activity hosting the ginosdk plugin through FlutterHost, installs
 * Bluetooth and supplies the developer and bootloader keys, then initializes the plugin before any
 * test call. Helpers build GinoDevice objects, send method calls that must succeed, and drive
 * discovery and connection, which the tests chain in that order: connect always discovers first.
 * awaitData reads onDataReceived messages until one carries a given property.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertEquals;

import ag.xfarm.example.ExampleHost;
import ag.xfarm.example.FlutterHost;
import android.app.Activity;
import com.example.ginodevice.GinoDevice;
import java.util.Map;
import org.robolectric.Robolectric;

/** The ginosdk plugin attached by a host whose app supplies the keys, initialized, with Gino stand-ins. */
final class GinoSdkBench {
    static final String KEY = "developer-key-of-the-test";
    static final String BOOTLOADER_KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FlutterHost host = new FlutterHost(activity);

    GinoSdkBench() throws InterruptedException {
        GinoDevice.installBluetooth(activity.getApplication());
        // Keys go in before initialize, since initialize with no developer key reports false.
        ExampleHost.provideGinoKeys(activity.getApplication(), KEY, BOOTLOADER_KEY);
        host.attach(new GinoSdkFlutterPlugin());
        call("initialize", null);
        host.awaitDart("onInitialized", true);
    }

    static GinoDevice device(int serial, String key) {
        // Name and MAC are derived from the serial: 0x1A2B gives "Gino 6699" and
        // 00:11:22:33:1A:2B.
        return new GinoDevice("Gino " + serial, serial, 1, key, BOOTLOADER_KEY, String.format("00:11:22:33:%02X:%02X", serial >> 8 & 0xFF, serial & 0xFF));
    }

    Object call(String method, Object arguments) {
        FlutterHost.Reply reply = host.call("ginosdk", method, arguments);
        // The assertion message names the method and the error code, so a failed call shows which
        // one failed and why.
        assertEquals(method + " " + reply.errorCode, "success", reply.kind);
        return reply.value;
    }

    Object discover(GinoDevice device) throws InterruptedException {
        call("startDiscovery", Map.of("bootloaderMode", device.bootloader));
        host.pass(200);
        device.advertise();
        Object gino = host.awaitDart("onGinoDiscovered", null).arguments;
        call("stopDiscovery", null);
        return gino;
    }

    void connect(GinoDevice device) throws InterruptedException {
        discover(device);
        // The serial is sent as lowercase hex, so 0x1A2B becomes "1a2b".
        assertEquals(true, call("connectToGino", Map.of("serial", Integer.toHexString(device.serial), "bootloaderMode", device.bootloader)));
        host.awaitDart("onGinoConnectionSuccess", null);
    }

    /** The first sample of property in the next onDataReceived that carries it. */
    Map<?, ?> awaitData(String property) throws InterruptedException {
        while (true) {
            Map<?, ?> data = (Map<?, ?>) host.awaitDart("onDataReceived", null).arguments;
            // Messages without the property are skipped, so this keeps waiting until one carries
            // it.
            if (data.containsKey(property)) {
                return (Map<?, ?>) ((java.util.List<?>) data.get(property)).get(0);
            }
        }
    }
}
