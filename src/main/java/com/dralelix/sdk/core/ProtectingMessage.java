/*
 * Builds the fixed nine-byte PROTECT request frame: two preamble bytes, a byte of value 4, the
 * message id, four zero bytes and a trailing checksum.
 */
package com.dralelix.sdk.core;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

class ProtectingMessage extends DQV2Message {
    private static final byte[] PREAMBLE = new byte[] {(byte)'D', (byte)'Q'};
    private static final int PROTECT_MASK = 0;

    byte[] packet;

    ProtectingMessage(){
        super();
        this.mid = DQV2Defines.PROTECT;
        createPacket();
    }

    private void createPacket(){
        byte[] packet = new byte[9];
        System.arraycopy(PREAMBLE, 0, packet, 0, 2);
        System.arraycopy(new byte[]{4}, 0, packet, 2, 1);
        System.arraycopy(new byte[]{(byte)mid}, 0, packet, 3, 1);
        ArrayUtils.reverse(ByteBuffer.allocate(4).putInt(PROTECT_MASK).array());
        appendCheckSumToPacket(packet);

        this.packet = packet;
    }

    /**
     * Frames built from received data leave packet unset in this class.
     */
    ProtectingMessage(byte[] data){
        super(data);
    }

    @Override
    byte[] getRawPayload() {
        return packet;
    }

    /**
     * The last byte must still be zero when this runs, because it is included in the sum before
     * being overwritten with the checksum.
     */
    void appendCheckSumToPacket(byte[] packet) {
        Vector<Byte> packetVector = new Vector<Byte>();
        for(byte packetData: packet){
            packetVector.add(packetData);
        }
        byte checksum = ProtectingMessage.computeChecksumForPacket(packetVector);
        System.arraycopy(new byte[]{checksum}, 0, packet, packet.length-1, 1);
    }

    // Inverted byte sum of everything after the two preamble bytes
    private static byte computeChecksumForPacket(Collection<? extends Byte> packet) {
        Iterator<? extends Byte> iterator = packet.iterator();
        byte sum = (byte)0;

        for (int k = 0; k < 2; k++) {
            if (iterator.hasNext()) {
                iterator.next();
            }
        }

        while (iterator.hasNext()) {
            // Addition wraps modulo 256. If mid were 16, the sum over 4, 16 and the zero bytes
            // would be 20, and the stored checksum would be ~20, which is 0xEB.
            sum = (byte) (sum + (iterator.next() & 255));
        }

        return (byte) (~sum);
    }
}
