package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver of the DQV2 units (Gino). It hands the unit's link events and bytes to the unit's
 * DQV2ProtocolManager and turns the object's requests into the manager's request methods. Request
 * sets are keyed by the properties' read identifiers, which go on the wire as the property ids.
 */
class DraleLixV2DriverModule extends DriverModule {

    private static final String TAG = "DraleLixV2DriverModule";

    @Override
    Integer getIdentifier() {
        return Defs.DMID_DRALELIX_V2;
    }

    @Override
    void onConnection(DQUnit unit) {
        // APPLICATION mode authenticates with the developer key, BOOTLOADER mode with its own key.
        unit.protocolManager.onUnitConnected(unit, SharedObjects.MAIN_INSTANCE.getDeveloperKey());
    }

    @Override
    void onDisconnection(DQUnit unit) {
        unit.protocolManager.onUnitDisconnected(unit);
        // The old manager's parser and assembler are gone, so the next connection needs a new one.
        unit.protocolManager = new DQV2ProtocolManager(unit);
        listener.onDQUnitDisconnected(this, unit);
    }

    @Override
    void onDQUnitAvailable(DQUnit unit) {
        reportProperties(this, unit, SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.serial));
    }

    @Override
    void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        unit.protocolManager.onDataReceived(unit, data);
    }

    @Override
    boolean writeToProperty(DQProperty property, DQData data, boolean requireAck) {
        return writeToProperties(property.getDralelixUnit(), Collections.singletonMap(property, data), requireAck);
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, int priority, int delay) {
        return writeToProperties(property.getDralelixUnit(), Collections.singletonMap(property, data), priority, delay);
    }

    @Override
    public boolean writeFirmware(DQProperty property, byte[] data) {
        return property.getDralelixUnit().protocolManager.writeFirmware(property, data);
    }

    @Override
    boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, boolean requireAck) {
        return unit.protocolManager.writeDQDataToDQProperties(new HashMap<>(mapPropertyToData), unit, requireAck);
    }

    @Override
    public boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, int priority, int delay) {
        // The continuous CAN write takes the mode and the rate in these two places.
        return unit.protocolManager.writeDQDataToDQProperties(mapPropertyToData, priority, delay);
    }

    @Override
    boolean readProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return request(unit, properties, DQV2ProtocolManager.DQ_READ, 0, 0, 0);
    }

    @Override
    boolean readProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return readProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return subscribeToProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean subscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return request(unit, properties, DQV2ProtocolManager.DQ_SUBSCRIBE, 0, 0, 0);
    }

    /**
     * The three numbers are the CAN sampling rate, sample mode and save mode.
     */
    @Override
    boolean subscribeToProperties(DQUnit unit, List<DQProperty> properties, int rate, int sampleMode, int saveMode) {
        return request(unit, properties, DQV2ProtocolManager.DQ_SUBSCRIBE, rate, sampleMode, saveMode);
    }

    @Override
    boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return unsubscribeFromProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean unsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return request(unit, properties, DQV2ProtocolManager.DQ_UNSUBSCRIBE, 0, 0, 0);
    }

    @Override
    boolean fastSubscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, int npkts, boolean enableAck) {
        return unit.protocolManager.fastSubscribeToProperties(byReadIdentifier(properties), npkts, unit);
    }

    @Override
    boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return unit.protocolManager.fastUnsubscribeFromProperties(byReadIdentifier(properties), unit);
    }

    @Override
    void onAuthorizationGranted() {
        DQLog.d(TAG, "Authorization granted");
    }

    @Override
    void onAuthorizationDenied() {
        DQLog.w(TAG, "Authorization denied");
    }

    /**
     * Builds the unit's properties from a configuration JSON and reports them; false when there is
     * no JSON or it does not parse. Shared with the DraleLixIO drivers.
     */
    static boolean reportProperties(DriverModule driver, DQUnit unit, String json) {
        List<DQProperty> properties = json == null ? null : ConfigurationJSONV1ParsingUtilities.getPropertiesFromJSON(unit, json);
        if (properties == null) {
            DQLog.w(TAG, "No configuration for DQUnit {}", unit.serial);
            return false;
        }
        driver.listener.onDQPropertiesAvailable(driver, unit, properties);
        return true;
    }

    /**
     * CAN properties (channel type 0 or 1) and the other channels' properties go in separate
     * requests: a CAN subscription carries rate, sample mode and save mode and sets up the
     * decoding of its replies; the CAN set has no read request, so CAN properties are not read.
     */
    private static boolean request(DQUnit unit, Collection<? extends DQProperty> properties, int action, int rate, int sampleMode, int saveMode) {
        SparseArray<DraleLixProperty> all = byReadIdentifier(properties);
        SparseArray<DraleLixProperty> can = new SparseArray<>(), standard = new SparseArray<>();
        for (int i = 0; i < all.size(); i++) {
            int type = all.valueAt(i).getChannelProperty().channel.channelType;
            (type == 0 || type == 1 ? can : standard).put(all.keyAt(i), all.valueAt(i));
        }
        DQV2ProtocolManager manager = unit.protocolManager;
        boolean requestSent = false;
        if (can.size() > 0 && action != DQV2ProtocolManager.DQ_READ) {
            requestSent = action == DQV2ProtocolManager.DQ_SUBSCRIBE
                    ? manager.setPropertiesRequestAction(unit, can, action, rate, sampleMode, saveMode)
                    : manager.setPropertiesRequestAction(unit, can, action, false);
        }
        if (standard.size() > 0) {
            requestSent |= manager.setPropertiesRequestAction(unit, standard, action, false);
        }
        return requestSent;
    }

    /**
     * Properties without a read configuration have no id to request and are left out.
     */
    private static SparseArray<DraleLixProperty> byReadIdentifier(Collection<? extends DQProperty> properties) {
        SparseArray<DraleLixProperty> result = new SparseArray<>();
        for (DQProperty p : properties) {
            DraleLixProperty property = (DraleLixProperty) p;
            if (property.getReadPropConf() != null) {
                result.put((int) property.getReadPropConf().identifier, property);
            }
        }
        return result;
    }
}
