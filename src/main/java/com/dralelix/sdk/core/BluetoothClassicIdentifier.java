package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth 2.1 (classic) device; getDeviceIdentifier() returns the BluetoothDevice.
 */
public class BluetoothClassicIdentifier extends HardwareIdentifier {

    BluetoothClassicIdentifier(BluetoothDevice device) {
        super(device);
    }
}
