// Stand-in for a DQIO unit (the vendor's older data logger: hardware, not part of this project),
// as the generic DQManager API finds it. It shows itself on the transport it is given: a legacy
// Bluetooth LE advert in the layout BLEDiscoverer reads, a Bluetooth 2.1 inquiry result named as
// Bluetooth21Discoverer reads it, or a property value that it publishes on the MQTT broker that
// MqttDiscoverer watches. Built with the tests and the example only.
package com.example.ginodevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.nio.charset.StandardCharsets;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;

public class DqioUnit {
    public final String serial;
    private final BluetoothDevice device;

    /** serial: 16 characters, as the unit's name carries it. */
    public DqioUnit(String serial, String address) {
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("DQIO" + serial);
    }

    /**
     * What the system provides for DQManager's transports: Bluetooth LE and 2.1 on, and paho's
     * MqttService bound as the system binds a service.
     */
    public static void installTransports(Application application) {
        GinoDevice.installBluetooth(application);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
    }

    /** One legacy advert to every running LE scan: flags, the name "DQIO", then the serial reversed in the manufacturer data. */
    public void advertise() {
        byte[] record = new byte[31];
        System.arraycopy(new byte[]{2, 0x01, 0x06, 5, 0x09}, 0, record, 0, 5);
        System.arraycopy("DQIO".getBytes(StandardCharsets.US_ASCII), 0, record, 5, 4);
        record[9] = 21;
        record[10] = (byte) 0xff;
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 16; i++) {
            record[13 + i] = serialBytes[15 - i];
        }
        record[30] = 0x06;
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
    }

    /** Answers a running Bluetooth 2.1 inquiry, as the system reports a device found. */
    public void answerInquiry(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Publishes a property value on "serial/property" of the broker, retained as a unit's last value. */
    public void publish(String property, String value) throws MqttException {
        MqttClient client = new MqttClient("tcp://mqtt-broker.example:1883", "dqio-" + serial, new MemoryPersistence());
        client.connect();
        client.publish(serial + "/" + property, value.getBytes(StandardCharsets.UTF_8), 1, true);
        client.disconnect();
        client.close();
    }
}
