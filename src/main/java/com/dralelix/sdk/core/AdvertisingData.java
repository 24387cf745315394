package com.dralelix.sdk.core;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * What a Gino advertises, read from the service data of its advert.
 *
 * The service data sits under the service UUID of the mode the Gino runs in
 * (ConnectionContract.Advertisement.APPLICATION or BOOTLOADER), which gives advertisementType.
 * Layout of the service data (5 bytes; any bytes after them are ignored):
 *   byte 0     company id, unsigned (ConnectionContract.CompanyIdentifier.getId(), e.g. 2 = SDF)
 *   bytes 1-4  serial number, unsigned 32-bit, big-endian; serialNumber is its lowercase hex
 *              form without leading zeros (0x00001A2B gives "1a2b")
 */
public class AdvertisingData {

    static final int LENGTH = 5;

    public final ConnectionContract.Advertisement advertisementType;
    public final ConnectionContract.CompanyIdentifier companyId;
    public final String serialNumber;

    private AdvertisingData(ConnectionContract.Advertisement advertisementType, ConnectionContract.CompanyIdentifier companyId, String serialNumber) {
        this.advertisementType = advertisementType;
        this.companyId = companyId;
        this.serialNumber = serialNumber;
    }

    /**
     * Returns null when serviceData holds no Gino service data of at least LENGTH bytes. The company
     * id is resolved through store.
     */
    public static AdvertisingData parse(Map<ParcelUuid, byte[]> serviceData, ConnectionContract.CompanyIdentifierStore store) {
        if (serviceData == null) return null;
        for (ConnectionContract.Advertisement type : new ConnectionContract.Advertisement[]{
                ConnectionContract.Advertisement.APPLICATION, ConnectionContract.Advertisement.BOOTLOADER}) {
            byte[] data = serviceData.get(type.uuid);
            if (data == null || data.length < LENGTH) continue;
            ByteBuffer bb = ByteBuffer.wrap(data);
            int company = bb.get() & 0xFF;
            String serial = Integer.toHexString(bb.getInt());
            return new AdvertisingData(type, store.findById(company), serial);
        }
        return null;
    }

    /**
     * True when the advertised company is a supported one.
     */
    public boolean isValid() {
        return companyId.isSupported();
    }
}
