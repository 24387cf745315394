package com.dralelix.sdk.core;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;

/**
 * Read / subscribe / unsubscribe request for properties outside the CAN channels, SDK to device.
 * mid by action: DQ_READ -> READ_REQ 0x22 (FAST_READ_REQ 0x20 when continuous), DQ_SUBSCRIBE ->
 * SUBSCRIBE_REQ 0x23 (FAST_SUBSCRIBE_REQ 0x21 when continuous), DQ_UNSUBSCRIBE -> UNSUBSCRIBE_REQ
 * 0x26. Values come back as VALUE_UPDATED.
 * Payload: one record per property, in key order: [channel id][hdr][id low byte, long id only],
 * the id being the SparseArray key; hdr = id for an id below 0x40, else 0x80 | (id >> 8). This is
 * the head of a VALUE_UPDATED / WRITE_REQ record, without length and data.
 * Properties without a channel are left out. unit stays null for another action or when no record
 * was built, and the manager then does not send the request.
 */
class DataRequestMessage extends DQV2Message {

    DQUnit unit;
    private byte[] payload;

    DataRequestMessage(byte[] packet) {
        super(packet);
    }

    DataRequestMessage(SparseArray<DraleLixProperty> properties, int propertiesAction, DQV2DataTranslator translator, DQUnit unit, boolean isContinuous) {
        if (propertiesAction == DQV2ProtocolManager.DQ_READ) {
            mid = (short) (isContinuous ? DQV2Defines.FAST_READ_REQ : DQV2Defines.READ_REQ);
        } else if (propertiesAction == DQV2ProtocolManager.DQ_SUBSCRIBE) {
            mid = (short) (isContinuous ? DQV2Defines.FAST_SUBSCRIBE_REQ : DQV2Defines.SUBSCRIBE_REQ);
        } else if (propertiesAction == DQV2ProtocolManager.DQ_UNSUBSCRIBE) {
            mid = DQV2Defines.UNSUBSCRIBE_REQ;
        } else {
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < properties.size(); i++) {
            int id = properties.keyAt(i);
            DQV2PropertyChannel channelProperty = properties.valueAt(i).getChannelProperty();
            if (channelProperty == null || channelProperty.channel == null) {
                continue;
            }
            out.write(channelProperty.channel.channelId & 0xFF);
            if (id >= 0x40) {
                out.write(0x80 | ((id >> 8) & 0x3F));
            }
            out.write(id & 0xFF);
        }

        if (out.size() > 0) {
            payload = out.toByteArray();
            this.unit = unit;
        }
    }

    @Override
    byte[] getRawPayload() {
        return payload;
    }
}
