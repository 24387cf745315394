/*
 * Builds the request that announces a firmware transfer: a 13-byte frame carrying a fixed start
 * address and the firmware length. The constructor builds the frame once and stores it in two
 * places: in packet, and wrapped as DQData as the only entry of mDataToWrite, keyed by the given
 * property. At send time getRawPayload runs parseConfig over that map. In APPLICATION connect mode
 * the translated value is wrapped in createPayload's channel/id/length encoding; in any other mode
 * the stored frame is returned as is.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

/************************************************************************************************/
/********************************** Data Write Request Message *********************************/
/************************************************************************************************/
class DataWriteFWRequestMessage extends DQV2Message {

    /* Protocol */
    private static final String TAG = "DataWriteRequestMessage";
    private static final int FW_START_ADDR = 0xA000;

    /* Data */
    private boolean mRequireAck;
    private HashMap<DQProperty, DQData> mDataToWrite;

    private DQV2DataTranslator mDataTranslator;

    byte[] packet;
    DQUnit unit;
    byte[] firmware;
    /**
     * Constructor
     * @param dataToWrite the property to write the firmware request to
     * @param firmware the firmware image
     * @param dataTranslator the data translator
     */
    DataWriteFWRequestMessage(DQProperty dataToWrite, byte[] firmware, DQV2DataTranslator dataTranslator){

        // firmware must be set before preparePacket runs, because preparePacket reads its length.
        this.firmware=firmware;
        mid = DQV2Defines.REQUEST_WRITE_FW;
        /* Data */
        mDataTranslator = dataTranslator;
        preparePacket(dataToWrite);
    }

    /**
     * Prepare packet.
     * @param dataToWrite the property to write
     */
    private void preparePacket(DQProperty dataToWrite){
        // Layout: two preamble bytes, length 0x08 for the eight address and size bytes, the mid,
        // the start address at 4..7, the firmware size at 8..11 and the checksum at 12.
        byte[] packet=new byte[13];
        System.arraycopy(new byte[]{0x44, 0x51}, 0, packet, 0	, 2);
        System.arraycopy(new byte[]{0x08}, 0, packet, 2	, 1);
        System.arraycopy(new byte[]{(byte)mid}, 0, packet, 3	, 1);

        // Start address and firmware size, little endian
        int size = firmware.length;
        int storage = FW_START_ADDR;

        // ByteBuffer writes big-endian, so reversing gives little-endian: 0xA000 becomes 00 A0 00
        // 00, and a 70000-byte (0x11170) image gives 70 11 01 00.
        byte[] tmp = ByteBuffer.allocate(4).putInt(storage).array();
        ArrayUtils.reverse(tmp);
        byte[] storage_arr = tmp;

        tmp = ByteBuffer.allocate(4).putInt(size).array();
        ArrayUtils.reverse(tmp);

        System.arraycopy(storage_arr, 0, packet, 4	, 4);
        System.arraycopy(tmp, 0, packet, 8	, 4);

        appendCheckSumToPacket(packet);

        // A fresh single-entry map replaces the field, so only this frame is ever written under
        // dataToWrite.
        HashMap<DQProperty, DQData> mDataToWriteAux= new HashMap<DQProperty, DQData>();
        mDataToWriteAux.put(dataToWrite, new DQData(packet));
        mDataToWrite = mDataToWriteAux;
        this.packet=packet;
    }


    private class DataWriteProperties {
        SparseArray<ArrayList<byte[]>> dataForId;
        SparseIntArray channelForId;

        DataWriteProperties(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId) {
            this.dataForId = dataForId;
            this.channelForId = channelForId;
        }
    }

    /***** Payload splitting *****/
    private DataWriteProperties parseConfig (){

        SparseArray<ArrayList<byte[]>> dataForId = new SparseArray<ArrayList<byte[]>>();
        SparseIntArray channelForId = new SparseIntArray();

        for(DQProperty property:mDataToWrite.keySet()){

            // The translator returns the property id in first and the encoded value in second; a
            // null pair, value, id or channel makes the loop skip the entry.
            Pair<Integer, byte[]> data = mDataTranslator.getData(mDataToWrite.get(property),property);

            if(data==null){
                continue;
            }

            // Every key must be a DraleLixProperty, or this cast throws.
            DraleLixProperty propertyCast = (DraleLixProperty)property;
            DQV2Channel channel = propertyCast.getChannelProperty().channel;

            Integer propertyId = data.first;
            byte[] propertyData = data.second;

            if(propertyData==null)
                continue;

            if(propertyId==null)
                continue;
            if(channel==null)
                continue;

            // Values that share an id are appended to one list, and the id's channel is whichever
            // entry was put last.
            ArrayList<byte[]> propertyDataArray = dataForId.get(propertyId);
            if(propertyDataArray==null){
                propertyDataArray = new ArrayList<byte[]>();
            }
            propertyDataArray.add(propertyData);


            dataForId.put(propertyId,propertyDataArray);
            channelForId.put(propertyId, channel.channelId);
        }

        DataWriteProperties map;

        // Returns null when no entry survived, which getRawPayload turns into a null payload in
        // application mode.
        if(dataForId.size()>0&&channelForId.size()>0){
            map = new DataWriteProperties(dataForId,channelForId);
        } else {
            map = null;
        }

        return map;
    }

    /**
     * SparseArray yields ids in ascending order. Each value is written as a channel byte, then a
     * header, then the length, then the data. Header bit 0x80 marks an id of 0x40 or more, sent as
     * id>>8 in the header plus a low byte. Bit 0x40 marks a size of 256 or more, sent as two
     * big-endian bytes. Example: channel 2, id 0x15, 3 bytes gives 02 15 03 and the data; id
     * 0x1234 with 300 bytes gives D2 34 01 2C. Ids up to 0x3FFF and sizes up to 0xFFFF keep the
     * high parts out of the flag bits.
     */
    byte [] createPayload(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId){
        ByteArrayOutputStream out  = new ByteArrayOutputStream();

        for(int i = 0; i < dataForId.size(); i++) {
            Integer propertyId = dataForId.keyAt(i);

            ArrayList<byte[]> propertyDataArray = dataForId.get(propertyId);

            for(byte[] propertyData :  propertyDataArray){

                int channelId = channelForId.get(propertyId) & 0x00ff;
                int size = propertyData.length;
                out.write(channelId);

                boolean long_mid = propertyId >= 0x40;
                boolean long_len = size >= 0x100;

                int header = 0;

                if(long_mid) header |= 0x80;
                if(long_len) header |= 0x40;

                if(long_mid){
                    header |= (propertyId >> 8);
                    out.write(header & 0x00ff);
                    out.write(propertyId & 0x00ff);
                }else{
                    header |= propertyId;
                    out.write(header & 0x00ff);
                }

                if(long_len){
                    header = 0;
                    header |= (size >> 8);
                    byte[] byteHeader =  { (byte)(header & 0x00ff), (byte)(size & 0x00ff) };
                    try {
                        out.write(byteHeader);
                    } catch (IOException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }
                }else{
                    out.write( size & 0x00ff);
                }

                try {
                    out.write(propertyData);
                } catch (IOException e) {
                    DQLog.e(2, TAG, e.getMessage());
                    return null;
                }
            }

        }
        return out.toByteArray();
    }
    /**
     * Concatenates the values in ascending id order with no channel, header or length bytes.
     */
    byte [] createPayloadBootloader(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId){
        ByteArrayOutputStream out  = new ByteArrayOutputStream();
        for(int i = 0; i < dataForId.size(); i++) {
            Integer propertyId = dataForId.keyAt(i);
            ArrayList<byte[]> propertyDataArray = dataForId.get(propertyId);
            for(byte[] propertyData :  propertyDataArray) {

                try {
                    out.write(propertyData);
                } catch (IOException e) {
                    DQLog.e(2, TAG, e.getMessage());
                    return null;
                }
            }
        }
        return out.toByteArray();
    }

    @Override
    byte[] getRawPayload() {

        DataWriteProperties map = parseConfig();

        // parseConfig runs before the mode check, so its translation and cast happen in every
        // mode, even though only APPLICATION mode uses the result.
        if(SharedObjects.MAIN_INSTANCE.getConnectMode() == ConnectionContract.ConnectMode.APPLICATION){
            return map != null ? createPayload(map.dataForId,map.channelForId) : null;
        }
        return packet;
    }

    public byte[] getFirmware(){
        return firmware;
    }

    void appendCheckSumToPacket(byte[] packet) {
        Vector<Byte> t=new Vector<Byte>();

        for(byte b:packet){
            t.add(b);
        }

        byte[] checksum=new byte[1];
        // Same rule as the other frames: the two preamble bytes are skipped, and the still-zero
        // last slot adds nothing to the sum.
        checksum[0]=DataWriteFWRequestMessage.computeChecksumForPacket(t);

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
