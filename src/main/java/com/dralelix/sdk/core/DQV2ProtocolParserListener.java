/*
 * Callbacks the parser posts on its listener thread for corrupted, received and ack-requesting
 * packets, plus the length query it uses to cut fast structured packets from the stream.
 */
package com.dralelix.sdk.core;

/**
 * Interface for notification methods of the protocol parser
 *
 */
interface DQV2ProtocolParserListener {
    boolean onCorruptedPacketReceived(int sequenceNumber, byte sessionId);

    boolean onPacketReceived(byte[] packet, int sequenceNumber, byte sessionId);

    boolean onAckRequestedForPacket(int sequenceNumber, byte sessionId);

    int getFastStructuredDataLength();

    boolean onPacketReceivedBootloader(byte[] packet, int sequenceNumber, byte sessionId);
}
