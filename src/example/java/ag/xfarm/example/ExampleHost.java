package ag.xfarm.example;

import static org.robolectric.Shadows.shadowOf;

import ag.xfarm.ginosdk.GinoSdkAdapter;
import ag.xfarm.ginosdk.GinoSdkFlutterPlugin;
import ag.xfarm.salesforce_chat.SalesforceChatPlugin;
import ag.xfarm.sdf_app_groups.SdfAppGroupsPlugin;
import ag.xfarm.sdf_telemetry_sdk.SdfTelemetrySdkPlugin;
import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import com.dralelix.sdk.core.DQConnectivityType;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQDataUploadRequestListener;
import com.dralelix.sdk.core.DQManager;
import com.dralelix.sdk.core.DQManagerListener;
import com.dralelix.sdk.core.DQObject;
import com.dralelix.sdk.core.GinoConfigurationManager;
import com.example.ginodevice.DqioUnit;
import com.example.ginodevice.GinoDevice;
import com.example.vendorserver.VendorServer;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import com.example.sharedapp.SharedAppProvider;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: starts the plugins the way a Flutter app does, sends them calls and prints
 * what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Package of the second app; PROVIDER is the authority SharedAppProvider is registered under,
     * which the app-groups calls and the content URI below use.
     */
    public static final String OTHER_APP = "com.example.sharedapp";
    public static final String PROVIDER = "com.example.sharedapp.provider";

    /**
     * The developer keys of the hosting app, as its manifest's meta-data gives them to the ginosdk
     * plugin; those of the example's own Gino stand-ins.
     */
    public static void provideGinoKeys(android.app.Application app, String developerKey, String bootloaderKey) {
        // GinoSdkAdapter.startSdk reads these two keys from the application's meta-data and
        // reports onInitialized(false) if either is null or empty.
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString(GinoSdkAdapter.META_DEVELOPER_KEY, developerKey);
        metaData.putString(GinoSdkAdapter.META_SERVICE_DEVELOPER_KEY, bootloaderKey);
        // Writes into Robolectric's package info, so getApplicationInfo with GET_META_DATA returns
        // this bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // With location on, the adapter's enableLocation goes straight to startSdk instead of
        // asking the activity to open the location settings screen.
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Installs another app with a launcher activity and its content provider. */
    public static void installOtherApp() {
        // Gives the second package a launcher activity with a MAIN/LAUNCHER filter, so the package
        // manager can resolve it.
        ComponentName launcher = new ComponentName(OTHER_APP, OTHER_APP + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(SharedAppProvider.class, PROVIDER);
    }

    @Test
    public void run() throws Exception {
        // Android log output goes to stdout alongside the printed replies; it is switched off
        // again before the telemetry section.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost host = new FlutterHost(activity);
        // The second app and its provider are installed before any plugin is attached or called.
        installOtherApp();
        host.attach(new SdfAppGroupsPlugin());
        host.attach(new SalesforceChatPlugin());
        host.attach(new SdfTelemetrySdkPlugin());

        // The permission status is read once before the request and once after
        // answerPermissions(true) grants it and passes the result to the registered listeners, so
        // the change shows in the output.
        host.call("sdf_app_groups", "isPresentOnDevice", Map.of("androidPackage", OTHER_APP));
        host.call("sdf_app_groups", "openApp", Map.of("androidPackage", OTHER_APP));
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        host.call("sdf_app_groups", "getPermissionStatus", Map.of("androidRuntimePermission", permission));
        host.call("sdf_app_groups", "requestPermission", Map.of("androidRuntimePermission", permission));
        host.answerPermissions(true);
        host.call("sdf_app_groups", "getPermissionStatus", Map.of("androidRuntimePermission", permission));

        // Login state is read before and after a row is inserted at the provider's KUserLogged
        // path.
        host.call("sdf_app_groups", "isUserLoggedIn", Map.of("androidContentProvider", PROVIDER));
        ContentValues loggedIn = new ContentValues();
        loggedIn.put("isLoggedIn", true);
        activity.getContentResolver().insert(Uri.parse("content://" + PROVIDER + "/KUserLogged"), loggedIn);
        host.call("sdf_app_groups", "isUserLoggedIn", Map.of("androidContentProvider", PROVIDER));
        host.call("sdf_app_groups", "getBtmConnectionInfo", Map.of("androidContentProvider", PROVIDER));
        host.call("sdf_app_groups", "updateBtmConnection", Map.of(
                "app", new HashMap<>(Map.of("androidContentProvider", PROVIDER)),
                "btmConnection", new HashMap<>(Map.of("status", true, "appId", "sdf.app", "commercialName", "SDF BT M"))));
        // Reads back the connection written by updateBtmConnection.
        host.call("sdf_app_groups", "getBtmConnectionInfo", Map.of("androidContentProvider", PROVIDER));

        host.call("salesforce_chat", "createClient", new HashMap<>(Map.of(
                "orgId", "org-1", "buttonId", "button-1", "deploymentId", "deployment-1", "liveAgentPod", "pod.example",
                "defaultToMinimized", false, "disablePreChatView", false, "queueStyle", "EstimatedWaitTime",
                "infoFields", List.of(Map.of("label", "Name", "value", "Ada", "transcript", "Name__c")),
                "preChatFields", List.of(Map.of("label", "Email", "value", "ada@example.com", "transcript", "Email__c", "isRequired", "true")))));
    
        // Silences Android logging for the remaining sections.
        ShadowLog.stream = null;

        // The telemetry SDK against a local broker: a session's parameters are stored, then
        // uploaded to the telemetry topic; a message on a subscribed topic comes back to Dart.
        Broker.start();
        // The platform client subscribes before any session is uploaded, because the queue only
        // gets messages published after the subscription.
        MqttClient platform = Broker.client("platform");
        BlockingQueue<String> telemetry = Broker.subscribe(platform, "telemetry/user-1");
        host.call("sdf_telemetry_sdk", "sdkInit", Map.of("platformEnabled", true, "transferRate", 60,
                "currentUser", "user-1", "environment", "development"));
        // Assumes startSession replies synchronously: value is only set once success runs, and its
        // "uuid" identifies the session in the next call.
        Map<?, ?> session = (Map<?, ?>) host.call("sdf_telemetry_sdk", "startSession", Map.of("vin", "VIN123", "protocolVersion", "2.1")).value;
        host.call("sdf_telemetry_sdk", "session:addParameters", Map.of("sessionId", session.get("uuid"), "timestamp", System.currentTimeMillis(),
                "parameters", new HashMap<>(Map.of("speed", 42, "rpm", 1500)),
                "gpsPosition", new HashMap<>(Map.of("latitude", 45.5, "longitude", 9.25, "altitude", 120.0))));
        // Connects to the Broker's TLS port; the JVM trusts its certificate through the trust
        // store that Broker.certificate set up.
        host.call("sdf_telemetry_sdk", "connectAndSubscribeToPlatform", Map.of("mqttHost", Broker.HOST, "mqttHostPort", Broker.PORT,
                "mqttClientId", "example", "mqttUsername", "user-1", "mqttPass", "secret",
                "subscriptionTopics", new java.util.ArrayList<>(List.of("commands/user-1")), "telemetryPublishTopic", "telemetry/user-1"));
        host.awaitDart("mqttConnectionStatusChange", "ready");
        // Publishes only after the plugin reports ready, because a QoS 0 message that is not
        // retained is lost if it arrives before the plugin's subscription exists.
        platform.publish("commands/user-1", "{\"command\":\"ping\"}".getBytes(), 0, false);
        host.awaitDart("mqttMessageReceived", Map.of("message", "{\"command\":\"ping\"}", "topic", "commands/user-1"));
        // Waits up to 40 s for the uploaded telemetry, and prints null instead of failing if
        // nothing came.
        System.out.println("telemetry topic <- " + telemetry.poll(40, TimeUnit.SECONDS));
        host.call("sdf_telemetry_sdk", "disconnectFromPlatform", null);
        host.awaitDart("mqttConnectionStatusChange", "disconnected");
        platform.disconnect();

        // The ginosdk plugin against a Gino stand-in.
        String key = "developer-key-of-the-example";
        String bootloaderKey = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
        GinoDevice.installBluetooth(activity.getApplication());
        provideGinoKeys(activity.getApplication(), key, bootloaderKey);
        GinoDevice gino = new GinoDevice("Gino A", 0x1A2B, 1, key, bootloaderKey, "00:11:22:33:1A:2B");
        gino.canSignals.put(GinoDevice.canKey(256, 0), 4000L);
        host.attach(new GinoSdkFlutterPlugin());
        host.call("ginosdk", "initialize", null);
        host.awaitDart("onInitialized", true);
        host.call("ginosdk", "startDiscovery", Map.of("bootloaderMode", false));
        host.pass(200);
        gino.advertise();
        host.awaitDart("onGinoDiscovered", null);
        host.call("ginosdk", "stopDiscovery", null);
        // "1a2b" must equal the serial of the Gino reported by onGinoDiscovered; otherwise the
        // adapter finds no entry and returns false.
        host.call("ginosdk", "connectToGino", Map.of("serial", "1a2b", "bootloaderMode", false));
        host.awaitDart("onGinoConnectionSuccess", null);
        host.call("ginosdk", "requestApplicationLibraryVersion", null);
        host.awaitDart("onGinoReceivedApplicationVersion", null);
        host.call("ginosdk", "subscribeToProperties", Map.of("properties", List.of("Rpm"), "sampleRate", 100, "sampleMode", 0));
        host.awaitDart("onDataReceived", null);
        host.call("ginosdk", "unsubscribeFromProperties", Map.of("properties", List.of("Rpm")));
        host.call("ginosdk", "disconnectFromGino", Map.of("serial", "1a2b"));
        host.awaitDart("onGinoDisconnected", null);

        // The Gino SDK's generic API, as an app calls it: a DQIO unit that publishes on the broker
        // is discovered and takes its configuration from the vendor's server; a value is uploaded.
        VendorServer server = VendorServer.start();
        DqioUnit.installTransports(activity.getApplication());
        DqioUnit unit = new DqioUnit("MQTT000000000003", "00:11:22:33:44:03");
        // The unit's configuration is stored on the vendor server before discovery starts, so it
        // can be fetched when the unit is found.
        server.putConfiguration(unit.serial, GinoConfigurationManager.SHARED.marshal(
                GinoConfigurationManager.SHARED.createConfiguration(unit.serial, "Sprayer")));
        unit.publish("Rpm", "1000");
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        // Each listener call is printed and queued for awaitCall.
        DQManager.MAIN_INSTANCE.setListener(printing(DQManagerListener.class, calls));
        DQConnectivityType.Mqtt.isEnabled = true; // GinoManager left only Bluetooth LE on
        DQManager.MAIN_INSTANCE.enableAllDiscoverers();
        DQManager.MAIN_INSTANCE.startDiscovering();
        // Index 1 is the first argument of the call, because index 0 holds the method name.
        DQObject object = (DQObject) awaitCall(host, calls, "onNewObjectDiscovered")[1];
        DQManager.MAIN_INSTANCE.stopDiscovering();
        System.out.println("generic discovery -> " + object.getObjectId() + " \"" + object.getName() + "\" "
                + object.getPropertiesByName().keySet());
        // The upload listener feeds the same queue; awaitCall drops discovery calls that arrive in
        // the meantime.
        DQManager.MAIN_INSTANCE.uploadData(printing(DQDataUploadRequestListener.class, calls), object,
                object.getPropertiesByName().get("GpsSpeedDirectionProperty"), new DQData(42), false);
        awaitCall(host, calls, "onDataUploaded");
        System.out.println("vendor server took " + server.uploads);
    }

    /** A listener that prints each call it gets and queues it as {method name, args...}. */
    static <T> T printing(Class<T> type, BlockingQueue<Object[]> calls) {
        // provideApplicationContext is answered with the application and not queued; every other
        // method is printed, queued and answered with null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("provideApplicationContext")) {
                return RuntimeEnvironment.getApplication();
            }
            System.out.println(type.getSimpleName() + " -> " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
            // For example, onDataUploaded(a, b) becomes {"onDataUploaded", a, b}, and a call with
            // no arguments (args null) becomes a one-element array.
            Object[] call = new Object[1 + (args == null ? 0 : args.length)];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return null;
        }));
    }

    /** Waits, running the main thread, for the next call of that method. */
    static Object[] awaitCall(FlutterHost host, BlockingQueue<Object[]> calls, String method) throws InterruptedException {
        // Wall-clock deadline of 40 s; each pass advances the simulated main looper by 10 ms, then
        // polls the queue for up to 10 ms.
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; ) {
            host.idle();
            Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
            // Queued calls of other methods are taken off the queue and discarded, so a later
            // awaitCall never sees them.
            if (call != null && call[0].equals(method)) {
                return call;
            }
        }
        // Reached only when no call of that name arrives before the deadline.
        throw new AssertionError("No " + method);
    }
}
