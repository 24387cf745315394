/*
 * Builds the fixed six-byte bootloader-status message that carries the OK code, or wraps a
 * received packet through the parent constructor. The no-argument constructor sets mid before
 * calling createPacket, because createPacket copies mid into byte 3. The checksum is added last,
 * after every other byte is in place.
 */
package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

class BootloaderStateOkMessage extends DQV2Message {

    static final byte[] PREAMBLE = {68, 81}; //counted as 2 bytes, unsigned

    int OK = 0xF3;

    byte[] packet;

    BootloaderStateOkMessage(){
        super();
        mid = DQV2Defines.SET_BOOTLOADER_STATUS;
        createPacket();
    }

    BootloaderStateOkMessage(byte[] packet){
        super(packet);
    }

    private void createPacket(){

        // Layout: bytes 0-1 preamble, byte 2 payload length (1), byte 3 mid, byte 4 the OK code,
        // byte 5 checksum.
        byte[] fullPacket = new byte[6];

        //set preamble
        System.arraycopy(PREAMBLE, 0, fullPacket, 0, 2);

        byte[] payloadLength = {(byte)1};
        System.arraycopy(payloadLength, 0, fullPacket, 2, 1);

        byte[] midbyte = new byte[1];
        midbyte[0] = (byte) mid;
        System.arraycopy(midbyte, 0, fullPacket, 3, 1);

        //write payload last 1 byte
        byte[] payload = new byte[1];
        payload[0] = (byte)OK;
        // fullPacket.length - 2 is index 4, the one payload byte just before the checksum slot.
        System.arraycopy(payload, 0, fullPacket, fullPacket.length - 2, 1);

        appendCheckSumToPacket(fullPacket);
        packet = fullPacket;
    }

    @Override
    byte[] getRawPayload() {
        return packet;
    }

    void appendCheckSumToPacket(byte[] requestPacket) {

        Vector<Byte> list = new Vector<Byte>();
        for (byte b: requestPacket) {
            list.add(b);
        }

        // The last byte is still 0 when this runs, so the sum covers only the length, mid and
        // payload bytes.
        byte[] checksum = {computeChecksumForPacket(list)};
        System.arraycopy(checksum, 0, requestPacket, requestPacket.length-1, 1);
    }

    /**
     * It is calculated on packet[2]+packet[3]+packet[4]+...+packet[N]
     * It is the 1's complement of the least significant byte of the sum.
     */
    private static byte computeChecksumForPacket(Collection<? extends Byte> data) {
        Iterator<? extends Byte> it = data.iterator();
        int result = 0;
        // Example: if bytes 2-4 add up to a value whose low byte is 0x05, the inverted low byte
        // gives a checksum of 0xFA.
        for(int i = 0; i < 2; i++) //throw away the first 2 bytes.
            if(it.hasNext()) it.next();
        while(it.hasNext()) {
            result += (it.next() & 0xff);
        }
        result = (byte) ~result;
        return (byte)result;
    }
}
