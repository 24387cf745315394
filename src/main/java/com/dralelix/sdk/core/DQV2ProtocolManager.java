/*
 * Runs the DQV2 protocol session for one unit and connects the transport, the parser, the packet
 * assembler and a swappable state object. Received bytes go to the parser, which reports whole
 * packets back here. Those packets pass through the assembler's thread and return as decoded
 * messages, which are dispatched by message ID to the current state. Actions build request or
 * write messages, configure the data translator when replies must be decoded, and hand them to the
 * state. The state sends through sendMessage, then the assembler, and finally the hardware module.
 * onUnitConnected must run before authentication, and onUnitDisconnected destroys the parser and
 * assembler, which are not recreated.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.utils.CollectionUtils;
import com.dralelix.sdk.utils.DQLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DQV2ProtocolManager implements DQV2ProtocolParserListener, DQV2PacketAssemblerListener {

    private static final int DQV2_PROTOCOL_VER = 1;
    private static final String TAG = "DQV2ProtocolManager";

    static final int DQ_READ = 0;
    static final int DQ_SUBSCRIBE = 1<<0;
    static final int DQ_UNSUBSCRIBE = 1<<1;
    static final int DQ_FAST_SUBSCRIBE = 10;
    static final int DQ_FAST_UNSUBSCRIBE = 11;

    private DQV2ProtocolParser mParser;
    private DQV2PacketAssembler mPacketAssembler;
    private DQV2ProtocolManagerState mState;
    private Authenticator authenticator;
    /**
     * Stays at -1 until a fast-structured request is built; the parser reads it through
     * getFastStructuredDataLength.
     */
    private int mFastStructuredDataLength;

    private int mMaximumSegmentSize;
    DQUnit unit;
    HashMap<Integer, DQV2Channel> availableChannels;

    private DQV2DataTranslator mDataTranslator;

    ConnectionContract.ConnectMode ginoConnectMode;

    DQV2ProtocolManager(DQUnit unit)
    {
        this.unit = unit;
        // The assembler starts with this value; setMaximumSegmentSize passes a later one on to it.
        mMaximumSegmentSize = 255;
        mParser = new DQV2ProtocolParser(this);
        mPacketAssembler = new DQV2PacketAssembler(this, mMaximumSegmentSize);
        mDataTranslator = new DQV2DataTranslator(unit);
        mFastStructuredDataLength = -1;
        // Each session starts in IdleState and waits for onUnitConnected to move it on.
        setState(new IdleState(this));
    }

    void setState (DQV2ProtocolManagerState newState) {
        // Only the write is synchronised; every other method reads mState without holding this
        // lock.
        synchronized (this) {
            mState = newState;
        }
    }

    /**
     * Builds a new list on each call, holding exactly the CAN and generic channel IDs.
     */
    ArrayList<Integer> getSupportedChannels() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.add(DQV2Defines.CH_CAN);
        result.add(DQV2Defines.CH_GENERIC);
        return result;
    }


    void setMaximumSegmentSize(int mMaximumSegmentSize) {
        this.mMaximumSegmentSize = mMaximumSegmentSize;
        mPacketAssembler.setMaximumSegmentSize(mMaximumSegmentSize);
    }

    // interface with Unit and Protocol parser

    void onUnitConnected(DQUnit unit, String password)
    {
        // A new authenticator is made for each connection; computeChallengeResponse depends on it,
        // so this must run before the seed arrives.
        authenticator = new AuthenticatorV2Impl(password);

        ConnectionContract.ConnectMode currentConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();

        // The connect mode is read from the shared main instance at connection time and passed to
        // the state, not cached here.
        mState.onConnectionEstablished(currentConnectMode);
    }

    void onUnitDisconnected(DQUnit unit)
    {
        // The state is told first, while the assembler thread is still running; once the assembler
        // is destroyed, nothing more can be posted to it.
        mState.onDisconnectionOccurred();

        mParser.destroy();
        mPacketAssembler.destroy();
    }

    void onDataReceived(DQUnit unit, byte[] data)
    {
        // The parser frames these bytes into packets and calls back onPacketReceived or
        // onPacketReceivedBootloader for each one.
        mParser.appendData(data);
    }

    // Actions

    boolean setPropertiesRequestAction(DQUnit unit, SparseArray<DraleLixProperty> properties, int propertiesAction, int rate, int sampleMode, int saveMode) {

        // The translator is given the new structured layout before the request is sent, so replies
        // are decoded with the layout that matches this request.
        CanDataRequestMessage canDataRequestMessage = new CanDataRequestMessage(properties, propertiesAction, mDataTranslator, unit, rate, sampleMode, saveMode);
        mDataTranslator.setFastStructuredMessageConfiguration(canDataRequestMessage.getStructuredConfiguration());
        return mState.sendDataMessage(canDataRequestMessage);
    }


    /**
     * Splits the properties by channel type: types 0 and 1 count as CAN and all others as
     * standard. The split only chooses the message type, and a CAN message wins as soon as any
     * property is CAN. Whichever message is built receives the full properties map. For example,
     * with three properties of which one has type 1, a CanDataRequestMessage is sent with rate,
     * sample mode and save mode all 0. An empty map returns false without sending anything.
     */
    boolean setPropertiesRequestAction(DQUnit unit, SparseArray<DraleLixProperty> properties, int propertiesAction, boolean isContinuous) {

        SparseArray<DraleLixProperty> standardProperties = new SparseArray<>();
        SparseArray<DraleLixProperty> canProperties =new SparseArray<>();

        for (int i = 0; i < properties.size(); i++){
            DraleLixProperty property =  properties.valueAt(i);
            int propertyId = properties.keyAt(i);

            switch (property.getChannelProperty().channel.channelType) {
                case 0:
                case 1: {
                    canProperties.put(propertyId,property);
                    break;
                }
                default: {
                    standardProperties.put(propertyId,property);
                }
            }
        }
        if(canProperties.size() > 0)
        {
            CanDataRequestMessage canDataRequestMessage = new CanDataRequestMessage(properties, propertiesAction, mDataTranslator, unit,0,0,0);
            return mState.sendDataMessage(canDataRequestMessage);
        }
        else if (standardProperties.size() > 0)
        {
            DataRequestMessage dataRequestMessage = new DataRequestMessage(properties, propertiesAction, mDataTranslator, unit, isContinuous);

            // Returns false without sending when the request message ends up with no unit.
            if(dataRequestMessage.unit == null) return false;

            return mState.sendDataMessage(dataRequestMessage);
        }
        return false;
    }

    boolean fastSubscribeToProperties(SparseArray<DraleLixProperty> properties, int dataPeriod, DQUnit unit) {

        FastStructuredReqMessage fastStructuredDataMessage = new FastStructuredReqMessage(properties,dataPeriod,true, unit);
        // The parser uses this length to frame incoming fast-structured packets. It is stored
        // before the check below, so a failed request still leaves a negative value behind.
        mFastStructuredDataLength = fastStructuredDataMessage.getReplyPacketLength();

        // A negative reply length means the request could not be laid out; the translator is then
        // left as it was and nothing is sent.
        if (mFastStructuredDataLength < 0) {
            return false;
        }

        mDataTranslator.setFastStructuredMessageConfiguration(fastStructuredDataMessage.getStructuredConfiguration());

        return mState.sendDataMessage(fastStructuredDataMessage);
    }

    boolean fastUnsubscribeFromProperties(SparseArray<DraleLixProperty> properties, DQUnit unit) {
        // An unsubscribe uses a period of 0 and a false flag, but still recomputes the reply
        // length and the translator layout.
        FastStructuredReqMessage fastStructuredDataMessage = new FastStructuredReqMessage(properties,0,false, unit);
        mFastStructuredDataLength = fastStructuredDataMessage.getReplyPacketLength();

        if (mFastStructuredDataLength < 0) {
            return false;
        }

        mDataTranslator.setFastStructuredMessageConfiguration(fastStructuredDataMessage.getStructuredConfiguration());

        return mState.sendDataMessage(fastStructuredDataMessage);
    }

    public boolean writeFirmware(DQProperty property, byte[] data){
        return mState.sendDataMessage(new DataWriteFWRequestMessage(property,data, mDataTranslator));
    }

    boolean writeDQDataToDQProperties(HashMap<DQProperty, DQData> propertyData, DQUnit unit, boolean requireAck) {

        return mState.sendDataMessage(new DataWriteMessage(propertyData, mDataTranslator, unit, requireAck));
    }

    boolean writeDQDataToDQProperties(Map<DQProperty, DQData> propertyData, int mode, int rate) {

        // Unlike the overload above, this one writes to the manager's own unit field, because it
        // takes no unit parameter.
        return mState.sendDataMessage(new CanDataWriteMessage(propertyData, mDataTranslator, unit, mode, rate));
    }

    // from the sub states into the protocol manager through the communication unit
    void sendMessage(DQV2Message message)
    {
        DQLog.w(2, TAG, "sendMessage()" + message);
        // Normal-session messages always pass false as the assembler flag.
        mPacketAssembler.enqueueOutgoingMessage(message, false);
    }

    void sendMessageBootloader(DQV2Message message){
        mPacketAssembler.enqueueOutgoingBootloaderMessage(message);
    }

    // interface with Protocol Parser and DQV2PacketAssembler
    @Override
    public boolean onPacketReceived(byte[] packet, int sequenceNumber, byte sessionId) {

        return mPacketAssembler.enqueueIncomingPacket(packet, sequenceNumber, sessionId);
    }

    @Override
    public boolean onPacketReceivedBootloader(byte[] packet, int sequenceNumber, byte sessionId){

        return mPacketAssembler.enqueueIncomingPacketBootloader(packet, sequenceNumber, sessionId);
    }

    @Override
    public boolean onCorruptedPacketReceived(int sequenceNumber, byte sessionId) {

        return false;
    }

    @Override
    public boolean onAckRequestedForPacket(int sequenceNumber, byte sessionId) {



        return false;
    }

    @Override
    public int getFastStructuredDataLength() {
        return mFastStructuredDataLength;
    }

    /**
     * Runs on the assembler thread. Each cast relies on the factory in DQV2Message mapping that ID
     * to that class, for example ACK to AckMessage. IDs the factory builds but that are not listed
     * here, such as AUTH_REQ or READ_REQ, fall into the default case and return false.
     */
    @Override
    public boolean onIncomingMessageAvailable(DQV2Message message) {

        if (message == null) {

            return false;
        }
        switch (message.mid) {
            case DQV2Defines.ACK: {

                return mState.onAckReceived((AckMessage)message);
            }

            case DQV2Defines.NAK: {

                return mState.onNakReceived((NakMessage) message);
            }

            case DQV2Defines.SUPPORTED_CH_REP: {

                return mState.onSupportedChRepReceived((SupportedChRepMessage) message);
            }

            case DQV2Defines.CH_CONFIG_REP: {

                // Reply and NAK arrive as the same ChConfigMessage class and differ only in mid.
                return mState.onChConfigRepReceived((ChConfigMessage) message);
            }

            case DQV2Defines.CH_CONFIG_NAK: {

                return mState.onChConfigNakReceived((ChConfigMessage) message);
            }

            case DQV2Defines.AUTH_OK: {

                return mState.onAuthOkReceived((AuthOkMessage) message);
            }

            case DQV2Defines.AUTH_CAPA_REP: {

                DQLog.w(2, TAG, "onAuthCapaRepReceived()" + message);

                return mState.onAuthCapaRepReceived((AuthCapaRepMessage) message);
            }

            case DQV2Defines.AUTH_EXTRA: {

                DQLog.w(2, TAG, "onAuthExtraReceived()" + message);

                return mState.onAuthExtraReceived((AuthExtraMessage) message);
            }

            case DQV2Defines.AUTH_REP: {
                return mState.onAuthRepReceived((AuthRepMessage) message);
            }

            case DQV2Defines.CIAO: {

                DQLog.w(2, TAG, "onCiaoReceived()" + message);

                return mState.onCiaoReceived((CiaoMessage) message);
            }

            case DQV2Defines.VALUE_UPDATED: {

                return mState.onValueUpdated((ValueUpdatedMessage) message);
            }

            case DQV2Defines.CLOSE: {

                return mState.onCloseReceived((CloseMessage) message);
            }

            // Fast-structured packets are wrapped before any ID lookup, so this case depends on
            // that message carrying the FAST_STRUCTURED_UPDATE ID in mid.
            case DQV2Defines.FAST_STRUCTURED_UPDATE: {
                return mState.onFastStructuredUpdate((FastStructuredDataMessage) message);
            }

            case DQV2Defines.TIME_BUFFERED_VALUE_UPDATED: {

                return mState.onTimeBufferedValueUpdated((TimeBufferedDataRequestMessage) message);

            }

            default: {

                DQLog.w(2, TAG, "Unhandled message ID: {}", message.mid);

                return false;
            }
        }
    }

    /**
     * Bootloader replies are routed separately: ACK and NAK go to bootloader authentication
     * handlers, and all four query replies go to onValueUpdated.
     */
    @Override
    public boolean onIncomingBootloaderMessageAvailable(DQV2Message message) {

        if (message == null)
        {
            return false;
        }
        switch (message.mid) {

            case DQV2Defines.ACK:{
                return mState.onAckAuthBootloaderReceived((AckMessage) message);
            }

            case DQV2Defines.NAK:{
                return mState.onNakAuthBootloaderReceived((NakMessage) message);
            }

            case DQV2Defines.SEED:{
                DQLog.w(2, TAG, "onSeedReceived()" + message);

                return mState.onSeedReceived((SeedMessage) message);
            }

            case DQV2Defines.BOOTLOADER_VERSION: {

                return mState.onValueUpdated((ValueUpdatedMessage) message);
            }

            case DQV2Defines.UNIT_DESCRIPTION: {


                return mState.onValueUpdated((ValueUpdatedMessage) message);
            }

            case DQV2Defines.GET_BOOTLOADER_STATUS: {


                return mState.onValueUpdated((ValueUpdatedMessage) message);
            }

            case DQV2Defines.FIRMWARE_VERSION: {


                return mState.onValueUpdated((ValueUpdatedMessage) message);
            }

            default: {

                DQLog.w(2, TAG, "Unhandled message ID: {}", message.mid);

                return false;
            }
        }
    }

    @Override
    public boolean onOutgoingPacketAvailable(byte[] data) {

        // Called on the assembler thread with a fully encoded packet; the hardware module's result
        // becomes the callback's result.
        return unit.hardwareModule.sendData(unit, data);
    }

    @Override
    public boolean onOutgoingBootloaderPacketAvailable(byte[] data){


        return unit.hardwareModule.sendBootloaderData(unit, data);
    }
    // this is where DQV2ProtocolManagerState subtypes interact with DQV2ProtocolManager

    boolean onTimeoutWaitingForCiao() {
        DQLog.w(2, TAG, "Timeout waiting for CIAO");
        return true;
    }

    boolean onTimeoutWaitingForSeed() {

        DQLog.w(2, TAG, "Timeout waiting for SEED");
        return true;
    }

    boolean onTimeoutWaitingForAuthCapaRep() {

        DQLog.w(2, TAG, "Timeout waiting for AUTH_CAPA_REP");
        return true;
    }

    boolean onTimeoutWaitingForCheckKeyIdRep() {

        DQLog.w(2, TAG, "Timeout waiting for AUTH_CAPA_REP");
        return true;
    }

    boolean onTimeoutWaitingForAuthExtra() {
        DQLog.w(2, TAG, "Timeout waiting for AUTH_EXTRA");
        return true;
    }

    boolean onTimeoutWaitingForAuthOk() {

        DQLog.w(2, TAG, "Timeout waiting for AUTH_OK");
        return true;
    }

    boolean onTimeoutWaitingForAckBootloader() {

        DQLog.w(2, TAG, "Timeout waiting for Ack Bootloader");
        return true;
    }

    boolean onTimeoutWaitingForSupportedChRep() {
        DQLog.w(2, TAG, "Timeout waiting for SUPPORTED_CH_REP");
        return true;
    }



    boolean onChConfigRepReceived(ChConfigMessage chConfigMessage) {
        DQLog.w(2, TAG, "Received ChConfigMessage in DQV2ProtocolManager. TODO");
        return false;
    }

    boolean onChConfigNakReceived(ChConfigMessage chConfigMessage) {
        DQLog.w(2, TAG, "Received NAK forChConfigMessage in DQV2ProtocolManager. TODO");
        return false;
    }

    boolean onTimeoutWaitingForChConfigRep(ChConfigMessage chConfigMessage) {
        DQLog.w(2, TAG, "Timeout while waiting for ChConfigMessage reply in DQV2ProtocolManager. TODO");
        return false;
    }

    /**
     * Forwards the message's raw payload bytes without decoding them through the translator,
     * together with the object looked up by the unit's object ID.
     */
    void onValueUpdatedBootloader(ValueUpdatedMessage valueUpdatedMessage) {

        DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);

        unit.driverModule.listener.onDQPropertyValueUpdateBootloader(obj, valueUpdatedMessage.getRawPayload());

    }


    /**
     * Decodes each (property ID, payload) segment with the translator and keeps only values whose
     * channel matches the channel recorded for that property ID. It delivers them twice: once
     * grouped by property and once as an ordered list of pairs. For example, if the segment for ID
     * 5 decodes to properties on channels 1 and 2 and channelForId maps 5 to 2, only the channel-2
     * values are delivered. It returns true whenever the message is non-empty and the unit is set,
     * even if no value survives the filter.
     */
    boolean onValueUpdated(ValueUpdatedMessage valueUpdatedMessage) {

        if (valueUpdatedMessage == null || valueUpdatedMessage.isEmpty() || unit == null) {
            return false;
        }

        HashMap<DQProperty, List<DQData>> mappedDataForDQProperties = new HashMap<>();
        List<Pair<DQProperty, DQData>> dataList = new ArrayList<>();

        //Iterating over contiguous chunks of payloads, one chunk for every value updated segment
        for (Pair<Integer, byte[]> valueUpdatedPayloadSegment : valueUpdatedMessage.dataSequence) {

            int propertyId = valueUpdatedPayloadSegment.first;

            byte[] remainingPayload = valueUpdatedPayloadSegment.second;

            Map<DraleLixProperty, List<DQData>> dataDictionary = mDataTranslator.getDQData(remainingPayload, propertyId);

            // Segments the translator cannot decode are skipped, so the remaining segments are
            // still delivered.
            if (dataDictionary == null || dataDictionary.isEmpty()) {
                continue;
            }

            // only values whose channel matches the segment's channel are delivered
            for (Map.Entry<DraleLixProperty, List<DQData>> entry: dataDictionary.entrySet()) {

                DraleLixProperty property = entry.getKey();
                List<DQData> dqDataListForEntry = entry.getValue();

                if (property.getChannelProperty().channel.channelId != valueUpdatedMessage.channelForId.get(propertyId)
                        || dqDataListForEntry == null) {
                    continue;
                }

                for (DQData data: dqDataListForEntry) {

                    CollectionUtils.appendToMappedList(mappedDataForDQProperties, property, data);

                    // The list keeps every value in decoding order, including several values for
                    // the same property, which the grouped map would spread across its lists.
                    dataList.add(Pair.create(property, data));
                }
            }
        }

        // Delivery is skipped silently when there is no listener, but the method still reports
        // success.
        if(unit != null && unit.driverModule != null && unit.driverModule.listener != null) {

            DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);

            unit.driverModule.listener.onDQPropertyValueUpdate(obj, mappedDataForDQProperties);

            unit.driverModule.listener.onDQPropertyValueUpdate(obj, dataList);
        }

        return true;
    }

    boolean onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message) {

        DQLog.w(2, TAG, "Received TimeBufferedValueUpdateMessage in DQV2ProtocolManager. TODO");
        return false;
    }

    boolean onFastStructuredUpdate(FastStructuredDataMessage message) {

        DQLog.w(2, TAG, "Received FastStructuredDataMessage in DQV2ProtocolManager.");

        if(message == null || unit == null) {
            return false;
        }

        // Decoding uses the layout last set by fastSubscribeToProperties,
        // fastUnsubscribeFromProperties or the CAN request action.
        HashMap<DraleLixProperty, List<DQData>> unpackedSamplesDictionaryArray = mDataTranslator.translateFastStructuredMessageData(message.payload);

        if (unpackedSamplesDictionaryArray == null) {
            return false;
        }

        HashMap<DQProperty, List<DQData>> mappedDataForDQProperties = new HashMap<>();

        // Groups the decoded samples into fresh lists per property, so the listener never receives
        // the translator's own lists.
        for (DraleLixProperty property: unpackedSamplesDictionaryArray.keySet()) {
            for (DQData data: unpackedSamplesDictionaryArray.get(property)) {

                List<DQData> list = mappedDataForDQProperties.get(property);

                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);

                mappedDataForDQProperties.put(property, list);
            }
        }

        if(unit != null && unit.driverModule != null && unit.driverModule.listener != null) {

            DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(unit.objectId);

            unit.driverModule.listener.onDQPropertyValueUpdate(obj, mappedDataForDQProperties);
            return true;
        }

        // Decoded samples are discarded and false is returned when no listener is attached.
        return false;

    }

    /**
     * No null checks, so the unit's driver module and its listener must be set before a state
     * calls this.
     */
    boolean onProtocolConnected() {
        unit.driverModule.listener.onDQUnitConnected(unit.driverModule, unit);

        return true;
    }

    void onFirmwareWritten(){
        unit.driverModule.listener.onFirmwareWritten();
    }

    public void onWriteCompletedWithError(Error error){
       unit.driverModule.listener.onWriteCompletedWithError(error);
    }

    public void onWriteProgress(int packetsSent, int packetsTotal){
        unit.driverModule.listener.onWriteProgress(packetsSent,packetsTotal);
    }

    /**
     * Reads the seed from the packet payload and passes it to the authenticator. The first key
     * returned is the challenge response, and the second and third build the unit's crypter. If
     * fewer than three keys come back, an empty response is returned and the crypter is left
     * unchanged. onUnitConnected must have run first, because the authenticator is created there.
     */
    public byte[] computeChallengeResponse(byte[] packet) {
        byte[] seed = DQV2ProtocolParser.getPayloadForPacket(packet);
        List<byte[]> keys = authenticator.computePassword(seed);
        if (keys != null && keys.size() >= 3) {
            unit.crypter = new DraleLixBLECrypter(keys.get(1), keys.get(2));
            return keys.get(0);
        } else {
            return new byte[0];
        }
    }

    public boolean validatesEncriptedAuthAck(byte[] data) {
        byte[] payload = DQV2ProtocolParser.getPayloadForPacket(data);
        // Without a crypter, which computeChallengeResponse creates, the acknowledgement cannot be
        // decrypted and is rejected.
        if (unit.crypter == null) {
            return false;
        }
        byte[] decryptedPayload = unit.crypter.decrypt(payload);
        if (decryptedPayload == null || decryptedPayload.length < 2) {
            return false;
        }

        // ByteBuffer defaults to big-endian order. compareTo compares the two remaining bytes of
        // each buffer, so the check passes only when the first two decrypted bytes equal the
        // constant written big-endian; any bytes after them are ignored.
        return ByteBuffer.allocate(2).putShort(0, (short)20299).compareTo(ByteBuffer.wrap(decryptedPayload, 0, 2)) == 0;
    }

    public void enableCryptedCommunication() {
    }

    /**
     * Always returns the constant 1.
     */
    int getProtocolVersion() {
        return DQV2_PROTOCOL_VER;
    }
}
