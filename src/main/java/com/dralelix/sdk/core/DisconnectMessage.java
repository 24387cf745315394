/*
 * Builds the fixed 9-byte disconnect frame once, in the constructor: preamble, length byte 0x04,
 * the DISCONNECT mid, four zero bytes and a closing checksum. getRawPayload returns that frame.
 * The raw-bytes constructor does not build one, so for it packet stays null.
 */
package com.dralelix.sdk.core;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

/************************************************************************************************/
/********************************** Disconnect Message **************************************************/
/************************************************************************************************/
class DisconnectMessage extends DQV2Message {

    /* Protocol */
    private static final byte[] PREAMBLE = {(byte)(0x44),(byte)(0x51)};
    private static final int PROTECT_MASK = 0; //For Disconnection message the payload is empty, so the protect mask is not available

    byte[] packet;

    /**
     * Constructor
     */
    DisconnectMessage(){
        mid = DQV2Defines.DISCONNECT;
        createPacket();
    }

    private void createPacket() {

        // Bytes 4..7 are never written and stay zero, matching the length byte of 4.
        byte[] packet=new byte[9];

        System.arraycopy(PREAMBLE, 0, packet, 0	, 2);

        System.arraycopy(new byte[]{0x04}, 0, packet, 2	, 1);

        System.arraycopy(new byte[]{(byte)mid}, 0, packet, 3	, 1);


        byte[] tmp = ByteBuffer.allocate(4).putInt(PROTECT_MASK).array();
        ArrayUtils.reverse(tmp);


        // After the preamble only the length byte and the mid are nonzero, so the checksum is the
        // low byte of ~(4 + mid).
        appendCheckSumToPacket(packet);
        this.packet = packet;
    }

    DisconnectMessage(byte[] raw){
        super(raw);
    }

    /**
     * Get payload of message
     * @return payload
     */
    @Override
    byte[] getRawPayload() {
        return packet;
    }

    void appendCheckSumToPacket(byte[] packet) {
        Vector<Byte> t=new Vector<Byte>();

        for(byte b:packet){
            t.add(b);
        }

        byte[] checksum=new byte[1];
        checksum[0]= DisconnectMessage.computeChecksumForPacket(t);

        System.arraycopy(checksum, 0, packet, packet.length-1, checksum.length);
    }

    private static byte computeChecksumForPacket(Collection<? extends Byte> packet) {
        int sum=0;
        Iterator<? extends Byte> iterator=packet.iterator();
        for(int i=0;i<2;i++){
            if(iterator.hasNext()){
                iterator.next();
            }
        }
        while(iterator.hasNext()){
            Byte b=iterator.next();
            sum+=(b&0xff);
        }
        return (byte)(~sum);
    }
}
