package com.dralelix.sdk.core;

/**
 * Assembler callbacks, run on its handler thread: decoded messages, which may be null, and encoded
 * packets.
 */
public interface DQV2PacketAssemblerListener {
    boolean onIncomingMessageAvailable(DQV2Message message);
    boolean onOutgoingPacketAvailable(byte[] packet);
    boolean onOutgoingBootloaderPacketAvailable(byte[] packet);
    boolean onIncomingBootloaderMessageAvailable(DQV2Message message);
}
