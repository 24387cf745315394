/*
 * Wraps a DQObject and exposes its name, serial, connection state and properties, plus static
 * helpers that give readable names for characteristic UUIDs and detect updates to standard
 * properties.
 */
package com.dralelix.sdk.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Gino {
    public static final String CAN1_DBC_FILENAME_KEY = "can1_dbc_filename";
    public static final String CAN0_DBC_FILENAME_KEY = "can0_dbc_filename";
    private DQObject dqObject;

    /**
     *  Returns a readable name for a known characteristic UUID, or the UUID itself
     */
    public static String nameForCharacteristicUuid(String uuid) {

        // Matching ignores case, so upper- and lower-case forms of a UUID give the same name.
        if (GinoContract.PROTO_IN_CHAR.equalsIgnoreCase(uuid)) {
            return "PROTO_IN_CHAR";
        } else if (GinoContract.PROTO_OUT_CHAR.equalsIgnoreCase(uuid)) {
            return "PROTO_OUT_CHAR";
        } else if (GinoContract.PROTO_OUT_CHAR2.equalsIgnoreCase(uuid)) {
            return "PROTO_OUT_CHAR2";
        }

        return uuid;
    }

    Gino(DQObject dqObject) {
        this.dqObject = dqObject;
    }

    public String getName() {
        return dqObject.getName();
    }

    public String getSerial() {
        // The serial is the wrapped object's object id.
        return dqObject.getObjectId();
    }


    public HashMap<String, DQProperty> getPropertiesByName() {
        return dqObject.getPropertiesByName();
    }

    public HashMap<String, DQProperty> getPropertiesForChannel(int channelType) {
        // LinkedHashMap keeps the iteration order of getPropertiesByName(). Every DraleLixProperty
        // must have a channel property; a null one throws here.
        HashMap<String,DQProperty> propertiesForChannel = new LinkedHashMap<>();
        for (Map.Entry<String,DQProperty> propertyEntry: getPropertiesByName().entrySet()){
            // Values that are not DraleLixProperty instances are skipped without any channel
            // check.
            if (propertyEntry.getValue() instanceof DraleLixProperty
                    && ((DraleLixProperty) propertyEntry.getValue()).getChannelProperty().channel.channelType == channelType)
                propertiesForChannel.put(propertyEntry.getKey(), propertyEntry.getValue());
        }
        return propertiesForChannel;
    }

    DQObject getDqObject() {
        return dqObject;
    }

    public boolean isConnected() {
        return dqObject.isConnected();
    }

    public boolean isReady() {
        return dqObject.isReady();
    }

    /**
     * Returns true as soon as any standard property key appears in the update map; an empty map
     * gives false.
     */
    public static boolean hasStandardPropertiesUpdate(Map<String, List<DQData>> updatedObjectsKeys) {
        for (String key : GinoContract.STANDARD_PROPERTIES) {
            if (updatedObjectsKeys.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Appends the wrapped object to Object's default string of class name and hash code.
        return super.toString() +
                "{" + "dqObject=" + dqObject +
                '}';
    }
}
