/*
 * Opens a GATT connection to a Bluetooth device, asking for the LE transport on Android 6.0 (API
 * 23) and later and using the plain overload below that, where no transport can be chosen.
 */
package com.dralelix.sdk.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

public class BluetoothCompat {

    /**
     * BluetoothDevice.connectGatt over the LE transport where the API allows choosing it (API 23+).
     */
    public static BluetoothGatt connectGatt(Context context, BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        }
        return device.connectGatt(context, autoConnect, callback);
    }
}
