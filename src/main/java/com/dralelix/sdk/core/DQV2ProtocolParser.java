/*
 * Frames, checks and unframes packets for the device link, and turns received bytes into listener
 * callbacks. In application mode, appendData accumulates bytes in mRxBuffer under mLock, cuts out
 * each complete packet with nextPacketInBuffer, and hands it to a 20-thread pool where parsePacket
 * verifies the additive checksum. In other modes, each chunk is treated as one bootloader frame
 * and checked with the inverted bootloader checksum. Listener results are delivered only through
 * postToListener on a dedicated HandlerThread. Static helpers build outgoing frames, read header
 * bits and, for the bootloader handshake, derive a 4-byte key from the device seed and the
 * developer key.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.UnsignedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @exclude
 */
class DQV2ProtocolParser {
    private final static String TAG = DQV2ProtocolParser.class.getSimpleName();
    private DQV2ProtocolParserListener mListener;

    /**
     * Serialises appendData callers, so appending to mRxBuffer and extracting packets from it
     * happen as one step.
     */
    private final Object mLock = new Object();
    private ExecutorService mThreadPoolExecutor;
    /**
     * Holds application-mode bytes until a whole packet is present. It is only touched inside
     * mLock.
     */
    private ReceiveBuffer mRxBuffer;
    private HandlerThread mParserHandlerThread;
    private Handler mParserHandler;
    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;

    /**
     * Every framed packet starts with these two bytes, which createPacket and nextPacketInBuffer
     * also write and match through DQV2Defines.SOP1 and SOP2.
     */
    private static final byte[] PREAMBLE = {DQV2Defines.SOP1, DQV2Defines.SOP2};

    // Idx Fields
    static final short IDX_PREAMBLE = 0;
    /**
     * Layout of the bootloader frame built by preparePacket: preamble at indexes 0 and 1, payload
     * length at 2, command at 3, then payload and one checksum byte. SIZE_HDR therefore works out
     * to 2 + 1 + 1 = 4.
     */
    static final short SIZE_PREAMBLE = 2;
    static final short IDX_PACKET_LEN = SIZE_PREAMBLE;
    static final short SIZE_LEN = 1;
    static final short IDX_COMMAND = IDX_PACKET_LEN + SIZE_LEN;
    static final short SIZE_COMMAND = 1;
    static final short SIZE_CHECKSUM = 1;
    static final short SIZE_HDR = SIZE_PREAMBLE + SIZE_LEN + SIZE_COMMAND;

    /**
     * Constructor
     *
     * @param listener Listener object
     */
    DQV2ProtocolParser(DQV2ProtocolParserListener listener) {
        mListener = listener;
        // Each thread is started before its Looper is read, because getLooper only yields a looper
        // for a running thread. postToListener delivers every callback on the listener thread.
        mListenerHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());
        mParserHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mParserHandlerThread");
        mParserHandlerThread.start();
        mParserHandler = new Handler(mParserHandlerThread.getLooper());
        // Application-mode packets are parsed here, up to 20 at once.
        mThreadPoolExecutor = Executors.newFixedThreadPool(20);
        mRxBuffer = new ReceiveBuffer();
    }

    /**
     * Destructor
     */
    void destroy() {
        // Nulling mListenerHandler makes postToListener drop any later callbacks. shutdown does
        // not wait, so parse tasks already queued still run, but their results are discarded.
        mListenerHandlerThread.quit();
        mListenerHandler = null;
        mParserHandlerThread.quit();
        mParserHandler = null;
        mThreadPoolExecutor.shutdown();
    }

    /**
     * Check if the computed and expected checksums are equal
     *
     * @param packet Packet to check
     * @return True if calculated and expected checksums equal or false
     */
    static boolean isChecksumOkForPacket(byte[] packet) {
        // The last byte must equal the low 8 bits of the sum of all earlier bytes. For example, 10
        // 20 30 60 passes because 0x10 + 0x20 + 0x30 = 0x60.
        return getChecksumForPacket(ByteUtils.getFirstBytes(packet, packet.length - 1)) == (packet[packet.length - 1] & 0xff);
    }

    static boolean isChecksumOkForPacketBootloader(byte[] packet) {
        Vector bootLoaderPacketChecksum = getVector(packet);
        // The last element is taken as the expected checksum and removed. The remaining bytes go
        // to getChecksumForPacketBootloader, which also skips the two preamble bytes.
        byte expectedChecksum = (byte) ((byte) bootLoaderPacketChecksum.get(bootLoaderPacketChecksum.size() - 1) & 0xff);
        bootLoaderPacketChecksum.remove(bootLoaderPacketChecksum.size() - 1);

        return getChecksumForPacketBootloader(bootLoaderPacketChecksum) == expectedChecksum;
    }

    static int getChecksumForPacket(byte[] packet) {
        int checksum = 0;
        for (int i = 0; i < packet.length; i++) {
            // Masking adds each byte as 0..255 rather than as a signed value. The final mask keeps
            // the low 8 bits, so a running sum of 0x110 yields 0x10.
            checksum += packet[i] & 0xff;
        }
        return checksum  & 0xff;
    }

    /**
     * Boxes each byte into a raw Vector as a Byte, the form the bootloader checksum code iterates
     * over.
     */
    static Vector getVector(byte[] packet){
        Vector bootLoaderPacketChecksum = new Vector();
        for (byte packetByte : packet) {
            bootLoaderPacketChecksum.add(packetByte);
        }
        return bootLoaderPacketChecksum;
    }

    static byte getChecksumForPacketBootloader(Vector bootloaderPacketChecksum) {
        // Bytes after the preamble are summed in a byte, so the sum wraps modulo 256, and the
        // bitwise complement is returned. For example, body bytes 01 02 sum to 0x03 and give 0xFC.
        byte checksum=0;
        Iterator iter = bootloaderPacketChecksum.iterator();

        //SKIP THE 2 preambles
        for (int i=0; i<2; i++){
            // Input shorter than two bytes leaves nothing to sum, so the result is the complement
            // of zero, 0xFF.
            if (iter.hasNext()){
                iter.next();
            }
        }

        while (iter.hasNext()){
            checksum+= (Byte) iter.next() & 0xff;
        }
        return (byte) (~checksum);
    }

    /**
     * Check if an ack is required for the given packet
     *
     * @param packet Packet to check
     * @return True if an ack is required or false
     */
    static boolean packetRequiresAck(byte[] packet) {
        // Byte 2 is hdr0. Bit 7 requests an ack, bit 6 marks fragmentation, and the low nibble is
        // the session id; the methods below read these.
        return ((packet[2]) & 0x80) == 0x80;
    }

    /**
     * Check if packet is fragmented
     *
     * @param packet Packet to check
     * @return True if packet is fragmented or false
     */
    static boolean packetIsFragmented(byte[] packet) {
        return ((packet[2]) & 0x40) == 0x40;
    }

    /**
     * Check if packet uses fast structured message format
     *
     * @param packet Packet to check
     * @return True if packet uses fast structured message format or false
     */
    static boolean packetIsFastStructured(byte[] packet) {
        // Fast structured packets are recognised by their first byte alone and have no normal
        // header.
        return (packet[0] & 0xFF) == DQV2Defines.SOP_FAST_STRUCT_PACKET;
    }

    /**
     * Get the sequence number for the packet
     *
     * @param packet Packet to check
     * @return Sequence number
     */
    static int getSequenceNumberForPacket(byte[] packet) {
        // Byte 3 is read as the sequence number only when the ack or fragment bit is set;
        // otherwise -1 means none. For example, with hdr0 0x85 the ack bit is set, so byte 3 is
        // returned.
        if (packetRequiresAck(packet) || packetIsFragmented(packet)) {
            return (packet[3]) & 0xFF;
        } else {
            return -1;
        }
    }

    /**
     * Get the session ID for the packet
     *
     * @param packet Packet to check
     * @return Session ID (SID)
     */
    static int getSessionIdForPacket(byte[] packet) {
        // With hdr0 0x85, masking with 0x0F gives session 5. The extra 0xFF mask changes nothing.
        return (packet[2]) & 0x0F & 0xFF;
    }

    /**
     * Get the message ID (MID) for the packet
     *
     * @param packet Packet to check
     * @return Message ID (MID)
     */
    static int getMessageIdForPacket(byte[] packet) {
        byte hdr0 = packet[2];
        // DQV2Defines derives the MID position from hdr0. If it reports an extension for the first
        // MID byte, the extension byte becomes the low byte, so first byte A and extension B give
        // A*256+B.
        int mId = packet[DQV2Defines.getMidIdx(hdr0)] & 0xFF;

        if (DQV2Defines.haveMidExt(mId)) {
            mId = (mId << 8) + (packet[DQV2Defines.getMidExtIdx(hdr0, mId)] & 0xFF);
        }

        // Keeps the id to 16 bits.
        return 0xFFFF & mId;
    }

    /**
     * Get the payload for the packet
     *
     * @param packet Packet to check
     * @return Payload
     */
    static byte[] getPayloadForPacket(byte[] packet) {
        byte[] payload = null;
        int payloadPos;
        // Null input or packets of six bytes or fewer give null, as does a header length below 5.
        // Otherwise the payload runs from the end of the header up to, but not including, the
        // checksum byte.
        if (packet != null && packet.length > 6) {
            payloadPos = DQV2Defines.headerLength(packet[2], packet[DQV2Defines.getMidIdx(packet[2])]);
            if (payloadPos >= 5) {
                try {
                    // copyOfRange throws if payloadPos exceeds packet.length - 1. The exception is
                    // logged and payload stays null.
                    payload = Arrays.copyOfRange(packet, payloadPos, packet.length - 1);
                } catch (Exception e) {
                    DQLog.e(2, TAG, e.getMessage());
                }
            }
        }
        return payload;
    }

    static byte[] getPayloadForBootloaderPacket(byte[] packet) {
        byte[] payload = null;
        int payloadPos;
        if (packet != null && packet.length >= 6) {
            // The payload is taken from fixed index 3 up to the byte before the checksum.
            payloadPos = 3;
            try {
                payload = Arrays.copyOfRange(packet, payloadPos, packet.length - 1);
            } catch (Exception e) {
                DQLog.e(2, TAG, e.getMessage());
            }
        }
        return payload;
    }

    /**
     * Create a packet from the given data and command
     *
     * @param data    Data to insert into the packet
     * @param command Command to insert into the packet
     * @return Created packet
     */
    static byte[] createPacket(byte[] data, int command) {
        // Null input, or data longer than the 65535 bytes two length bytes can express, returns
        // null.
        if (data == null || data.length > 0xFFFF) {
            return null;
        }
        int payloadLength = data.length;
        byte[] headerByte;

        // Payloads over 255 bytes set hdr0 to 0x20 and write a 16-bit big-endian length after the
        // command; for example, 300 bytes gives 01 2C. Shorter payloads use hdr0 0x00 and a single
        // length byte.
        if (payloadLength > 255) {
            headerByte = new byte[]{(byte) DQV2Defines.SOP1,
                    (byte) DQV2Defines.SOP2,
                    (byte) 0x20,
                    (byte) (command & 0xff),
                    (byte) ((payloadLength & 0xff00) >> 8 & 0xff),
                    (byte) ((payloadLength & 0xffff) & 0xff)
            };
        } else {
            headerByte = new byte[]{(byte) DQV2Defines.SOP1,
                    (byte) DQV2Defines.SOP2,
                    (byte) 0x00,
                    (byte) (command & 0xff),
                    (byte) (data.length & 0xff)
            };
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        try {
            packet.write(headerByte);
            packet.write(data);
            // The checksum is computed over the header and data already written, then appended
            // last. write(int) keeps only its low 8 bits.
            packet.write(DQV2ProtocolParser.getChecksumForPacket(packet.toByteArray()));
        } catch (IOException e) {
            DQLog.e(2, TAG, e.getMessage());
            return null;
        }
        return packet.toByteArray();
    }

    static Byte getPayloadLen(Vector<Byte> vector) {
        // Index 2 is the length byte of a bootloader frame.
        return vector.get(2);
    }

    static byte[] createPacketBootloader(byte[] data, int command) {
        if (data == null || data.length > 0xFFFF) {
            return null;
        }

        // Command 2 builds an empty frame, command 3 answers the seed with a 4-byte key, and
        // command 39 takes its command code from data[0]. Any other command returns data unchanged
        // and unframed.
        if(command == 2){

            data = preparePacket(command, 0);
            appendCheckSumToPacket(data);

        } else if (command == 3){

            byte[] finalSeed = new byte[4];
            Vector seedAndCapa = getVector(data);
            Byte payloadLen = getPayloadLen(seedAndCapa);
            int seedLen = payloadLen & 0xFF;
            // The seed length from byte 2 must be at least 4, and the seed, which starts at index
            // 4, must fit in the input; otherwise the method returns null.
            if (seedLen < finalSeed.length || seedLen + 4 > seedAndCapa.size()) {
                return null;
            }

            byte[] extractedSeed = new byte[seedLen];
            for (int i=0; i<seedLen; i++){
                extractedSeed[i] = (byte) seedAndCapa.get(i+4);
            }

            // The key derivation below reads four bytes at offset 0 and four at offset 16 of the
            // decoded developer key.
            byte[] developerKey = DeveloperKeyUtils.decodeDeveloperKey(SharedObjects.MAIN_INSTANCE.getDeveloperKey());

            short[] seedAndKeyC1DataFromDeveloperKey = getSeedAndKeyC1DataFromDeveloperKey(developerKey);
            short[] seedAndKeyC2DataFromDeveloperKey = getSeedAndKeyC2DataFromDeveloperKey(developerKey);
            short[] seedData = UnsignedUtils.getUnsignedIntArray(extractedSeed);

            // The computation uses only the first four seed bytes, even when the seed is longer.
            authenticationKeyComputation(seedAndKeyC1DataFromDeveloperKey, seedAndKeyC2DataFromDeveloperKey, seedData, finalSeed);

            data = preparePacket(command, 4);
            // The four key bytes fill the payload at index 4, right after the four header bytes.
            System.arraycopy(finalSeed, 0, data, 4, 4);

            appendCheckSumToPacket(data);

        } else if (command == 39) {

            data = preparePacket(data[0],0);

            appendCheckSumToPacket(data);
        }
        return data;
    }

    private static byte[] preparePacket(int command, int payloadLen) {
        // Allocates header, payload and checksum in one zeroed array for the caller to fill. The
        // length byte keeps only the low 8 bits of payloadLen.
        byte[] headerByte = new byte[SIZE_HDR + payloadLen + SIZE_CHECKSUM];
        System.arraycopy(PREAMBLE, 0, headerByte, IDX_PREAMBLE, SIZE_PREAMBLE);
        System.arraycopy(new byte[]{(byte) payloadLen}, 0, headerByte, IDX_PACKET_LEN, SIZE_LEN);
        System.arraycopy(new byte[]{(byte) command}, 0, headerByte, IDX_COMMAND, SIZE_COMMAND);
        return headerByte;
    }

    private static void appendCheckSumToPacket(byte[] data) {
        Vector packetVector = new Vector();

        for (byte aData : data) {
            packetVector.add(aData);
        }

        // Every caller passes a fresh preparePacket array, so the checksum slot is still zero here
        // and adds nothing to the sum before the result overwrites it.
        byte checksum = getChecksumForPacketBootloader(packetVector);

        byte[] checksumVector = new byte[]{checksum};
        System.arraycopy(checksumVector, 0, data, data.length - 1, 1);
    }

    /**
     * Computes the client's authentication key for the bootloader seed and key exchange
     *
     * @param c1Data   C1 data
     * @param c2Data   C2 data
     * @param inSeed   Seed
     * @param outDeveloperKey Developer Key to authenticate against bootloader
     */
    static void authenticationKeyComputation(short[] c1Data, short[] c2Data, short[] inSeed, byte[] outDeveloperKey) {
        // The first four seed bytes are read big-endian into one number, so 01 02 03 04 becomes
        // 0x01020304. The C1 bytes are combined the same way.
        long scalarSeed = 0x00;
        long shiftSeed = 1;
        long scalarC1Data = 0x00;
        long shiftC1Data = 1;
        byte i;
        long finalKey = 0x00;
        byte[] key = new byte[4];

        // A byte works as the loop counter because it only runs from 3 down to -1.
        for (i = 3; i >= 0; i--) {
            scalarSeed = scalarSeed + (inSeed[i] & 0xff) * shiftSeed;
            shiftSeed *= 256;
        }

        for (i = 3; i >= 0; i--) {
            scalarC1Data = scalarC1Data + (c1Data[i]) * shiftC1Data;
            shiftC1Data *= 256;
        }

        // The sum is split into bytes: key[0] takes bits 24 and up, key[1] bits 16-23, key[3] bits
        // 8-15 and key[2] bits 0-7. For example, 0x01020304 gives 01 02 04 03. A carry past 32
        // bits is dropped by the byte cast.
        finalKey = scalarSeed + scalarC1Data;
        key[0] = (byte) (finalKey / (256 * 65536));
        key[1] = (byte) ((finalKey % (256 * 65536)) / 65536);
        key[3] = (byte) (((finalKey % (256 * 65536)) % 65536) / 256);
        key[2] = (byte) (((finalKey % (256 * 65536)) % 65536) % 256);

        for (i = 0; i < 4; i++) {
            // Each byte is XORed with the matching C2 byte to give the output.
            key[i] = (byte) (key[i] ^ (c2Data[i] & 0xff));
            outDeveloperKey[i] = (byte) (key[i] & 0xff);
        }
    }

    private static short[] getSeedAndKeyC1DataFromDeveloperKey(byte[] developerKey) {
        final short[] SEED_AND_KEY_C1_DATA = new short[]{0x00, 0x00, 0x00, 0x00};
        return getSeedAndKeyData(developerKey, 0, SEED_AND_KEY_C1_DATA);
    }

    private static short[] getSeedAndKeyC2DataFromDeveloperKey(byte[] developerKey) {
        final short[] SEED_AND_KEY_C2_DATA = new short[]{0x00, 0x00, 0x00, 0x00};
        return getSeedAndKeyData(developerKey, 16, SEED_AND_KEY_C2_DATA);
    }

    static short[] getSeedAndKeyData(byte[] developerKey, int start, short[] step) {
        short[] data = new short[step.length];
        for (int i = 0; i < step.length; i++) {
            // Each output is developerKey[start+i] XOR the low byte of step[i], as 0..255.
            // developerKey must hold at least start + step.length bytes.
            data[i] = (short) ((developerKey[i+start] ^ ((byte)(step[i] & 0xff))) & 0xff);
        }
        return data;
    }

    /**
     * Append data and attempt to get the next packet
     *
     * @param data Data to append
     */
    void appendData(final byte[] data) {
        // The connect mode is read on every call, so the same entry point switches between
        // buffered stream parsing and whole-chunk bootloader parsing.
        if(SharedObjects.MAIN_INSTANCE.getConnectMode() == ConnectionContract.ConnectMode.APPLICATION) {
            synchronized (mLock) {
                mRxBuffer.put(data);
                while (true) {
                    final byte[] finalNextPacket = nextPacketInBuffer(mRxBuffer);
                    if (finalNextPacket == null) break;
                    // Extraction stays under mLock, but each packet is parsed on the pool. As a
                    // result, packets from one chunk can reach the listener in either order.
                    mThreadPoolExecutor.submit(new Runnable() {
                        public void run() {
                            parsePacket(finalNextPacket);
                        }
                    });
                }
            }
        } else {
            // Bootloader data is not buffered. Each chunk is parsed as one whole frame, so a frame
            // split across chunks fails the checks.
            parsePacketBootloader(data);
        }
    }


    /**
     * Extract the next packet from the buffer
     *
     * @param buffer the buffer containing the packet
     * @return Next packet in the buffer
     */
    private byte[] nextPacketInBuffer(ReceiveBuffer buffer) {
        int i;
        byte[] outPacket = null;

        // Scans for a packet start: a lone SOP1 as the last byte, whose SOP2 may still be
        // arriving, a fast structured start byte, or SOP1 followed by SOP2. Bytes before that
        // point are discarded.
        for (i = 0; i < buffer.bytesCount(); ) {
            if ((buffer.getByte(i) & 0xFF) == DQV2Defines.SOP1 && i + 1 == buffer.bytesCount()) {
                break;
            }

            if ((buffer.getByte(i) & 0xFF) == DQV2Defines.SOP_FAST_STRUCT_PACKET) {
                break;
            }

            if ((buffer.getByte(i) & 0xFF) == DQV2Defines.SOP1 && i + 1 < buffer.bytesCount()) {
                if ((buffer.getByte(i + 1) & 0xFF) == DQV2Defines.SOP2) {
                    break;
                }
            }

            i++;
        }

        // If no start is found, i equals the byte count and the whole buffer is dropped.
        if (i > 0) {
            buffer.take(i);
        }

        if (buffer.bytesCount() > 0) {
            if ((buffer.getByte(0) & 0xFF) == DQV2Defines.SOP1) {
                if (buffer.bytesCount() > 1 && (buffer.getByte(1) & 0xFF) == DQV2Defines.SOP2) {
                    if (buffer.bytesCount() > 5) {
                        // More than 5 bytes must be buffered before the header is read. headerSize
                        // grows for the optional sequence, MID extension and length extension
                        // bytes, and it is checked against the buffer size before the length bytes
                        // are read.
                        int headerSize = 5; //preamble * 2 + hdr0 + mid + len
                        int hdr0 = buffer.getByte(2) & 0xFF;
                        if (DQV2Defines.haveSeqN(hdr0)) {
                            headerSize++;
                        }

                        if (headerSize < buffer.bytesCount()) {
                            int mId = buffer.getByte(DQV2Defines.getMidIdx(hdr0)) & 0xFF;
                            if (DQV2Defines.haveMidExt(mId)) {
                                headerSize++;
                            }

                            if (DQV2Defines.haveLenExt(hdr0)) {
                                headerSize++; //len_ext
                            }

                            if (headerSize < buffer.bytesCount()) {
                                int len = buffer.getByte(DQV2Defines.getLenIdx(hdr0, mId)) & 0xFF;
                                if (DQV2Defines.haveLenExt(hdr0)) {
                                    len = (len << 8) + (buffer.getByte(DQV2Defines.getLenExtIdx(hdr0, mId)) & 0xFF);
                                }

                                // The total is header plus payload plus one checksum byte; for
                                // example, a 5-byte header with length 3 needs 9 bytes. A shorter
                                // buffer keeps its bytes and returns null until more data arrives.
                                int pktLen = headerSize + len + 1;
                                if (pktLen <= buffer.bytesCount()) {
                                    outPacket = buffer.take(pktLen);
                                }
                            }
                        }
                    }
                }
            } else if ((buffer.getByte(0) & 0xFF) == DQV2Defines.SOP_FAST_STRUCT_PACKET) {
                // Fast structured packets carry no length field, so the listener supplies it. If
                // take throws IllegalStateException, the buffer is cleared.
                int packetLength = mListener.getFastStructuredDataLength();
                if (packetLength <= buffer.bytesCount()) {
                    try {
                        outPacket = buffer.take(packetLength);
                    } catch (IllegalStateException e) {
                        buffer.setEmpty();
                    }
                }
            }
        }

        return outPacket;

    }

    /**
     * Parse the given packet
     *
     * @param packet Packet to parse
     */
    void parsePacket(final byte[] packet) {
        // Fast structured packets skip checksum and ack handling, and reach onPacketReceived with
        // sequence -1 and session 0.
        if (packet == null) return;

        int sequenceNumber = -1;
        byte sessionId = 0;
        if (DQV2ProtocolParser.packetIsFastStructured(packet)) {

            postToListener(new Runnable() {
                public void run() {
                    mListener.onPacketReceived(packet, -1, (byte) 0);
                }
            });
            return;
        }

        final boolean ackRequested = DQV2ProtocolParser.packetRequiresAck(packet);

        // A bad checksum is reported as corruption with no sequence or session, since the header
        // cannot be relied on.
        if (!DQV2ProtocolParser.isChecksumOkForPacket(packet)) {
            postToListener(new Runnable() {
                public void run() {
                    mListener.onCorruptedPacketReceived(-1, (byte) 0);
                }
            });
        } else {
            // The ack request is posted before the packet itself. Sequence and session stay -1 and
            // 0 unless an ack was requested.
            if (ackRequested) {
                sequenceNumber = DQV2ProtocolParser.getSequenceNumberForPacket(packet);
                sessionId = (byte) DQV2ProtocolParser.getSessionIdForPacket(packet);
                final int ackSequenceNumber = sequenceNumber;
                final byte ackSessionId = sessionId;
                postToListener(new Runnable() {
                    public void run() {
                        mListener.onAckRequestedForPacket(ackSequenceNumber, ackSessionId);
                    }
                });
            }
            // Copied into final locals because an anonymous Runnable can only capture effectively
            // final variables.
            final int finalSequenceNumber = sequenceNumber;
            final byte finalSessionId = sessionId;
            postToListener(new Runnable() {
                public void run() {
                    mListener.onPacketReceived(packet, finalSequenceNumber, finalSessionId);
                }
            });
        }
    }

    void parsePacketBootloader(final byte[] packet) {
        if (packet == null) return;

        // Frames shorter than the 4-byte header are reported as corrupted before any header byte
        // is read.
        if (packet.length < SIZE_HDR) {
            postToListener(new Runnable() {
                public void run() {
                    mListener.onCorruptedPacketReceived(-1, (byte) 0);
                }
            });
            return;
        }

        int sequenceNumber = -1;
        byte sessionId = 0;
        if (DQV2ProtocolParser.packetIsFastStructured(packet)) {

            postToListener(new Runnable() {
                public void run() {
                    mListener.onPacketReceived(packet, -1, (byte) 0);
                }
            });
            return;
        }

        final boolean ackRequested = DQV2ProtocolParser.packetRequiresAck(packet);

        // Bootloader frames use the inverted checksum, and valid ones go to
        // onPacketReceivedBootloader instead of onPacketReceived.
        if (!DQV2ProtocolParser.isChecksumOkForPacketBootloader(packet)) {
            postToListener(new Runnable() {
                public void run() {
                    mListener.onCorruptedPacketReceived(-1, (byte) 0);
                }
            });
        } else {
            if (ackRequested) {
                sequenceNumber = DQV2ProtocolParser.getSequenceNumberForPacket(packet);
                sessionId = (byte) DQV2ProtocolParser.getSessionIdForPacket(packet);
                final int ackSequenceNumber = sequenceNumber;
                final byte ackSessionId = sessionId;
                postToListener(new Runnable() {
                    public void run() {
                        mListener.onAckRequestedForPacket(ackSequenceNumber, ackSessionId);
                    }
                });
            }
            final int finalSequenceNumber = sequenceNumber;
            final byte finalSessionId = sessionId;
            postToListener(new Runnable() {
                public void run() {
                    mListener.onPacketReceivedBootloader(packet, finalSequenceNumber, finalSessionId);
                }
            });
        }
    }

    /**
     * Post the runnable to the listener's message queue.
     *
     * @param runnable A Runnable that will be executed on the thread associated with the consumer's Handler.
     */
    private void postToListener(Runnable runnable) {
        // The field is read once into a local, so destroy nulling it between the check and the
        // post cannot cause a NullPointerException. After destroy, callbacks are silently dropped.
        Handler mListenerHandler = this.mListenerHandler;
        if (mListenerHandler != null && mListener != null) {
            mListenerHandler.post(runnable);
        }
    }
}
