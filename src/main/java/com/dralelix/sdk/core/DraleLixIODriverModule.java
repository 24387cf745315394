/*
 * Drives DraleLix IO (V1) units over Bluetooth, with no handshake step of its own. A connection
 * creates the unit's packet parser and ACK queue, and a disconnection removes them. Incoming bytes
 * pass through the parser, and each packet is decrypted with the unit's crypter. VALUE packets
 * become property values delivered through deliverValues. ACK and NAK packets settle the oldest
 * queued request. Writes and read, subscribe or unsubscribe commands are encoded into packets and
 * sent through send, which queues only requests that want an ACK. Repeated writes, firmware writes
 * and fast subscriptions always return false.
 */
package com.dralelix.sdk.core;

import android.util.Pair;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Driver of the DraleLix IO (V1) units on Bluetooth. The hardware module has done the V1 handshake
 * when it reports the connection, so the unit is connected at once; requests and values then go
 * as DraleLixIOProtocolParser packets, sent through the listener. Values are decoded, and written
 * values encoded, per property as in DQV2 (DQV2DataTranslator).
 */
class DraleLixIODriverModule extends DriverModule {

    private static final String TAG = "DraleLixIODriverModule";

    /**
     * One parser per connected unit serial; it keeps partial packet bytes between calls, so it
     * lives exactly as long as the connection.
     */
    private final Map<String, DraleLixIOProtocolParser> parsers = new HashMap<>();
    /** Per unit serial, the requests that wait for their ACK, oldest first. */
    private final Map<String, LinkedList<DQRequest>> awaitingAck = new HashMap<>();

    @Override
    Integer getIdentifier() {
        return Defs.DMID_DQUIDIO_V1;
    }

    @Override
    synchronized void onConnection(DQUnit unit) {
        // Both maps are filled before the unit is reported connected, because send refuses a unit
        // with no queue and incoming data is ignored for a unit with no parser.
        parsers.put(unit.serial, new DraleLixIOProtocolParser());
        awaitingAck.put(unit.serial, new LinkedList<DQRequest>());
        listener.onDQUnitConnected(this, unit);
    }

    @Override
    synchronized void onDisconnection(DQUnit unit) {
        // After removal, later sends for this unit return false, and any requests still waiting
        // for an ACK are discarded with the queue.
        parsers.remove(unit.serial);
        awaitingAck.remove(unit.serial);
        listener.onDQUnitDisconnected(this, unit);
    }

    @Override
    void onDQUnitAvailable(DQUnit unit) {
        // The configuration JSON comes from the cache under "DQObject-" plus the serial; a missing
        // entry gives null, and no properties are reported.
        updateDraleLixUnitWithPropertiesFromJSON(unit, SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.serial));
    }

    /**
     * Reports the unit's properties as the configuration JSON describes them; false when json is
     * null or does not parse.
     */
    boolean updateDraleLixUnitWithPropertiesFromJSON(DQUnit unit, String json) {
        // Reuses the DQV2 driver's JSON parsing, so properties are built the same way for both
        // kinds of unit.
        return DraleLixV2DriverModule.reportProperties(this, unit, json);
    }

    @Override
    synchronized void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        DraleLixIOProtocolParser parser = parsers.get(unit.serial);
        // No parser means the unit is not connected, so its bytes are dropped.
        if (parser == null) {
            return;
        }
        DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);
        // appendData may yield zero, one or several packets; incomplete trailing bytes stay
        // buffered for the next call.
        for (byte[] packet : parser.appendData(data)) {
            byte[] body = DraleLixIOProtocolParser.getPlainBodyFromPacket(packet, unit.crypter);
            // Three bytes is the plain header [CMD][FLAGS][N]; anything shorter, or a body that
            // failed to decrypt, is skipped.
            if (body == null || body.length < 3) {
                continue;
            }
            if (body[0] == DraleLixIOProtocolParser.VALUE) {
                DQV2DataTranslator translator = new DQV2DataTranslator(unit);
                Map<DraleLixProperty, List<DQData>> values = new HashMap<>();
                // Walks N records from offset 3, each [ID hi][ID lo][L][L bytes]. For example, the
                // body 10 01 02 | 00 05 01 2A | 00 07 02 00 01 gives id 5 with data 2A, then at=7
                // and id 7 with data 00 01.
                for (int i = 0, at = 3; i < (body[2] & 0xFF); i++) {
                    int id = ((body[at] & 0xFF) << 8) | (body[at + 1] & 0xFF), length = body[at + 2] & 0xFF;
                    // The translator maps the read identifier and raw bytes to properties with
                    // decoded values. A null result skips the record, but at still advances past
                    // it.
                    Map<DraleLixProperty, List<DQData>> decoded = translator.getDQData(Arrays.copyOfRange(body, at + 3, at + 3 + length), id);
                    if (decoded != null) {
                        values.putAll(decoded);
                    }
                    at += 3 + length;
                }
                deliverValues(this, obj, values);
            } else if (body[0] == DraleLixIOProtocolParser.ACK || body[0] == DraleLixIOProtocolParser.NAK) {
                // Matching is by position only: the oldest queued request takes the answer, which
                // relies on the unit answering ACK-wanting requests in order.
                DQRequest request = awaitingAck.get(unit.serial).poll();
                if (request == null) {
                    DQLog.w(TAG, "ACK from unit {} with no request waiting for it", unit.serial);
                } else if (body[0] == DraleLixIOProtocolParser.ACK) {
                    listener.onACKReceived(obj, request);
                } else {
                    listener.onACKError(obj, request, new DQError("Request refused by the unit"));
                }
            }
        }
    }

    /**
     * Hands decoded values on both as a map per property and as a list of pairs.
     */
    static void deliverValues(DriverModule driver, DQObject obj, Map<DraleLixProperty, List<DQData>> values) {
        // Nothing is delivered without an object to attribute the values to, or when there are no
        // values.
        if (obj == null || values.isEmpty()) {
            return;
        }
        Map<DQProperty, List<DQData>> map = new HashMap<>();
        List<Pair<DQProperty, DQData>> list = new ArrayList<>();
        for (Map.Entry<DraleLixProperty, List<DQData>> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
            for (DQData data : entry.getValue()) {
                list.add(Pair.create((DQProperty) entry.getKey(), data));
            }
        }
        // The same values go out twice. One property with two values gives one map entry holding a
        // two-element list, then two separate pairs.
        driver.listener.onDQPropertyValueUpdate(obj, map);
        driver.listener.onDQPropertyValueUpdate(obj, list);
    }

    @Override
    boolean writeToProperty(DQProperty property, DQData data, boolean requireAck) {
        // A single write goes through the multi-property write, so both share encoding and ACK
        // queuing.
        return writeToProperties(property.getDralelixUnit(), Collections.singletonMap(property, data), requireAck);
    }

    /**
     * V1 units have no repeated writes.
     */
    @Override
    public boolean writeToProperty(DQProperty property, DQData data, int priority, int delay) {
        return false;
    }

    /**
     * V1 units have no bootloader.
     */
    @Override
    public boolean writeFirmware(DQProperty property, byte[] data) {
        return false;
    }

    @Override
    boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, boolean requireAck) {
        DQV2DataTranslator translator = new DQV2DataTranslator(unit);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        for (Map.Entry<DQProperty, DQData> entry : mapPropertyToData.entrySet()) {
            // getData gives the write identifier and the encoded bytes, or null when the value
            // cannot be encoded. Such entries are left out, and if all are left out nothing is
            // sent.
            Pair<Integer, byte[]> value = translator.getData(entry.getValue(), entry.getKey());
            if (value != null) {
                // ByteArrayOutputStream.write keeps the low 8 bits, so identifier 0x0123 is
                // written big-endian as 01 then 23.
                records.write(value.first >> 8);
                records.write(value.first);
                records.write(value.second.length);
                records.write(value.second, 0, value.second.length);
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        // count fills the header's N, while the queued request carries the whole input map,
        // including entries that were left out.
        byte[] packet = DraleLixIOProtocolParser.createPacket(DraleLixIOProtocolParser.WRITE, requireAck, count, records.toByteArray(), unit.crypter);
        return send(unit, packet, requireAck, new DQWriteRequest(mapPropertyToData));
    }

    @Override
    public boolean writeToProperties(DQUnit unit, Map<DQProperty, DQData> mapPropertyToData, int priority, int delay) {
        return false;
    }

    @Override
    boolean readProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return request(unit, properties, DraleLixIOProtocolParser.READ, DQRequestType.READ, requireAck);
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
        return request(unit, properties, DraleLixIOProtocolParser.SUBSCRIBE, DQRequestType.SUBSCRIBE, requireAck);
    }

    @Override
    boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean requireAck) {
        return unsubscribeFromProperties(unit, Collections.singletonList(property), requireAck);
    }

    @Override
    boolean unsubscribeFromProperties(DQUnit unit, Collection<? extends DQProperty> properties, boolean requireAck) {
        return request(unit, properties, DraleLixIOProtocolParser.UNSUBSCRIBE, DQRequestType.UNSUBSCRIBE, requireAck);
    }

    /**
     * V1 units have no fast (structured) subscriptions.
     */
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

    private boolean request(DQUnit unit, Collection<? extends DQProperty> properties, byte command, DQRequestType type, boolean requireAck) {
        List<DraleLixProperty> readable = new ArrayList<>();
        for (DQProperty property : properties) {
            // Only properties with a read configuration can be requested, because each record
            // carries the read identifier. The command request lists only the properties kept.
            if (((DraleLixProperty) property).getReadPropConf() != null) {
                readable.add((DraleLixProperty) property);
            }
        }
        if (readable.isEmpty()) {
            return false;
        }
        short[] ids = new short[readable.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (short) readable.get(i).getReadPropConf().identifier;
        }
        // The parser returns a Vector of boxed bytes, which is turned back into a byte array for
        // sending.
        byte[] packet = ByteUtils.getPrimitiveArray(DraleLixIOProtocolParser.getCommandMessageForMultipleIDs(ids, command, unit.crypter, requireAck));
        return send(unit, packet, requireAck, new DQCommandRequest(type, readable));
    }

    /**
     * Synchronized like onDataReceivedFromUnit, so an ACK arriving during the send waits until its
     * request is queued.
     */
    private synchronized boolean send(DQUnit unit, byte[] packet, boolean requireAck, DQRequest request) {
        // The short-circuit means a unit without a queue, which is not connected, never reaches
        // sendData; a failed sendData also queues nothing.
        if (!awaitingAck.containsKey(unit.serial) || !listener.sendData(unit, packet)) {
            return false;
        }
        // Only requests that asked for an ACK are queued, since the unit answers only those.
        // Queuing others would shift every later ACK onto the wrong request.
        if (requireAck) {
            awaitingAck.get(unit.serial).add(request);
        }
        return true;
    }
}
