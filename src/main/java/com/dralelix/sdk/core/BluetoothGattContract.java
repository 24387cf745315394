/*
 * Maps Android's integer Bluetooth connection states and GATT status codes to enums, each with a
 * lookup from the raw code. Lookups fall back to UNKNOWN or FAILURE, so callers always get a
 * constant, even for a code no constant carries.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.dralelix.sdk.utils.CollectionUtils;

public class BluetoothGattContract {

    public enum ConnState {
        IDLE(BluetoothProfile.STATE_DISCONNECTED),
        CONNECTING(BluetoothProfile.STATE_CONNECTING),
        CONNECTED(BluetoothProfile.STATE_CONNECTED),
        DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING),
        /**
         * CLOSED has no BluetoothProfile constant and uses its own code 4.
         */
        CLOSED(4),
        UNKNOWN(-1);
        int state;
        ConnState(int state) {this.state = state;}

        /**
         * For example, BluetoothProfile.STATE_CONNECTED gives CONNECTED; a code no constant holds,
         * such as 7, gives UNKNOWN.
         */
        public static ConnState findByState(int state) {
            return CollectionUtils.findFirst(ConnState.class, value -> value.state == state, ConnState.UNKNOWN);
        }
    }

    public enum GattStatus {
        SUCCESS(BluetoothGatt.GATT_SUCCESS, "A GATT operation completed successfully"),
        READ_NOT_PERMITTED(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT read operation is not permitted"),
        WRITE_NOT_PERMITTED(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT write operation is not permitted"),
        INSUFFICIENT_AUTHENTICATION(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "Insufficient authentication for a given operation"),
        REQUEST_NOT_SUPPORTED(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "The given request is not supported"),
        INSUFFICIENT_ENCRYPTION(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, "Insufficient encryption for a given operation"),
        INVALID_OFFSET(BluetoothGatt.GATT_INVALID_OFFSET, "A read or write operation was requested with an invalid offset"),
        INVALID_ATTRIBUTE_LENGTH(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "A write operation exceeds the maximum length of the attribute"),
        CONNECTION_CONGESTED(BluetoothGatt.GATT_CONNECTION_CONGESTED, "A remote device connection is congested"),
        FAILURE(BluetoothGatt.GATT_FAILURE, "A GATT operation failed, errors other than known");

        int status;
        /**
         * Readable text for the status, kept next to its numeric code.
         */
        String description;
        GattStatus(int status, String description) {
            this.status = status;
            this.description = description;
        }

        /**
         * Any unlisted status code is reported as FAILURE, the same constant as
         * BluetoothGatt.GATT_FAILURE.
         */
        public static GattStatus findByStatus(int status) {
            return CollectionUtils.findFirst(GattStatus.class, value -> value.status == status, FAILURE);
        }
    }

}
