package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.UnsignedUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Carries signal values as (id, data) pairs, plus the channel for each id. The payload is parsed
 * only in APPLICATION mode.
 */
class ValueUpdatedMessage extends DQV2Message {

    List<Pair<Integer, byte[]>> dataSequence = new ArrayList<>();
    byte[] payload;
    SparseIntArray channelForId = new SparseIntArray();

    @Deprecated
    ValueUpdatedMessage() {
        this.mid = DQV2Defines.VALUE_UPDATED;
    }

    ValueUpdatedMessage(byte[] packet) {
        super(packet);
        // In bootloader mode the payload is extracted but not parsed, so dataSequence stays empty.
        if(SharedObjects.MAIN_INSTANCE.getConnectMode() == ConnectionContract.ConnectMode.APPLICATION){
            payload = DQV2ProtocolParser.getPayloadForPacket(packet);
            parsePayload(payload);
        } else {
            payload = DQV2ProtocolParser.getPayloadForBootloaderPacket(packet);
        }

    }

    private void parsePayload(byte[] payload) {
        // A record needs at least channel, id and length bytes, so a payload under 3 bytes yields
        // nothing.
        if (payload.length < 3) return;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        try{
            // Record layout: channel (1 B), id (1 or 2 B), length (1 or 2 B), then the data.
            while (bb.position() < payload.length) {
                // Get channel (1st byte)
                short channel = UnsignedUtils.getUnsignedByte(bb);
                // Save cursor to return in case of 2B signal id
                bb.mark();
                byte id1 = bb.get();
                // Bit 6 is if the signal is long (2B) size
                boolean longSize = ((id1 & 0x40) != 0);
                // Bit 7 indicates if this is a long id or not
                boolean longId = ((id1 & 0x80) != 0);
                // Just mask bits 0 to 5 in case of a short (1B) id
                int id = (id1 & 0x3F);
                // In case of long id, move cursor back and read 2B id
                if (longId) {
                    bb.reset();
                    // ByteBuffer reads big-endian. For example, 0x81 0x02 gives 0x8102 & 0x3FFF =
                    // 0x0102 = 258.
                    id = UnsignedUtils.getUnsignedShort(bb) & DQV2Defines.EXTENDED_ID_MASK;
                }
                // Is this a 2B size value? If so, read 2B size
                int length = (longSize) ? UnsignedUtils.getUnsignedShort(bb) : UnsignedUtils.getUnsignedByte(bb);
                if (length == 0) DQLog.e("DRALELIX", "EMPTY ValueUpdated received for signal Id: " + id + ", payload: " + Arrays.toString(payload));
                byte[] b = new byte[length];
                // On underflow, the records already parsed are kept and the remainder is dropped.
                bb.get(b, 0, length); //Note: can throw BufferUnderflowException
                dataSequence.add(Pair.create(id, b));
                // For a repeated id, every data entry stays in dataSequence, but channelForId
                // keeps only the last channel.
                channelForId.put(id, channel);
            }
        } catch(BufferUnderflowException bufExc){
            DQLog.e("DRALELIX", "Incomplete value update payload!!! : " + bufExc.getMessage());
        }
    }

    @Override
    public byte[] getRawPayload() {
        return payload;
    }

    /**
     * Also true in bootloader mode, or when parsing failed on the first record.
     */
    public boolean isEmpty(){
        return dataSequence.isEmpty();
    }
}
