/*
 * Checks the plugin on the "sdf_telemetry_sdk" channel against a local MQTT broker and the SDK's
 * Realm database, driven through a FlutterHost. Each test starts the broker, attaches a fresh
 * plugin, and relies on resetAndLogout after the test to clear initialization and the connection.
 * The calls follow the order the plugin requires: sdkInit, then connectAndSubscribeToPlatform,
 * with sessions and parameters stored in Realm and uploaded as JSON on the telemetry topic. Status
 * changes and received messages come back as calls to Dart, which the tests wait for with
 * awaitDart.
 */
package ag.xfarm.sdf_telemetry_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.xfarm.example.Broker;
import ag.xfarm.example.FlutterHost;
import android.app.Activity;
import io.realm.Realm;
import ixlelin.dbmgmt.DbPosition;
import ixlelin.dbmgmt.DbSession;
import ixlelin.dbmgmt.DbTelemetry;
import ixlelin.iotmgmt.IotManager;
import ixlelin.mqttmgmt.MqttManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdfTelemetrySdkPluginTest {
    private static final String CHANNEL = "sdf_telemetry_sdk";
    /**
     * Result map of a call that succeeded, as returned by sdkInit and
     * connectAndSubscribeToPlatform.
     */
    private static final Map<String, String> NO_ERROR = Map.of("status", "success", "errorCode", "noError");
    private FlutterHost host;

    @Before
    public void attach() throws Exception {
        Broker.start();
        host = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());
        host.attach(new SdfTelemetrySdkPlugin());
    }

    @After
    public void resetAndLogout() throws Exception {
        // The status is read before the reset, because only a client that was connected sends a
        // "disconnected" change to wait for; waiting on it keeps that event out of the next test.
        boolean connected = !"disconnected".equals(call("getMqttConnectionStatus", null));
        call("resetAndLogout", null);
        if (connected) {
            host.awaitDart("mqttConnectionStatusChange", "disconnected");
        }
    }

    private Object call(String method, Object arguments) {
        FlutterHost.Reply reply = host.call(CHANNEL, method, arguments);
        // The method name is the assertion message, so a failure shows which call was refused.
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    private Object init(String environment, boolean platformEnabled) {
        // transferRate 1 is accepted here, while a call with transferRate 60 and environment "qa"
        // is rejected with invalidArgs.
        return call("sdkInit", Map.of("platformEnabled", platformEnabled, "transferRate", 1,
                "currentUser", "user-1", "environment", environment));
    }

    private Object connect() {
        // The nanosecond time gives each connection its own client id, since the broker drops a
        // client when another connects with the same id.
        return connect("sdk-" + System.nanoTime());
    }

    private Object connect(String clientId) {
        // The SDK subscribes to the two listed topics and publishes uploads on
        // telemetryPublishTopic, which the upload test subscribes to from the broker side.
        return call("connectAndSubscribeToPlatform", Map.of("mqttHost", Broker.HOST, "mqttHostPort", Broker.PORT,
                "mqttClientId", clientId, "mqttUsername", "user-1", "mqttPass", "secret",
                "subscriptionTopics", new ArrayList<>(List.of("commands/user-1", "news")),
                "telemetryPublishTopic", "telemetry/user-1"));
    }

    @Test
    public void initializesOnceUntilReset() {
        assertEquals("invalidArgs", host.call(CHANNEL, "sdkInit", Map.of("platformEnabled", true, "transferRate", 60,
                "currentUser", "user-1", "environment", "qa")).errorCode);
        // For each of the three environments, initialization starts undone, the first sdkInit
        // succeeds, a second returns initializationAlreadyDone, and resetAndLogout makes the next
        // round start undone again.
        for (String environment : List.of("development", "staging", "production")) {
            assertEquals(false, call("isInitializationDone", null));
            assertEquals(NO_ERROR, init(environment, true));
            assertEquals(true, call("isInitializationDone", null));
            assertEquals(Map.of("status", "error", "errorCode", "initializationAlreadyDone"), init(environment, true));
            call("resetAndLogout", null);
        }
        assertEquals("notImplemented", host.call(CHANNEL, "unknown", null).kind);
    }

    @Test
    public void connectsSubscribesAndDisconnects() throws Exception {
        // Connecting before sdkInit fails with notInit.
        assertEquals(Map.of("status", "error", "errorCode", "notInit"), connect());
        init("development", true);
        assertEquals(NO_ERROR, connect());
        // The first call to Dart reports "connecting" before the broker has answered.
        assertEquals("connecting", host.toDart.get(0).arguments);
        // A second connect while the first is still in progress is answered with busy.
        assertEquals(Map.of("status", "error", "errorCode", "busy"), connect());
        host.awaitDart("mqttConnectionStatusChange", "ready");
        assertEquals("ready", call("getMqttConnectionStatus", null));
        call("disconnectFromPlatform", null);
        // A publish refused while the client disconnects is reported as a failed delivery.
        MqttManager.INSTANCE.sendMessageWithAck("telemetry/user-1", "{}", 0);
        // The refused publish sets the manager's error flag.
        assertTrue(IotManager.INSTANCE.getWithError());
        host.awaitDart("mqttConnectionStatusChange", "disconnected");
        assertEquals("disconnected", call("getMqttConnectionStatus", null));
    }

    @Test
    public void closesTheClientWhoseConnectionDrops() throws Exception {
        init("development", true);
        String clientId = "sdk-" + System.nanoTime();
        connect(clientId);
        host.awaitDart("mqttConnectionStatusChange", "ready");
        // The broker drops the SDK's connection when another client connects with its id.
        MqttClient other = Broker.client(clientId);
        host.awaitDart("mqttConnectionStatusChange", "disconnected");
        // The dropped client is closed, so it does not reconnect and take the id back.
        host.pass(3000);
        assertTrue("dropped client reconnected", other.isConnected());
        other.disconnect();
    }

    @Test
    public void forwardsMessagesOnSubscribedTopics() throws Exception {
        init("development", true);
        connect();
        host.awaitDart("mqttConnectionStatusChange", "ready");
        // A separate client with its own id publishes on "news", one of the subscribed topics, and
        // the plugin forwards the payload and topic to Dart.
        MqttClient platform = Broker.client("platform-" + System.nanoTime());
        platform.publish("news", "{\"hello\":1}".getBytes(), 0, false);
        host.awaitDart("mqttMessageReceived", Map.of("message", "{\"hello\":1}", "topic", "news"));
        platform.disconnect();
    }

    @Test
    public void storesSessionParametersAndUploadsThem() throws Exception {
        init("staging", true);
        MqttClient platform = Broker.client("platform-" + System.nanoTime());
        // The broker-side subscription exists before the SDK connects, so the first upload is
        // captured in the queue.
        BlockingQueue<String> telemetry = Broker.subscribe(platform, "telemetry/user-1");
        @SuppressWarnings("unchecked")
        String sessionId = ((Map<String, Object>) call("startSession", Map.of("vin", "VIN123", "protocolVersion", "2.1"))).get("uuid").toString();
        // Parameters for an unknown session id are refused with false.
        assertEquals(false, call("session:addParameters", Map.of("sessionId", "no-such-session", "timestamp", 1,
                "parameters", new HashMap<>(Map.of("speed", 1)))));
        assertEquals(true, call("session:addParameters", Map.of("sessionId", sessionId, "timestamp", 1000L,
                "parameters", new HashMap<>(Map.of("speed", 42)))));
        // Only this entry carries a GPS position, so Realm ends with one session, two telemetry
        // rows and one position row.
        assertEquals(true, call("session:addParameters", Map.of("sessionId", sessionId, "timestamp", 2000L,
                "parameters", new HashMap<>(Map.of("rpm", 1500)),
                "gpsPosition", new HashMap<>(Map.of("latitude", 45.5, "longitude", 9.25, "altitude", 120.0)))));
        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(DbSession.class).equalTo("id", sessionId).findAll().size());
        assertEquals(2, realm.where(DbTelemetry.class).equalTo("sessionId", sessionId).findAll().size());
        assertEquals(1, realm.where(DbPosition.class).equalTo("sessionId", sessionId).findAll().size());

        connect();
        host.awaitDart("mqttConnectionStatusChange", "ready");
        // Nothing calls an upload; the test waits up to 40 seconds for the SDK to publish on its
        // own once connected.
        String published = telemetry.poll(40, TimeUnit.SECONDS);
        // Once delivered, the session's telemetries are deleted, so none is sent again, and the
        // next upload deletes the empty session.
        host.pass(3000);
        assertTrue("published again", telemetry.isEmpty());
        // No delivery tokens are left waiting after the upload.
        assertTrue(MqttManager.INSTANCE.getIdAndToken().isEmpty());
        assertEquals(0, realm.where(DbTelemetry.class).equalTo("sessionId", sessionId).findAll().size());
        assertEquals(0, realm.where(DbSession.class).equalTo("id", sessionId).findAll().size());
        // Uploads go on after the empty session is deleted.
        call("session:addParameters", Map.of("sessionId", sessionId, "timestamp", 3000L,
                "parameters", new HashMap<>(Map.of("speed", 7))));
        // Adding parameters under the deleted session id still leads to a publish within 10
        // seconds.
        String next = telemetry.poll(10, TimeUnit.SECONDS);
        // The platform client is disconnected before the asserts, so a failing assert does not
        // leave it connected.
        platform.disconnect();
        assertTrue("nothing published after the empty session", next != null);
        assertTrue("nothing published", published != null);
        JSONObject json = new JSONObject(published);
        // ses_id is the session id, vin and ver come from startSession, and uuid is the
        // currentUser given to sdkInit.
        assertEquals(sessionId, json.getString("ses_id"));
        assertEquals("VIN123", json.getString("vin"));
        assertEquals("user-1", json.getString("uuid"));
        assertEquals("2.1", json.getString("ver"));
        // Only the latest entry is sent, with the position taken at its timestamp.
        JSONObject latest = json.getJSONArray("tels").getJSONObject(0);
        assertEquals(1, json.getJSONArray("tels").length());
        // The single entry is the one at timestamp 2000, whose values are sent as strings, such as
        // rpm as "1500", together with the position latitude 45.5.
        assertEquals(2000, latest.getLong("t"));
        assertEquals(45.5, latest.getJSONObject("pos").getDouble("lat"), 0);
        assertEquals("rpm", latest.getJSONArray("vals").getJSONObject(0).getString("k"));
        assertEquals("1500", latest.getJSONArray("vals").getJSONObject(0).getString("v"));
    }

    @Test
    public void storesNothingWhileThePlatformIsDisabled() {
        // With the platform disabled, addParameters still returns true but writes no telemetry
        // row, and after resetAndLogout startSession fails with sessionNotCreated.
        init("production", false);
        @SuppressWarnings("unchecked")
        String sessionId = ((Map<String, Object>) call("startSession", Map.of("vin", "VIN123", "protocolVersion", "2.1"))).get("uuid").toString();
        assertEquals(true, call("session:addParameters", Map.of("sessionId", sessionId, "timestamp", 1000L,
                "parameters", new HashMap<>(Map.of("speed", 42)))));
        assertTrue(Realm.getDefaultInstance().where(DbTelemetry.class).equalTo("sessionId", sessionId).findAll().isEmpty());
        call("resetAndLogout", null);
        assertEquals("sessionNotCreated", host.call(CHANNEL, "startSession", Map.of("vin", "VIN123", "protocolVersion", "2.1")).errorCode);
    }
}
