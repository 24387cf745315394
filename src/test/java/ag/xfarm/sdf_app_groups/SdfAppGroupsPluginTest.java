/*
 * Checks the plugin on the "sdf_app_groups" channel through a FlutterHost harness that wraps a
 * Robolectric activity, with the example host's other app and its content provider installed
 * first. Each test gets a fresh activity and host with the plugin attached in attach(), then sends
 * method calls and reads back either a value, an error code or a reply kind. The calls cover
 * looking up and launching another package, checking and requesting a runtime permission, and
 * reading and writing the other app's provider rows.
 */
package ag.xfarm.sdf_app_groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ag.xfarm.example.ExampleHost;
import ag.xfarm.example.FlutterHost;
import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdfAppGroupsPluginTest {
    private static final String CHANNEL = "sdf_app_groups";
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Argument that names the other app's content provider; it is sent as is to the read calls and
     * wrapped as the "app" entry of an update.
     */
    private final Map<String, Object> provider = Map.of("androidContentProvider", ExampleHost.PROVIDER);
    private Activity activity;
    private FlutterHost host;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installed before the plugin is attached, so the package and provider the tests look up
        // already exist.
        ExampleHost.installOtherApp();
        host = new FlutterHost(activity);
        host.attach(new SdfAppGroupsPlugin());
    }

    /**
     * Fails the test unless the reply kind is "success", so each caller can compare the returned
     * value directly.
     */
    private Object success(String method, Object arguments) {
        FlutterHost.Reply reply = host.call(CHANNEL, method, arguments);
        assertEquals("success", reply.kind);
        return reply.value;
    }

    @Test
    public void findsAndOpensAnotherApp() {
        assertEquals(true, success("isPresentOnDevice", Map.of("androidPackage", ExampleHost.OTHER_APP)));
        assertEquals(false, success("isPresentOnDevice", Map.of("androidPackage", "com.example.absent")));
        assertEquals(true, success("openApp", Map.of("androidPackage", ExampleHost.OTHER_APP)));
        // The launch is checked through the intent Robolectric recorded for the application, whose
        // package must be the other app.
        assertEquals(ExampleHost.OTHER_APP, shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());
        assertEquals(false, success("openApp", Map.of("androidPackage", "com.example.absent")));
        // A call with no androidPackage argument is answered with an error, not with false.
        assertEquals("EMPTY-PACKAGE", host.call(CHANNEL, "openApp", Map.of()).errorCode);
    }

    @Test
    public void requestsPermissionAndAnswersFromTheResult() {
        Map<String, Object> permission = Map.of("androidRuntimePermission", PERMISSION);
        // Nothing has been granted yet, so the status starts as "denied".
        assertEquals("denied", success("getPermissionStatus", permission));
        FlutterHost.Reply refused = host.call(CHANNEL, "requestPermission", permission);
        // A null kind means no reply has been sent: the request stays pending until
        // answerPermissions delivers the result, which then fills this same Reply.
        assertNull(refused.kind);
        host.answerPermissions(false);
        assertEquals("denied", refused.value);

        FlutterHost.Reply granted = host.call(CHANNEL, "requestPermission", permission);
        host.answerPermissions(true);
        assertEquals("granted", granted.value);
        // The status read after a granted request agrees with the answer given to the request.
        assertEquals("granted", success("getPermissionStatus", permission));
    }

    @Test
    public void permissionCallsNeedAnActivity() {
        FlutterHost engineOnly = new FlutterHost(activity);
        // The plugin is only attached to the engine binding and never given an activity, so both
        // permission calls must fail with NOT-ATTACHED-TO-ACTIVITY.
        new SdfAppGroupsPlugin().onAttachedToEngine(
                new io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engineOnly));
        Map<String, Object> permission = Map.of("androidRuntimePermission", PERMISSION);
        assertEquals("NOT-ATTACHED-TO-ACTIVITY", engineOnly.call(CHANNEL, "getPermissionStatus", permission).errorCode);
        assertEquals("NOT-ATTACHED-TO-ACTIVITY", engineOnly.call(CHANNEL, "requestPermission", permission).errorCode);
    }

    @Test
    public void readsAndWritesTheOtherAppsProvider() {
        assertEquals(false, success("isUserLoggedIn", provider));
        ContentValues loggedIn = new ContentValues();
        loggedIn.put("isLoggedIn", true);
        // The login flag is written straight into the provider's KUserLogged table, after which
        // isUserLoggedIn turns from false to true.
        activity.getContentResolver().insert(Uri.parse("content://" + ExampleHost.PROVIDER + "/KUserLogged"), loggedIn);
        assertEquals(true, success("isUserLoggedIn", provider));

        // No connection row exists yet, so the info is null; the two updates show that the second
        // one replaces the first one's status and commercialName.
        assertNull(success("getBtmConnectionInfo", provider));
        assertEquals(true, success("updateBtmConnection", update(true, "first")));
        assertEquals(Map.of("status", true, "appId", "sdf.app", "commercialName", "first"), success("getBtmConnectionInfo", provider));
        assertEquals(true, success("updateBtmConnection", update(false, "second")));
        assertEquals(Map.of("status", false, "appId", "sdf.app", "commercialName", "second"), success("getBtmConnectionInfo", provider));
    }

    @Test
    public void updateInsertsTheSdfRowBesideAnotherAppsRow() {
        Uri btm = Uri.parse("content://" + ExampleHost.PROVIDER + "/KBTMConnected");
        ContentValues other = new ContentValues();
        other.put("btmId", "OTHER");
        // A row of another app with btmId OTHER is present before the update, and afterwards
        // exactly one row has btmId SDF, so the update adds its own row instead of taking over the
        // other.
        activity.getContentResolver().insert(btm, other);
        assertEquals(true, success("updateBtmConnection", update(true, "first")));
        try (Cursor sdf = activity.getContentResolver().query(btm, null, "btmId =?", new String[] {"SDF"}, null)) {
            assertEquals(1, sdf.getCount());
        }
    }

    private Map<String, Object> update(boolean status, String commercialName) {
        // The "app" entry carries the provider argument and "btmConnection" the fields a later
        // getBtmConnectionInfo returns, both as mutable HashMaps.
        return Map.of("app", new HashMap<>(provider),
                "btmConnection", new HashMap<>(Map.of("status", status, "appId", "sdf.app", "commercialName", commercialName)));
    }

    @Test
    public void reportsMissingArgumentsAndUnknownMethods() {
        assertEquals("EMPTY-CONTENT-PROVIDER", host.call(CHANNEL, "isUserLoggedIn", Map.of()).errorCode);
        assertEquals("EMPTY-CONTENT-PROVIDER", host.call(CHANNEL, "getBtmConnectionInfo", Map.of()).errorCode);
        // An update with the app but no btmConnection entry fails with PARAMETERS-NOT-FOUND, while
        // empty maps for both fail on the missing provider.
        assertEquals("PARAMETERS-NOT-FOUND", host.call(CHANNEL, "updateBtmConnection", Map.of("app", new HashMap<>(provider))).errorCode);
        assertEquals("EMPTY-CONTENT-PROVIDER", host.call(CHANNEL, "updateBtmConnection",
                Map.of("app", new HashMap<>(), "btmConnection", new HashMap<>())).errorCode);
        // A method the plugin does not know gets the notImplemented reply kind.
        assertEquals("notImplemented", host.call(CHANNEL, "unknown", null).kind);
    }
}
