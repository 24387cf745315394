/*
 * Drives the plugin through FlutterHost on a Robolectric activity, checking the initialize flow:
 * it asks for Bluetooth scan, connect and fine location permissions, then asks to turn Bluetooth
 * on, then opens the location settings screen, and reports true or false through onInitialized.
 * Other tests cover answers reaching the plugin after a configuration change, interrupted
 * permission requests, and the error replies for unknown methods, missing arguments and unknown
 * serials. Each test gets a fresh activity, host and plugin from attach.
 */
package ag.xfarm.ginosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.xfarm.example.FlutterHost;
import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoSdkFlutterPluginTest {
    private static final String CHANNEL = "ginosdk";
    private Activity activity;
    private FlutterHost host;
    private GinoSdkFlutterPlugin plugin;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterHost(activity);
        plugin = new GinoSdkFlutterPlugin();
        host.attach(plugin);
    }

    /** Bluetooth and location as the device has them, and the keys the app's manifest gives. */
    private void device(boolean bluetoothOn, boolean locationOn, String developerKey) {
        // Bluetooth state is set on the shadow of the system adapter, which is what the plugin
        // sees as on or off.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(bluetoothOn);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        Bundle metaData = new Bundle();
        metaData.putString(GinoSdkAdapter.META_DEVELOPER_KEY, developerKey);
        metaData.putString(GinoSdkAdapter.META_SERVICE_DEVELOPER_KEY, "c2VydmljZS1rZXktb2YtdGhlLXRlc3Q=");
        // The keys are placed in the metaData of the package's own application info; a null
        // developer key leaves that entry null.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
    }

    private List<Object> initialized() {
        // Idling runs pending work first; the list holds every onInitialized argument sent so far,
        // so it grows across calls within a test.
        host.idle();
        return host.toDart.stream().filter(c -> c.method.equals("onInitialized")).map(c -> c.arguments).collect(Collectors.toList());
    }

    @Test
    public void initializeAsksThroughTheActivityThenStartsTheSdk() {
        device(false, false, "ZGV2ZWxvcGVyLWtleS1vZi10aGUtdGVzdA==");
        // Initialize replies success at once; its outcome comes later through onInitialized.
        assertEquals("success", host.call(CHANNEL, "initialize", null).kind);
        // The three permissions must be requested together and in this order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(true);
        // Granting leads to the enable-Bluetooth request, because the adapter is off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        host.answerActivityResult(Activity.RESULT_OK);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // The settings screen sets no result: location turned on there is what counts.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Even a cancelled result counts as success here, because location is now on.
        host.answerActivityResult(Activity.RESULT_CANCELED);
        assertEquals(List.of(true), initialized());
    }

    @Test
    public void aRefusalOrAMissingKeyFailsInitialize() {
        device(false, false, null);
        host.call(CHANNEL, "initialize", null);
        host.answerPermissions(false);
        // A refused permission ends initialize with false.
        assertEquals(List.of(false), initialized());

        host.call(CHANNEL, "initialize", null);
        host.answerPermissions(true);
        // Cancelling the Bluetooth request also ends with false, which is appended after the
        // first.
        host.answerActivityResult(Activity.RESULT_CANCELED);
        assertEquals(List.of(false, false), initialized());

        // Permissions granted, Bluetooth and location on: nothing is asked, and no key is shipped.
        device(true, true, null);
        host.call(CHANNEL, "initialize", null);
        assertEquals(List.of(false, false, false), initialized());
    }

    @Test
    public void resultsReachTheAdapterAfterAConfigurationChangeAndAnInterruptedRequestFails() {
        device(false, false, null);
        // Builds a new host on a new activity, as after a configuration change; the plugin is
        // detached and then reattached to it.
        FlutterHost recreated = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(recreated);
        // The permission answer is given on the recreated host and must still reach the plugin.
        host.call(CHANNEL, "initialize", null);
        assertTrue(recreated.answerPermissions(false));
        assertEquals(List.of(false), initialized());

        // An interrupted request returns no entries.
        host.call(CHANNEL, "initialize", null);
        // Calling the plugin directly with its own request code and empty arrays must end
        // initialize with false.
        plugin.onRequestPermissionsResult(GinoSdkFlutterPlugin.REQUEST_CODE_GINO_PERMISSIONS, new String[0], new int[0]);
        assertEquals(List.of(false, false), initialized());
    }

    @Test
    public void reportsUnknownMethodsMissingArgumentsAndUnknownSerials() {
        // Unknown methods get notImplemented rather than an error.
        assertEquals("notImplemented", host.call(CHANNEL, "unknown", null).kind);
        // Error codes are exception class names: a missing serial gives NullPointerException, and
        // a missing bootloaderMode gives IllegalArgumentException.
        assertEquals("NullPointerException", host.call(CHANNEL, "disconnectFromGino", Map.of()).errorCode);
        assertEquals("IllegalArgumentException", host.call(CHANNEL, "connectToGino", Map.of("serial", "1")).errorCode);

        // An unknown serial makes connect and disconnect reply false, while the calls below reply
        // with IllegalArgumentException.
        assertEquals(false, host.call(CHANNEL, "connectToGino", Map.of("serial", "1", "bootloaderMode", false)).value);
        assertEquals(false, host.call(CHANNEL, "disconnectFromGino", Map.of("serial", "1")).value);
        FlutterHost.Reply unknownSerial = host.call(CHANNEL, "availableProperties", Map.of("serial", "1"));
        assertEquals("IllegalArgumentException", unknownSerial.errorCode);
        assertEquals("Unknown Gino serial 1", unknownSerial.errorMessage);
        Map<String, Object> firmware = Map.of("serial", "1", "firmware", new byte[] {1, 2});
        assertEquals("IllegalArgumentException", host.call(CHANNEL, "writeFirmware", firmware).errorCode);
        assertEquals("IllegalArgumentException", host.call(CHANNEL, "firmwareUpdate", firmware).errorCode);
    }
}
