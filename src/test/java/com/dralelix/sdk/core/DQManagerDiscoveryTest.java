package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.xfarm.example.Broker;
import com.example.ginodevice.DqioUnit;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DQManagerDiscoveryTest {
    @Test
    public void unitsOfEveryTransportBecomeObjectsWithTheirServerConfiguration() throws Exception {
        DQManagerBench bench = new DQManagerBench();
        Broker.start();
        DqioUnit ble = bench.unit("BLE0000000000001", "Tractor");
        DqioUnit classic = bench.unit("BT21000000000002", "Harvester");
        DqioUnit mqtt = bench.unit("MQTT000000000003", "Sprayer");
        mqtt.publish("Rpm", "1000");

        DQManager.MAIN_INSTANCE.enableAllDiscoverers();
        DQManager.MAIN_INSTANCE.startDiscovering();
        Events.pass(Duration.ofMillis(100));
        ble.advertise();
        classic.answerInquiry(RuntimeEnvironment.getApplication());
        Map<String, DQObject> found = new HashMap<>();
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
        assertEquals(3, bench.server.configurationRequests.size());

        // Objects that are found again after they were dropped take their cached configuration.
        bench.unit(ble.serial, "Renamed");
        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        assertEquals("Tractor", bench.discover(ble).getName());
        assertEquals(3, bench.server.configurationRequests.size());

        DQManager.MAIN_INSTANCE.clearObjectsCache();
        DQManager.MAIN_INSTANCE.resetOAuthAccessToken();
        assertEquals("Renamed", bench.discover(ble).getName());
        assertEquals(4, bench.server.configurationRequests.size());
        // The objects dropped on the way left no threads behind.
        assertEquals(3, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("com.dralelix.sdk.core.DQObject")).count());

        // A configuration that does not read fails the discovery, as one the server does not give.
        DqioUnit broken = bench.unit("BLE0000000000004", "Broken");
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
        DQManager.MAIN_INSTANCE.onWriteProgress(1, 2);
        DQManager.MAIN_INSTANCE.onFirmwareWritten();
        DQManager.MAIN_INSTANCE.onWriteCompletedWithError(new Error("write failed"));
        DQObject object = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId("BLE0000000000009");
        assertFalse(object.writeFirmware(GinoContract.StandardProperties.SDKToGino.name, new byte[16]));

        CountDownLatch release = new CountDownLatch(1);
        List<String> heard = new CopyOnWriteArrayList<>();
        DQManager.MAIN_INSTANCE.setListener(held(DQManagerListener.class, release, heard));
        object.setListener(held(DQObjectListener.class, release, heard));
        DQUnit unit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(object.getObjectId());
        unit.objectId = object.getObjectId();

        // The first update's callbacks wait in the listeners while the second's are queued.
        CoreLogic.MAIN_INSTANCE.onDQPropertiesAvailable(null, unit, new ArrayList<>());
        CoreLogic.MAIN_INSTANCE.onDQPropertiesAvailable(null, unit, new ArrayList<>());
        DQManager.MAIN_INSTANCE.setListener(null);
        object.setListener(null);
        release.countDown();
        Events.pass(Duration.ofMillis(500));
        assertEquals(4, heard.size());
        SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(object.getObjectId());
    }

    /** A listener that records each call once release is open. */
    private static <T> T held(Class<T> type, CountDownLatch release, List<String> heard) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("provideApplicationContext")) {
                return RuntimeEnvironment.getApplication();
            }
            release.await();
            heard.add(method.getName());
            return null;
        }));
    }
}
