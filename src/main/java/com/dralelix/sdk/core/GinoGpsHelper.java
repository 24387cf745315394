/*
 * Builds 8-byte ENABLE_DISABLE_SIGNAL commands for GPS properties and writes each one to
 * SDKToGino. Subscribing passes the caller's rate and modes, while unsubscribing sends rate 0 with
 * DISABLE and DISABLED. The list forms handle each name and report true only if every write
 * succeeded.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.CollectionUtils;
import com.dralelix.sdk.utils.UnsignedUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

class GinoGpsHelper {
    static boolean preSubscribeGpsProperty(GinoManager manager, String propertyName, final int rateInMillis, int sampleMode,
                                          int saveMode) {
        return preSubscribeGpsProperties(manager, Arrays.asList(propertyName), rateInMillis, sampleMode, saveMode);
    }

    static boolean preSubscribeGpsProperties(GinoManager manager, List<String> propertyNames, final int rateInMillis, int sampleMode,
                                            int saveMode) {
        return setupGpsProperty(manager, propertyNames, rateInMillis, sampleMode, saveMode);
    }

    static boolean preUnsubscribeGpsProperty(GinoManager manager, String propertyName) {
        return preUnsubscribeGpsProperties(manager, Arrays.asList(propertyName));
    }
    static boolean preUnsubscribeGpsProperties(GinoManager manager, List<String> propertyNames) {
        return setupGpsProperty(manager, propertyNames,0, GinoContract.SampleMode.DISABLE, GinoContract.SaveMode.DISABLED);
    }

    private static boolean setupGpsProperty(GinoManager manager, List<String> propertyNames, final int rateInMillis, int sampleMode,
                                            int saveMode) {
        // Starts as true, so an empty list returns true without writing anything.
        boolean success=true;
        for (String prop : propertyNames){
            // every property is set up, even after a failure
            success = setupGpsProperty(manager, prop, rateInMillis, sampleMode, saveMode) && success;
        }
        return success;
    }

    private static boolean setupGpsProperty(GinoManager manager, List<String> propertyNames, final int rateInMillis, GinoContract.SampleMode sampleMode,
                                            GinoContract.SaveMode saveMode) {
        return setupGpsProperty(manager, propertyNames, rateInMillis, sampleMode.value, saveMode.value);
    }
    private static boolean setupGpsProperty(GinoManager manager, String propertyName, final int rateInMillis, int sampleMode,
                                            int saveMode) {
        GinoContract.PropertyDef foundProperty = CollectionUtils.findFirst(GinoContract.StandardProperties.gpsProperties, prop -> {
            return prop.getName().equals(propertyName);
        },null);
        // Names missing from gpsProperties return false, and nothing is written for them.
        if (foundProperty == null)
            return false;
        ByteBuffer dataToSend = ByteBuffer.allocate(8);
        // The rate becomes 10 ms units masked to 10 bits, so values from 1023 units up wrap. For
        // example, 1000 ms gives 100, which is 0x064.
        int rateValue = rateInMillis/10 & 0x3FF; //resolution of 10ms
        UnsignedUtils.putUnsignedByte(dataToSend, 0, GinoContract.StandardProtocolFunction.ENABLE_DISABLE_SIGNAL.getValue());
        // The property identifier takes bytes 1 and 2, high byte first.
        UnsignedUtils.putUnsignedShort(dataToSend.order(ByteOrder.BIG_ENDIAN), 1, foundProperty.getIdentifier()); //write[1] and [2] as BigEndian
        // Byte 3 holds rate bits 2 to 7 in its low six bits. For 100 (0x64), it is 0x64 >> 2 =
        // 0x19.
        UnsignedUtils.putUnsignedByte(dataToSend, 3, (rateValue & 0xFF) >> 2);
        // Byte 4 packs rate bits 8 and 9 into bits 6 and 7, the low three bits of sampleMode into
        // bits 3 to 5, and those of saveMode into bits 0 to 2.
        UnsignedUtils.putUnsignedByte(dataToSend, 4,( rateValue >> 8 ) << 6 | ( (sampleMode & 0x7) << 3 ) | (saveMode & 0x7) );
        // Bytes 5 to 7 are each set to 0xFF.
        UnsignedUtils.putUnsignedByte(dataToSend, 5, 0xFF);
        UnsignedUtils.putUnsignedByte(dataToSend, 6, 0xFF);
        UnsignedUtils.putUnsignedByte(dataToSend, 7, 0xFF);
        byte[] array = dataToSend.array();
        // The result is whatever writeProperty returns for this one command.
        return manager.writeProperty(GinoContract.StandardProperties.SDKToGino, array);
    }

}
