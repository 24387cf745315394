/*
 * Moves traffic between the protocol parser and the transport on a single background
 * HandlerThread. Incoming packets are decoded into messages, and outgoing messages are encoded
 * into packets, inside runnables posted to that thread. Listener callbacks therefore run one at a
 * time, in posting order, and never on the caller's thread. Every enqueue method returns true as
 * soon as its runnable is posted, before any decoding or sending has happened. The handler is null
 * after destroy, so no enqueue call may follow it.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class DQV2PacketAssembler
{
    private int mMaximumSegmentSize;

    private DQV2PacketAssemblerListener mListener;

    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;

    /**
     * The thread must be started before the Handler is created, because getLooper waits for the
     * started thread to set up its looper.
     */
    DQV2PacketAssembler(DQV2PacketAssemblerListener listener, int segmentSize) {
        this.mListener = listener;
        this.mMaximumSegmentSize = segmentSize;

        // listener callbacks are delivered on a dedicated thread
        this.mListenerHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQV2PacketAssembler.mListenerHandlerThread");
        this.mListenerHandlerThread.start();
        this.mListenerHandler = new Handler(mListenerHandlerThread.getLooper());
    }

    void destroy() {

        // Looper quit drops runnables that are still queued, so packets enqueued just before this
        // call are never delivered.
        this.mListenerHandlerThread.quit();
        this.mListenerHandler = null;
    }

    void setMaximumSegmentSize(int size) {
        mMaximumSegmentSize = size;
    }

    /**
     * Decoding runs on the handler thread; a packet with an unrecognised ID reaches the listener
     * as a null message, which the manager rejects.
     */
    boolean enqueueIncomingPacket(final byte[] packet, int sequenceNumber, int sessionId) {
        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onIncomingMessageAvailable(DQV2Message.createMessageFromPacket(packet));
            }
        });



        return true;
    }

    boolean enqueueIncomingPacketBootloader(final byte[] packet, int sequenceNumber, int sessionId) {
        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onIncomingBootloaderMessageAvailable(DQV2Message.createBootloaderMessageFromPacket(packet));
            }
        });


        return true;
    }

    /**
     * The payload and mid are read when the runnable runs, not when it is posted, so a message
     * changed in between is sent in its changed form.
     */
    boolean enqueueOutgoingMessage(final DQV2Message message, boolean flag) {

        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onOutgoingPacketAvailable(DQV2ProtocolParser.createPacket(message.getRawPayload(), message.mid));
            }
        });

        return true;
    }

    boolean enqueueOutgoingBootloaderMessage(final DQV2Message message) {

        mListenerHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onOutgoingBootloaderPacketAvailable(DQV2ProtocolParser.createPacketBootloader(message.getRawPayload(), message.mid));
            }
        });

        return true;
    }
}
