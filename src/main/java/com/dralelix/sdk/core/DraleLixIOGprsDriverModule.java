/*
 * Drives DraleLix IO units reached through an MQTT broker, relying on the unit's hardware module
 * being an MqttHardwareModule. There is no handshake or per-unit state, so connections are
 * reported at once. Incoming messages are split into read identifier and payload, matched to a
 * property, decoded and delivered through the V1 driver's deliverValues. Writes and subscriptions
 * turn properties into identifier strings and pass them to the broker. Read, repeated write,
 * firmware write and fast subscription calls return false.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver of the DraleLix IO units reached over GPRS, through the MQTT broker (MqttHardwareModule).
 * A property is the topic "<object id>/<read identifier>", whose messages carry its value as text;
 * a write publishes the value text to "<object id>/<write identifier>/command". Number properties
 * take the text as a decimal number, the others its bytes. The broker offers no read, no repeated
 * or firmware write and no fast subscription.
 */
class DraleLixIOGprsDriverModule extends DriverModule {

    private static final String TAG = "DraleLixIOGprsDriverModule";

    @Override
    Integer getIdentifier() {
        return Defs.DMID_DQUIDIO_GPRS;
    }

    @Override
    void onConnection(DQUnit unit) {
        listener.onDQUnitConnected(this, unit);
    }

    @Override
    void onDisconnection(DQUnit unit) {
        listener.onDQUnitDisconnected(this, unit);
    }

    @Override
    void onDQUnitAvailable(DQUnit unit) {
        // Same cached configuration lookup as the Bluetooth V1 driver, under "DQObject-" plus the
        // serial.
        DraleLixV2DriverModule.reportProperties(this, unit, SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.serial));
    }

    /**
     * data is "<object id>/<read identifier>/" followed by the message.
     */
    @Override
    void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        // The limit of 3 keeps any '/' inside the message in parts[2], so "obj1/12/a/b" splits
        // into "obj1", "12" and "a/b".
        String[] parts = new String(data, StandardCharsets.UTF_8).split("/", 3);
        // The offset is the UTF-8 length of the first two parts plus their slashes, and the
        // message is cut from the raw array rather than decoded text, so binary payloads survive.
        // For "obj1/12/3.5", start is 8.
        int start = (parts[0] + "/" + parts[1] + "/").getBytes(StandardCharsets.UTF_8).length;
        byte[] message = Arrays.copyOfRange(data, start, data.length);
        DraleLixProperty property;
        try {
            // A non-numeric identifier, or one outside the short range, throws and is treated as
            // an unknown property.
            property = DraleLixProperty.getDraleLixPropertyForReadIdentifier(unit, Short.parseShort(parts[1]));
        } catch (NumberFormatException e) {
            property = null;
        }
        if (property == null) {
            DQLog.w(TAG, "Message for an unknown property: {}", parts[1]);
            return;
        }
        // Number properties parse the trimmed text, so " 3.5\n" becomes 3.5; every other type
        // keeps the message bytes as they are.
        DQData value = property.getReadDataType() == DQDataType.DQ_NUMBER
                ? new DQData(Double.parseDouble(new String(message, StandardCharsets.UTF_8).trim()))
                : new DQData(message);
        // Delivered as one property with one value; deliverValues drops it when the unit has no
        // object.
        DraleLixIODriverModule.deliverValues(this, SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId),
                Collections.singletonMap(property, Collections.singletonList(value)));
    }

    @Override
    boolean writeToProperty(DQProperty property, DQData data, boolean requireAck) {
        return writeToProperties(property.getDralelixUnit(), Collections.singletonMap(property, data), requireAck);
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, int priority, int delay) {
        return false;
    }

    @Override
    public boolean writeFirmware(DQProperty property, byte[] data) {
        return false;
    }

    @Override
    boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, boolean requireAck) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<DQProperty, DQData> entry : mapPropertyToData.entrySet()) {
            DraleLixPropertyConfiguration conf = ((DraleLixProperty) entry.getKey()).getWritePropConf();
            if (conf != null) {
                // Keyed by the write identifier as text, with properties lacking a write
                // configuration skipped. Two properties sharing an identifier leave only the later
                // value.
                values.put(String.valueOf(conf.identifier), entry.getValue().getStringValue());
            }
        }
        // Returns false when the unit's hardware module is not the broker, when nothing is
        // writable, or when the broker's write fails.
        return broker(unit) != null && !values.isEmpty() && broker(unit).writeData(unit, values);
    }

    @Override
    public boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, int priority, int delay) {
        return false;
    }

    @Override
    boolean readProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        // The broker offers no on-demand read; values arrive only through subscriptions.
        return false;
    }

    @Override
    boolean readProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return false;
    }

    @Override
    boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return subscribeToProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean subscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        String[] topics = topics(properties);
        // Returns false when the unit is not on the broker, when no property is readable, or when
        // the broker's subscription fails.
        return broker(unit) != null && topics.length > 0 && broker(unit).subscribeToProperties(topics);
    }

    @Override
    boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return unsubscribeFromProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean unsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        String[] topics = topics(properties);
        return broker(unit) != null && topics.length > 0 && broker(unit).unsubscribeToProperties(topics);
    }

    @Override
    boolean fastSubscribeToProperties(DQUnit unit, Collection<? extends DQProperty> properties, int npkts, boolean enableAck) {
        return false;
    }

    @Override
    boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return false;
    }

    @Override
    void onAuthorizationGranted() {
        DQLog.d(TAG, "Authorization granted");
    }

    @Override
    void onAuthorizationDenied() {
        DQLog.w(TAG, "Authorization denied");
    }

    private static MqttHardwareModule broker(DQUnit unit) {
        // A null result makes every broker-based call in this driver return false.
        return unit.hardwareModule instanceof MqttHardwareModule ? (MqttHardwareModule) unit.hardwareModule : null;
    }

    /**
     * The read identifiers of the readable properties, as topic names under the object id.
     */
    private static String[] topics(Collection<? extends DQProperty> properties) {
        List<String> topics = new ArrayList<>();
        for (DQProperty property : properties) {
            // Every property passed must be a DraleLixProperty, since it is cast without a check.
            // Properties without a read configuration give no topic.
            DraleLixPropertyConfiguration conf = ((DraleLixProperty) property).getReadPropConf();
            if (conf != null) {
                topics.add(String.valueOf(conf.identifier));
            }
        }
        return topics.toArray(new String[0]);
    }
}
