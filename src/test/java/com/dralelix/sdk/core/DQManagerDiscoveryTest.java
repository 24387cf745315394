/*
 * Checks DQManager and its hardware modules against simulated DQIO units, the vendor's
 * configuration server and a local MQTT broker, set up through DQManagerBench. The first test
 * follows discovery from advertising units to objects named by their server configuration,
 * including the object cache and a configuration that cannot be read. The others drive single
 * parts directly: listeners cleared while callbacks are queued, a restarted Bluetooth LE scan, the
 * MQTT, Bluetooth 2.1 and Bluetooth LE modules' links, and refused GATT writes. Events records
 * listener calls so each test can wait for a named callback and read its arguments.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.xfarm.example.Broker;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.example.ginodevice.DqioUnit;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DQManagerDiscoveryTest {
    @Test
    public void unitsOfEveryTransportBecomeObjectsWithTheirServerConfiguration() throws Exception {
        // The bench enables only the Bluetooth LE discoverer; the broker is started here for the
        // MQTT unit.
        DQManagerBench bench = new DQManagerBench();
        Broker.start();
        // Each unit gets a standard configuration with this name on the server, and the last two
        // characters of the serial end its Bluetooth address.
        DqioUnit ble = bench.unit("BLE0000000000001", "Tractor");
        DqioUnit classic = bench.unit("BT21000000000002", "Harvester");
        DqioUnit mqtt = bench.unit("MQTT000000000003", "Sprayer");
        // The MQTT unit publishes a value before discovery starts; it is found without any
        // advertising call.
        mqtt.publish("Rpm", "1000");

        // Replaces the bench's BLE-only setting so all three transports take part.
        DQManager.MAIN_INSTANCE.enableAllDiscoverers();
        DQManager.MAIN_INSTANCE.startDiscovering();
        // The discoverers get 100 ms to start before the units advertise or answer the inquiry.
        Events.pass(Duration.ofMillis(100));
        ble.advertise();
        classic.answerInquiry(RuntimeEnvironment.getApplication());
        Map<String, DQObject> found = new HashMap<>();
        // Exactly three discoveries are awaited and keyed by object id, which the lookups below
        // expect to equal each unit's serial.
        for (int i = 0; i < 3; i++) {
            DQObject object = (DQObject) bench.events.await("onNewObjectDiscovered")[1];
            found.put(object.getObjectId(), object);
        }
        DQManager.MAIN_INSTANCE.stopDiscovering();
        assertEquals("Tractor", found.get(ble.serial).getName());
        assertEquals("Harvester", found.get(classic.serial).getName());
        assertEquals("Sprayer", found.get(mqtt.serial).getName());
        assertTrue(found.get(mqtt.serial).getPropertiesByName().containsKey(GinoContract.StandardProperties.GpsTimeDateProperty.getName()));
        assertEquals(3, DQManager.MAIN_INSTANCE.knownObjects().size());
        // One configuration request per discovered unit: three units, three requests.
        assertEquals(3, bench.server.configurationRequests.size());

        // Objects that are found again after they were dropped take their cached configuration.
        bench.unit(ble.serial, "Renamed");
        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        assertEquals("Tractor", bench.discover(ble).getName());
        assertEquals(3, bench.server.configurationRequests.size());

        // With the cache cleared, the next discovery asks the server again: the name becomes
        // "Renamed" and the count rises to 4.
        DQManager.MAIN_INSTANCE.clearObjectsCache();
        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        assertEquals("Renamed", bench.discover(ble).getName());
        assertEquals(4, bench.server.configurationRequests.size());
        // The objects dropped on the way left no threads behind.
        assertEquals(3, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("com.dralelix.sdk.core.DQObject")).count());

        // A configuration that does not read fails the discovery, as one the server does not give.
        DqioUnit broken = bench.unit("BLE0000000000004", "Broken");
        // The server holds "{}" as this unit's configuration, and the test waits for an error
        // whose description names the unit's serial.
        bench.server.putConfiguration(broken.serial, "{}");
        DQManager.MAIN_INSTANCE.startDiscovering();
        Events.pass(Duration.ofMillis(100));
        broken.advertise();
        bench.events.await("onErrorOccurred", event -> ((DQError) event[1]).description.contains(broken.serial));
        DQManager.MAIN_INSTANCE.stopDiscovering();
    }

    @Test
    public void clearedListenersBreakNothingAndStillGetTheCallbacksQueuedForThem() throws Exception {
        // With no listener, the firmware write's reports go nowhere; a property the object lacks is no write.
        DQManager.MAIN_INSTANCE.setListener(null);
        // With no listener set, the firmware write reports are dropped without failing, and
        // writeFirmware on a property the object does not have returns false.
        DQManager.MAIN_INSTANCE.onWriteProgress(1, 2);
        DQManager.MAIN_INSTANCE.onFirmwareWritten();
        DQManager.MAIN_INSTANCE.onWriteCompletedWithError(new Error("write failed"));
        DQObject object = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId("BLE0000000000009");
        assertFalse(object.writeFirmware(GinoContract.StandardProperties.SDKToGino.name, new byte[16]));

        CountDownLatch release = new CountDownLatch(1);
        List<String> heard = new CopyOnWriteArrayList<>();
        // Both listeners block in every callback until release opens, so the callbacks of the
        // second update queue behind those of the first.
        DQManager.MAIN_INSTANCE.setListener(held(DQManagerListener.class, release, heard));
        object.setListener(held(DQObjectListener.class, release, heard));
        DQUnit unit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(object.getObjectId());
        // The unit's objectId ties the property updates below to this object.
        unit.objectId = object.getObjectId();

        // The first update's callbacks wait in the listeners while the second's are queued.
        CoreLogic.MAIN_INSTANCE.onDQPropertiesAvailable(null, unit, new ArrayList<>());
        CoreLogic.MAIN_INSTANCE.onDQPropertiesAvailable(null, unit, new ArrayList<>());
        // The listeners are cleared while callbacks are still blocked or queued; after release,
        // four calls are heard, so callbacks already queued still reach the listeners they were
        // queued for.
        DQManager.MAIN_INSTANCE.setListener(null);
        object.setListener(null);
        release.countDown();
        Events.pass(Duration.ofMillis(500));
        assertEquals(4, heard.size());
        // The object is removed from the shared register so it does not remain for later tests.
        SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(object.getObjectId());
    }

    /** A listener that records each call once release is open. */
    private static <T> T held(Class<T> type, CountDownLatch release, List<String> heard) {
        // The dynamic proxy answers provideApplicationContext at once without recording it; any
        // other method waits for release, records its name and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("provideApplicationContext")) {
                return RuntimeEnvironment.getApplication();
            }
            release.await();
            heard.add(method.getName());
            return null;
        }));
    }

    @Test
    public void aBluetoothLEDiscoveryStartedAgainRunsItsOwnThirtySeconds() throws Exception {
        DQManagerBench bench = new DQManagerBench();
        DqioUnit ble = bench.unit("BLE0000000000004", "Loader");
        BLEDiscoverer discoverer = new BLEDiscoverer(bench.events.listener(DiscovererListener.class));
        discoverer.startDiscovering();
        // The scan runs 20 s, is stopped and restarted, then runs 15 s: 35 s since the first start
        // but 15 s since the restart, and the unit is still found, so the restart opened a new
        // 30-second window.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        discoverer.stopDiscovering();
        discoverer.startDiscovering();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        ble.advertise();
        assertEquals(ble.serial, bench.events.await("onDQUnitDiscovered")[1]);
        discoverer.stopDiscovering();
    }

    @Test
    public void anMqttUnitLinkedAfterAnotherEndsTheFirstOnesLink() throws Exception {
        new DQManagerBench();
        Broker.start();
        Events events = new Events();
        MqttHardwareModule module = new MqttHardwareModule();
        module.setListener(events.listener(HardwareModuleListener.class));
        // Two MQTT units whose object id equals their serial.
        DQUnit first = mqttUnit("MQTT000000000005");
        DQUnit second = mqttUnit("MQTT000000000006");
        assertTrue(module.connect(first));
        assertSame(first, events.await("onConnection")[2]);
        // Linking the second unit first reports the first unit's disconnection, then the second's
        // connection; index 2 of each event is the unit.
        assertTrue(module.connect(second));
        assertSame(first, events.await("onDisconnection")[2]);
        assertSame(second, events.await("onConnection")[2]);
    }

    @Test
    public void aBluetooth21LinkEndedByTheUnitIsAnErrorAndOneEndedByTheAppIsNot() throws Exception {
        new DQManagerBench();
        Events events = new Events();
        Bluetooth21HardwareModule module = new Bluetooth21HardwareModule();
        module.setListener(events.listener(HardwareModuleListener.class));
        DQUnit unit = new DQUnit("BT21000000000007");
        // The unit is reached through a Bluetooth classic identifier for a remote device of the
        // default adapter.
        unit.hardwareIdentifiers.add(new BluetoothClassicIdentifier(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:07")));

        assertTrue(module.connect(unit));
        // The feeder is the unit's end of the socket's input stream; closing it ends the link as
        // if from the unit.
        OutputStream unitSide = shadowOf(linkSocket(module)).getInputStreamFeeder();
        // The app disconnects before the unit side closes, so only onDisconnection arrives and no
        // onHardwareError follows within 300 ms.
        module.disconnect(unit);
        unitSide.close();
        assertSame(unit, events.await("onDisconnection")[2]);
        Events.pass(Duration.ofMillis(300));
        assertFalse(events.names().contains("onHardwareError"));

        assertTrue(module.connect(unit));
        // Without an app disconnect, the unit side closing the stream is reported as
        // onHardwareError for the unit.
        shadowOf(linkSocket(module)).getInputStreamFeeder().close();
        assertSame(unit, events.await("onHardwareError")[2]);
    }

    @Test
    public void aBluetoothLEUnitConnectedAgainHasItsOwnTimeoutAndARefusedWriteStallsNoOther() throws Exception {
        new DQManagerBench();
        Application app = RuntimeEnvironment.getApplication();
        // The module's bind to BluetoothLEService is given the binder of a service set up by
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class),
                Robolectric.setupService(BluetoothLEService.class).onBind(new Intent()));
        Events events = new Events();
        BluetoothLEHardwareModule module = new BluetoothLEHardwareModule();
        module.setListener(events.listener(HardwareModuleListener.class));
        DQUnit first = bleUnit("00:11:22:33:44:08");
        DQUnit second = bleUnit("00:11:22:33:44:09");

        assertTrue(module.connect(first));
        // The first unit runs 6 s before the second connects and 11 s in all, the second 5 s, and
        // exactly one onDisconnection is reported.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(module.connect(second));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Events.pass(Duration.ofMillis(300));
        assertEquals(1, Collections.frequency(events.names(), "onDisconnection"));
        // Each broadcast the module sent must be addressed to the app's own package; the action is
        // the assertion message.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(sent.getAction(), app.getPackageName(), sent.getPackage());
        }

        BluetoothGatt link = shadowOf(bleDevice(second)).getBluetoothGatts().get(0);
        // The first write fails with ERROR_UNKNOWN, yet sendData still returns true and a later
        // write goes through.
        shadowOf(link).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        assertTrue(module.sendData(second, "refused".getBytes()));
        Events.pass(Duration.ofMillis(100));
        shadowOf(link).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(module.sendData(second, "taken".getBytes()));
        Events.pass(Duration.ofMillis(300));
        // The last written value is "taken", five bytes, padded with zeros to 16 bytes.
        assertArrayEquals(Arrays.copyOf("taken".getBytes(), 16), shadowOf(link).getLatestWrittenBytes());
    }

    /** A DQIO unit over Bluetooth LE that takes the GATT connection and offers the protocol service. */
    private static DQUnit bleUnit(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The GATT service has an incoming characteristic with notify and the update notification
        // descriptor, and an outgoing writable one, using the service's protocol UUIDs.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BluetoothLEService.PROTO_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(UUID.fromString(BluetoothLEService.PROTO_IN_CHAR),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        in.addDescriptor(new BluetoothGattDescriptor(BluetoothLEService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(in);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BluetoothLEService.PROTO_OUT_CHAR),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // When a GATT connection is created for the device, the service becomes discoverable and
        // the connection completes on the main looper.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        });
        DQUnit unit = new DQUnit(address);
        unit.hardwareIdentifiers.add(new BluetoothLEIdentifier(device));
        return unit;
    }

    private static BluetoothDevice bleDevice(DQUnit unit) {
        // The device is taken from the unit's first hardware identifier.
        return (BluetoothDevice) unit.hardwareIdentifiers.iterator().next().getDeviceIdentifier();
    }

    /** The socket of the module's link, once the link is open. */
    private static BluetoothSocket linkSocket(Bluetooth21HardwareModule module) throws Exception {
        // Reads the private connectedThread field, polling every 10 ms for up to 500 tries, about
        // 5 s, until the link thread is set, then reads its mmSocket field.
        Field link = Bluetooth21HardwareModule.class.getDeclaredField("connectedThread");
        link.setAccessible(true);
        for (int i = 0; link.get(module) == null && i < 500; i++) {
            Thread.sleep(10);
        }
        Field socket = link.getType().getDeclaredField("mmSocket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(link.get(module));
    }

    private static DQUnit mqttUnit(String serial) {
        // The object id equals the serial, and the unit is reached through an MQTT identifier for
        // that serial.
        DQUnit unit = new DQUnit(serial);
        unit.objectId = serial;
        unit.hardwareIdentifiers.add(new MqttIdentifier(serial));
        return unit;
    }
}
