/*
 * Wraps Bluetooth bond state codes and bond-removal reason codes in enums, finding the constant
 * for a code by a search with a fixed fallback.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;

import com.dralelix.sdk.utils.CollectionUtils;

public class BleBondContract {
    public enum BleBondState {
        NONE(BluetoothDevice.BOND_NONE),
        BONDING(BluetoothDevice.BOND_BONDING),
        BONDED(BluetoothDevice.BOND_BONDED),
        UNSUPPORTED(-1);

        final int bluetoothState;

        BleBondState(int bluetoothState) {
            this.bluetoothState = bluetoothState;
        }

        /**
         * A code equal to none of the three BluetoothDevice bond constants yields UNSUPPORTED.
         */
        public static BleBondState findByStateCode(int code) {
            return CollectionUtils.findFirst(BleBondState.class, state -> state.bluetoothState == code, UNSUPPORTED);
        }
    }
    public enum UnboundReason {
        SUCCESS(0),
        FAIL(0x01),
        NOT_READY(0x02),
        NOMEM(0x03),
        BUSY(0x04),
        DONE(0x05),
        UNSUPPORTED(0x06),
        PARM_INVALID(0x07),
        UNHANDLED(0x08),
        AUTH_FAILURE(0x09),
        RMT_DEV_DOWN(0x0a),
        UNKNOWN(0xff);
        private final int reason;

        UnboundReason(int reason) {
            this.reason = reason;
        }
        /**
         * A code matching no listed reason yields UNKNOWN.
         */
        public static UnboundReason findByReason(int code){
            return CollectionUtils.findFirst(UnboundReason.class,reason -> reason.reason==code,UNKNOWN);
        }

        /**
         * Appends the code in decimal, so RMT_DEV_DOWN prints as RMT_DEV_DOWN(10) and UNKNOWN
         * prints as UNKNOWN(255).
         */
        @Override
        public String toString() {
            return super.toString() + "(" + reason + ")";
        }
    }
}
