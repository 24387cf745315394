/*
 * Holds the GINO protocol constants shared across the SDK. These are the BLE service and
 * characteristic UUIDs, byte codes for protocol functions, sampling and save mode codes, GPS fix
 * decoding, standard property identifiers and names, and supported company ids. Lookups search the
 * enum constants with CollectionUtils.findFirst and fall back to null, or to UNSUPPORTED for
 * companies. The standard property identifiers 0x00 to 0x13 sit below CAN_IDENTIFIER_OFFSET, where
 * GinoConfigurationManager starts numbering DBC properties, so the two ranges stay apart.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GinoContract {

    // GINO communication protocol definitions

    static final int CAN_IDENTIFIER_OFFSET = 0x30;
    /**
     * The configuration manager uses the bus number as the channel type, so bus 0 and bus 1 get
     * these two values.
     */
    public static final int CAN0_CHANNEL_TYPE = 0;
    public static final int CAN1_CHANNEL_TYPE = 1;
    /**
     * Marks the built-in standard properties rather than a CAN bus.
     */
    public static final int STANDARD_CHANNEL_TYPE = 255;

    /**
     * These fields are not final, so any assignment changes the value for every later reader.
     */
    public static String PROTO_SERVICE = "88FE7F19-B739-4029-909B-38A74465DD7B";
    public static String PROTO_IN_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935A";
    public static String PROTO_OUT_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935B";
    public static String PROTO_OUT_CHAR2 = "85279D3F-55E7-4963-8F34-09C40F0D935C";

    // Protocol Function values
    public static enum StandardProtocolFunction implements ProtocolFunction {
        GET_APPLICATION_VERSION(0x00),
        GET_BOOTLOADER_VERSION(0x01),
        GET_BOOTLOADER_STATE(0x0c),
        ENABLE_DISABLE_SIGNAL(0x10),
        RESET(0x20);

            final byte value;

        /**
         * The cast keeps the low 8 bits. Every code here is below 0x80, so none changes sign.
         */
        StandardProtocolFunction(int b) {
            this.value = (byte)b;
        }

        @Override
        public byte getValue() {
            return value;
        }
    }

    /**
     * Shares codes 0x00, 0x01 and 0x0c with the standard set and adds 0x04 and 0x14. Both enums
     * implement ProtocolFunction, so callers can take either.
     */
    public static enum BootloaderProtocolFunction implements ProtocolFunction {
        GET_APPLICATION_VERSION(0x00),
        GET_BOOTLOADER_VERSION(0x01),
        GET_BOOTLOADER_STATE(0x0c),
        GET_UNIT_DESCRIPTION(0x04),
        GET_FIRMWARE_VERSION(0x14);

        final byte value;

        BootloaderProtocolFunction(int b) {
            this.value = (byte)b;
        }

        @Override
        public byte getValue() {
            return value;
        }
    }
    
    public interface ProtocolFunction {
        public byte getValue();
    }
    
    // Sampling modes
    public static enum SampleMode {
       /**
        * Codes 5 and 6 are not defined, and DISABLE is 7.
        */
       LAST(0),
       AVERAGE(1),
       MAX(2),
       MIN(3),
       ON_CHANGE(4),
       DISABLE(7);

        SampleMode(int value) {
            this.value = value;
        }

        public final int value;
    }

    public static enum SaveMode {
       DISABLED(0x00),
       SINGLE(0x01),
       ALL(0x02);

        SaveMode(int value) {
            this.value = value;
        }

        public final int value;
    }

    // GPS Property Values
    public static enum GpsFixType {
        NA(1, "NA"),
        TYPE_2D(2,"2D"),
        TYPE_3D(3, "3D");

        GpsFixType(int code, String typeName) {
            this.code = code;
            this.typeName = typeName;
        }

        public static GpsFixType findByValue(final int val) {
            // Returns null for any code other than 1 to 3, including 0.
            return CollectionUtils.findFirst(GpsFixType.class, s -> s.code == val, null);
        }

        final int code;
        public final String typeName;
    }

    public static enum GpsFixQuality {
        INVALID(0),
        FIX(1),
        DIFFERENTIAL(2),
        SENSITIVE(3);

        final int code;

        GpsFixQuality(int code) {
            this.code = code;
        }

        public static GpsFixQuality findByValue(final int val) {
            // Returns null for any code outside 0 to 3.
            return CollectionUtils.findFirst(GpsFixQuality.class, s -> s.code == val, null);
        }
    }
    
    public interface PropertyDef {

        String getName();

        int getIdentifier();

        static List<String> getNames(final PropertyDef ... defs){
            // Wraps the varargs in a list and hands off to the list overload.
            return getNames(Arrays.asList(defs));
        }
        static List<String> getNames(final List<PropertyDef> defs){
            return CollectionUtils.transform(defs, def -> def.getName());
        }
    }

    public enum StandardProperties implements PropertyDef {
        SDKToGino                 (0x00, "SDKToGino"),
        GinoToSDK                 (0x01, "GinoToSDK"),
        GpsTimeDateProperty       (0x10, "GpsTimeDateProperty"),
        GpsPositionProperty       (0x11, "GpsPositionProperty"),
        GpsSpeedDirectionProperty (0x12, "GpsSpeedDirectionProperty"),
        GpsSatelliteInfoProperty  (0x13, "GpsSatelliteInfoProperty");


        /**
         * Arrays.asList gives a fixed-size list, so adding or removing throws.
         */
        public static final List<StandardProperties> gpsProperties = Arrays.asList(
                GpsTimeDateProperty,
                GpsPositionProperty,
                GpsSpeedDirectionProperty,
                GpsSatelliteInfoProperty);
        
        final int identifier;
        /**
         * getName returns this field, and the name lookups compare it rather than the Java
         * constant name.
         */
        final String name;

        StandardProperties(int identifier, String name) {
            this.identifier = identifier;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getIdentifier() {
            return identifier;
        }

        public static boolean isGpsProperty(final String name) {
            // The match is an exact, case-sensitive equals, so a null or differently cased name
            // gives false.
            return CollectionUtils.findFirst(gpsProperties, prop -> prop.getName().equals(name), null) != null;
        }

        public static StandardProperties findByName(final String name) {
            // Returns null when no property has that name.
            return CollectionUtils.findFirst(StandardProperties.class, prop -> prop.getName().equals(name), null);
        }
    }

    public enum SupportedCompany implements ConnectionContract.CompanyIdentifier {
        RELAB(1),
        SDF(2),
        VENIERI(3),
        UNSUPPORTED(-1);

        final int companyId;

        SupportedCompany(int companyId) {
            this.companyId = companyId;
        }

        @Override
        public int getId() {
            return companyId;
        }

        @Override
        public boolean isSupported() {
            // UNSUPPORTED is the only constant that reports false.
            return (this != UNSUPPORTED);
        }

        // Find SupportedCompany from Company Identifier
        public static SupportedCompany findById(int companyId) {
            // Never returns null; an unknown id such as 4 gives UNSUPPORTED.
            return CollectionUtils.findFirst(SupportedCompany.class, c->c.companyId == companyId, UNSUPPORTED);
        }

        public static SupportedCompany findById(ConnectionContract.CompanyIdentifier companyIdentifier) {
            return findById(companyIdentifier.getId());
        }

        /**
         * Keeps only entries whose integer key findById recognises. Each key becomes its
         * SupportedCompany and each string value goes through decodeDeveloperKey.
         */
        @Deprecated
        public static Map<SupportedCompany,byte[]> parse (Map<Integer, String> scanIncludedCompanies) {
            return CollectionUtils.transform(
                    CollectionUtils.filterMap(scanIncludedCompanies,e-> findById(e.intValue()) != UNSUPPORTED),
                    e -> SupportedCompany.findById(e.intValue()),
                    k -> DeveloperKeyUtils.decodeDeveloperKey(k)
            );
        }
    }

    // Provides the developer key for the given advertising data
    public interface DeveloperKeyStore {
        /**
         * Lets each advertisement be given its own developer key string.
         */
        String getDeveloperKey(AdvertisingData advertisingData);
    }

    /**
     * Holds the same three names as the constants declared below.
     */
    @Deprecated
    public static final String[] STANDARD_PROPERTIES = new String[] {
        "subscribeProperty", "writeProperty", "readWriteProperty"
    };

    @Deprecated
    public static final String PROPERTY_SUBSCRIBE = "subscribeProperty";
    
    @Deprecated
    public static final String PROPERTY_WRITE = "writeProperty";
    
    @Deprecated
    public static final String PROPERTY_READWRITE = "readWriteProperty";
}
