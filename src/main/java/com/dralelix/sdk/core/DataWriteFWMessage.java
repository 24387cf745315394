/*
 * Builds one firmware-write frame: a fixed 64-byte data field wrapped in a four-byte header and
 * one trailing checksum byte. The chunk constructor copies a slice of the firmware into the frame
 * through createPacket. createPacket calls preparePacket for the header and then
 * appendCheckSumToPacket, in that order, so the checksum covers the filled data. getRawPayload
 * returns the stored frame unchanged, and the no-argument constructor gives an empty payload with
 * the default protocol fields.
 */
package com.dralelix.sdk.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/************************************************************************************************/
/********************************** Data Write FW Message *********************************/
/************************************************************************************************/
class DataWriteFWMessage extends DQV2Message {

    /* Protocol */
    private static final String TAG = "SeedMessage";
    static final int SEED_DEF_PROTOCOL_VERSION = 1;
    static final int SEED_DEF_WIN_SIZE = 1;
    static final int SEED_DEF_ACK_DELAYED_TIME_MS = 0;
    static final int SEED_DEF_MSS = 255;
    private static final byte[] PREAMBLE={(byte)(0x44),(byte)(0x51)};

    /* Data */
    int protocolVersion;
    ArrayList<Integer> supportedMids;
    int winSize;
    int ackDelayedTimeMs;
    int maximumSegmentSize;
    private int MAX_FW_FRAGMENT_LENGTH=64;
    byte[] payload;

    /**
     * Constructor
     */
    DataWriteFWMessage(){

        /* Protocol */
        payload = new byte[0];
        mid = DQV2Defines.WRITE_FW;
        loadDefaultParameters();
    }

    /**
     * loadDefaultParameters is not called here, so protocolVersion, winSize and the other protocol
     * fields stay zero and supportedMids stays null.
     */
    DataWriteFWMessage(int chunkLength, byte[] chunk, int offset){

        /* Data */
        mid = DQV2Defines.WRITE_FW;

        payload = createPacket(chunk, chunkLength, offset);

    }

    /**
     * The data field is always MAX_FW_FRAGMENT_LENGTH bytes, so l must be at most 64 and offset+l
     * must lie inside command, or arraycopy throws; a shorter chunk leaves the tail zero. Example:
     * l=40 gives a 69-byte frame with length byte 0x40, data at 4..43, zeros at 44..67 and the
     * checksum at 68.
     */
    private byte[] createPacket(byte[] command, int l, int offset) {
        int packetLength=MAX_FW_FRAGMENT_LENGTH;
        byte[] packet=preparePacket(packetLength, DQV2Defines.WRITE_FW);

        System.arraycopy(command, offset, packet, 4,l );

        appendCheckSumToPacket(packet);
        return packet;
    }

    /** Load Default Parameters **/
    private void loadDefaultParameters(){
        protocolVersion = SEED_DEF_PROTOCOL_VERSION;
        supportedMids = new ArrayList<Integer>();
        winSize = SEED_DEF_WIN_SIZE;
        ackDelayedTimeMs = SEED_DEF_ACK_DELAYED_TIME_MS;
        maximumSegmentSize = SEED_DEF_MSS;
    }

    /************************************************************************************************/
    /********************************* Data Getters/Setters *****************************************/
    /************************************************************************************************/
    @Override
    byte[] getRawPayload(){
        return payload;
    }

    byte[] preparePacket(int commandLength, int mid) {
        // The frame is two preamble bytes, the length byte and the mid byte, then the data, then
        // one checksum byte; the length byte keeps only the low 8 bits of commandLength.
        int packetLength=4+commandLength+1;
        byte[] packet=new byte[packetLength];

        System.arraycopy(PREAMBLE, 0, packet, 0	, PREAMBLE.length);
        byte[] value=new byte[1];
        value[0]=(byte)(commandLength);
        System.arraycopy(value, 0, packet, 2, value.length);

        value=new byte[1];
        value[0]=(byte)mid;
        System.arraycopy(value, 0, packet, 3, value.length);

        return packet;
    }

    void appendCheckSumToPacket(byte[] packet) {
        Vector<Byte> t=new Vector<Byte>();

        for(byte b:packet){
            t.add(b);
        }

        byte[] checksum=new byte[1];
        checksum[0]=computeChecksumForPacket(t);

        System.arraycopy(checksum, 0, packet, packet.length-1, checksum.length);
    }

    /**
     * Skips the two preamble bytes, adds the rest as unsigned values and returns the inverted low
     * byte. The last slot is still zero when called from appendCheckSumToPacket, so it adds
     * nothing. Example: a sum of 0x105 gives 0xFA.
     */
    static byte computeChecksumForPacket(Collection<? extends Byte> packet) {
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
