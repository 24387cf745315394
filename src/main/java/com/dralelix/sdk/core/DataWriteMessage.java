/*
 * Builds a property write request from a map of properties to values. The four-argument
 * constructor keeps the caller's map, translator, unit and ack flag, and nothing is encoded until
 * getRawPayload is called. getRawPayload calls parseConfig, which translates each value into an id
 * and bytes and groups them by id with their channel. In APPLICATION connect mode the groups go
 * through createPayload's channel/header/length encoding; otherwise createPayloadBootloader joins
 * the raw values with no framing. Either path yields null when no entry survives translation.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/************************************************************************************************/
/********************************** Data Write Message *********************************/
/************************************************************************************************/
class DataWriteMessage extends DQV2Message {

    /* Protocol */
    private static final String TAG = "DataWriteFWMessage";

    /* Data */
    private boolean mRequireAck;
    private HashMap<DQProperty, DQData> mDataToWrite;

    private DQV2DataTranslator mDataTranslator;

    DQUnit unit;
    /**
     * Constructor
     */
    DataWriteMessage(){

        // Only the four-argument constructor sets mDataToWrite and mDataTranslator, which
        // getRawPayload reads; this constructor and the raw one leave them null.
        mid = DQV2Defines.WRITE_REQ;
    }

    DataWriteMessage(byte[] raw){
        super(raw);
    }

    /**
     * Constructor
     * @param dataToWrite the data to write
     * @param dataTranslator the data translator
     * @param unit the unit to write into
     * @param requireAck is ACK required?
     */
    DataWriteMessage(final HashMap<DQProperty, DQData> dataToWrite, DQV2DataTranslator dataTranslator, DQUnit unit, boolean requireAck){

        /* Data */
        mid = DQV2Defines.WRITE_REQ;
        // The map is held by reference, not copied, so changes the caller makes before
        // getRawPayload are the ones encoded.
        mDataToWrite = dataToWrite;
        this.unit = unit;
        mRequireAck = requireAck;
        mDataTranslator = dataTranslator;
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

        // Entries with no translated data, id or channel are dropped. Keys must be DraleLixProperty
        // instances for the cast below.
        for(DQProperty property:mDataToWrite.keySet()){

            Pair<Integer, byte[]> data = mDataTranslator.getData(mDataToWrite.get(property),property);

            if(data==null){
                continue;
            }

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

            // Entries whose translated ids match share one list in HashMap iteration order, and
            // the channel kept for that id is the last one seen.
            ArrayList<byte[]> propertyDataArray = dataForId.get(propertyId);
            if(propertyDataArray==null){
                propertyDataArray = new ArrayList<byte[]>();
            }
            propertyDataArray.add(propertyData);


            dataForId.put(propertyId,propertyDataArray);
            channelForId.put(propertyId, channel.channelId);
        }

        DataWriteProperties map;

        if(dataForId.size()>0&&channelForId.size()>0){
            map = new DataWriteProperties(dataForId,channelForId);
        } else {
            map = null;
        }

        return map;
    }

    /**
     * Each value is written as a channel byte, then a header byte, then the length, then the data.
     * The header has 0x80 set for ids of 0x40 or more, followed by the id's low byte. It has 0x40
     * set for sizes of 256 or more, followed by two big-endian length bytes instead of one.
     * Example: channel 1, id 0x50, 2 bytes gives 01 80 50 02 and then the data.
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
     * Ids come out in ascending order; values are concatenated with no channel, id or length
     * bytes.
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

        // The connect mode is read on each call, so the same message encodes differently if the
        // mode changes between calls.
        if(SharedObjects.MAIN_INSTANCE.getConnectMode() == ConnectionContract.ConnectMode.APPLICATION){
            return map != null ? createPayload(map.dataForId,map.channelForId) : null;
        }
        return map != null ? createPayloadBootloader(map.dataForId,map.channelForId) : null;
    }
}
