package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device; getDeviceIdentifier() returns the BluetoothDevice.
 */
public class BluetoothLEIdentifier extends HardwareIdentifier {

    BluetoothLEIdentifier(BluetoothDevice device) {
        super(device);
    }
}
