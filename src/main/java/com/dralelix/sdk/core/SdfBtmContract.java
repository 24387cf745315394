/*
 * Declares the byte codes used by the SDF BT M command protocol and its response fields. Each enum
 * stores its code narrowed to a byte and maps a received byte back by a linear scan over values(),
 * falling back to a catch-all constant when nothing matches. The manager passes all protocol
 * function codes to its command helper, and the command component decodes response bytes through
 * the other enums' findByValue.
 */
package com.dralelix.sdk.core;

public class SdfBtmContract {
    enum SdfBtmProtocolFunction implements GinoContract.ProtocolFunction {
        CONNECTION_GRACEFULLYRELEASE(0x0),
        FLASH_GETSTATUS(0x10),
        FLASH_ERASE(0x11),
        FLASH_GETDATA(0x12),
        FLASH_STARTSTOPDATA(0x13),
        CONFIGURATION_STOREID(0x20),
        CONFIGURATION_GETID(0x21),
        DATALOG_SETMODE(0x30),
        DATALOG_GETSTATUS(0x31),
        /**
         * 0xFF narrows to the byte -1, so an incoming 0xFF and any unknown code both resolve to
         * UNSUPPORTED.
         */
        UNSUPPORTED(0xFF); // default

        final byte value;

        SdfBtmProtocolFunction(int value) {
            this.value = (byte) value;
        }

        /**
         * A linear scan is enough here, since each enum has at most ten constants.
         */
        public static SdfBtmProtocolFunction findByValue(byte code) {
            for (final SdfBtmProtocolFunction rv : values()) {
                if (rv.value == code) {
                    return rv;
                }
            }
            return UNSUPPORTED;
        }

        @Override
        public byte getValue() {
            return value;
        }
    }

    public enum ExternalFlashStatus {
        EMPTY(0x0),
        NOTEMPTY(0x1),
        /**
         * 0xF0 narrows to the byte -16, which matches the raw response byte because both sides are
         * compared as bytes.
         */
        NOTAVAILABLE(0xF0);

        final byte value;

        ExternalFlashStatus(int value) {
            this.value = (byte) value;
        }

        public static ExternalFlashStatus findByValue(byte code) {
            for (final ExternalFlashStatus rv : values()) {
                if (rv.value == code) {
                    return rv;
                }
            }
            // Unknown codes are reported the same as 0xF0, so callers cannot tell the two apart.
            return NOTAVAILABLE;
        }
    }

    public enum DataLogMode {
        START(0x0),
        STOP(0x1),
        UNKNOWN(0xFF);

        final byte value;

        DataLogMode(int value) {
            this.value = (byte) value;
        }

        public static DataLogMode findByValue(byte code) {
            for (final DataLogMode rv : values()) {
                if (rv.value == code) {
                    return rv;
                }
            }
            // The fallback has no distinct code, because UNKNOWN itself is 0xFF.
            return UNKNOWN;
        }
    }

    public enum DataLogStatus {
        OFF(0x0),
        ON(0x1),
        PAUSED(0x2),
        UNKNOWN(0xFF);

        final byte value;

        DataLogStatus(int value) {
            this.value = (byte) value;
        }

        public static DataLogStatus findByValue(byte code) {
            for (final DataLogStatus rv : values()) {
                if (rv.value == code) {
                    return rv;
                }
            }
            return UNKNOWN;
        }
    }
}
