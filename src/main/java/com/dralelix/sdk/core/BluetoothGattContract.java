package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.CollectionUtils;

public class BluetoothGattContract {

    public enum ConnState {
        IDLE(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3),
        CLOSED(4),
        UNKNOWN(-1);
        int state;
        ConnState(int state) {this.state = state;}

        /**
         * Any integer without a matching entry maps to UNKNOWN.
         */
        public static ConnState findByState(int state) {
            return CollectionUtils.findFirst(ConnState.class, value -> value.state == state, ConnState.UNKNOWN);
        }
    }

    public enum GattStatus {
        SUCCESS(0x00000000, "A GATT operation completed successfully"),
        READ_NOT_PERMITTED(0x00000002, "GATT read operation is not permitted"),
        WRITE_NOT_PERMITTED(0x00000003, "GATT write operation is not permitted"),
        INSUFFICIENT_AUTHENTICATION(0x00000005, "Insufficient authentication for a given operation"),
        REQUEST_NOT_SUPPORTED(0x00000006, "The given request is not supported"),
        INSUFFICIENT_ENCRYPTION(0x0000000f, "Insufficient encryption for a given operation"),
        /**
         * Lookup matches on the code, not on declaration order, so each code must stay unique.
         */
        INVALID_OFFSET(0x00000007, "A read or write operation was requested with an invalid offset"),
        INVALID_ATTRIBUTE_LENGTH(0x0000000d, "A write operation exceeds the maximum length of the attribute"),
        CONNECTION_CONGESTED(0x0000008f, "A remote device connection is congested"),
        FAILURE(0x00000101, "A GATT operation failed, errors other than known");

        int status;
        String description;
        GattStatus(int status, String description) {
            this.status = status;
            this.description = description;
        }

        /**
         * Codes without an entry are reported as FAILURE, so unknown statuses are treated as
         * failed operations.
         */
        public static GattStatus findByStatus(int status) {
            return CollectionUtils.findFirst(GattStatus.class, value -> value.status == status, FAILURE);
        }
    }

}
