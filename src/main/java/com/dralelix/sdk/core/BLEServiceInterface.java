/*
 * Declares the operations of a service that holds a GATT connection to a Bluetooth device:
 * connecting and disconnecting, tracking a DeviceConnectionState, reading, writing and subscribing
 * to characteristics, and announcing events as broadcasts. LocalBinder is how a bound client gets
 * the service instance.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;

public interface BLEServiceInterface {

    enum DeviceConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        SERVICE_DISCOVERED
    }

    interface LocalBinder {
        BLEServiceInterface getService();
    }

    boolean connectDevice(final BluetoothDevice device);
    void disconnectDevice();
    void setConnectionState(DeviceConnectionState deviceConnectionState);

    DeviceConnectionState getConnectionState();

    void onGattDidDisconnect();
    void close();

    boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] packet);
    void readCharacteristic(BluetoothGattCharacteristic s);
    boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable);
    List<BluetoothGattService> getSupportedGattServices();

    boolean sendBle(BluetoothGattCharacteristic c, byte[] packet);

    void broadcastUpdate(String action);
    void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic);

    /**
     * These intent strings name the broadcasts sent through broadcastUpdate. Receivers match them
     * by exact value, so renaming one silently breaks any filter built on the old string.
     */
    final static String ACTION_GATT_CONNECTED = "com.dralelix.sdk.ACTION_GATT_CONNECTED";
    final static String ACTION_GATT_DISCONNECTED = "com.dralelix.sdk.ACTION_GATT_DISCONNECTED";
    final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED";
    final static String ACTION_DATA_AVAILABLE = "com.dralelix.sdk.ACTION_DATA_AVAILABLE";
    final static String EXTRA_DATA = "com.dralelix.sdk.EXTRA_DATA";
    final static String EXTRA_ERROR = "com.dralelix.sdk.EXTRA_DATA";
    final static String ACTION_GENERIC_ERROR = "com.dralelix.sdk.ACTION_GENERIC_ERROR";

    Context getApplicationContext();
}
