package com.dralelix.sdk.core;

import android.util.SparseArray;
import com.example.ginodevice.DqioUnit;
import com.example.vendorserver.VendorServer;
import java.time.Duration;
import org.robolectric.RuntimeEnvironment;

/**
 * DQManager as an app uses it, discovering over Bluetooth LE, with the vendor's server and DQIO
 * units around it.
 */
final class DQManagerBench {
    final Events events = new Events();
    final VendorServer server;

    DQManagerBench() throws Exception {
        DqioUnit.installTransports(RuntimeEnvironment.getApplication());
        server = VendorServer.start();
        DQManager.MAIN_INSTANCE.setListener(events.listener(DQManagerListener.class));
        SparseArray<Class<?>> bluetoothLE = new SparseArray<>();
        bluetoothLE.put(Defs.HWID_BLE, BLEDiscoverer.class);
        DQManager.MAIN_INSTANCE.enableOnlyDiscoverers(bluetoothLE);
    }

    /** A unit whose configuration the server has, a standard Gino configuration with this name. */
    DqioUnit unit(String serial, String name) {
        server.putConfiguration(serial, GinoConfigurationManager.SHARED.marshal(
                GinoConfigurationManager.SHARED.createConfiguration(serial, name)));
        return new DqioUnit(serial, "00:11:22:33:44:" + serial.substring(14));
    }

    /** One discovery run of the enabled discoverers while the unit advertises over Bluetooth LE. */
    DQObject discover(DqioUnit unit) {
        DQManager.MAIN_INSTANCE.startDiscovering();
        Events.pass(Duration.ofMillis(100));
        unit.advertise();
        DQObject object = (DQObject) events.await("onNewObjectDiscovered")[1];
        DQManager.MAIN_INSTANCE.stopDiscovering();
        return object;
    }
}
