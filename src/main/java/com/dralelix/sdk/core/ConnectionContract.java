/*
 * Constants and small types used when connecting to a device: the service UUIDs advertised in
 * bootloader and application modes, the numeric connect mode codes, and a company-id lookup whose
 * fallback reports unsupported with id -1.
 */
package com.dralelix.sdk.core;

import android.os.ParcelUuid;

public class ConnectionContract {

    public enum Advertisement {
        BOOTLOADER("3714DC54-26B2-1389-FECC-C0E5EC15B7FE"),
        APPLICATION("EB463415-AF3D-B94D-A1DF-F2CA80E6B051"),
        BOTH("00000000-0000-0000-0000-000000000000");

        public final ParcelUuid uuid;

        Advertisement(String uuid) {
            this.uuid = ParcelUuid.fromString(uuid);
        }
    }

    public interface CompanyIdentifierStore {
        CompanyIdentifier findById(int id);
    }

    public interface CompanyIdentifier {
        boolean isSupported();
        int getId();
    }

    public static final CompanyIdentifier UNSUPPORTED_COMPANY = new CompanyIdentifier() {

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public int getId() {
            return -1;
        }
    };

    public enum ConnectMode {
        BOOTLOADER(0),
        APPLICATION(1);

        /**
         * Numeric mode value: 0 for bootloader, 1 for application.
         */
        public final int code;

        ConnectMode(int code) {
            this.code = code;
        }
    }
}
