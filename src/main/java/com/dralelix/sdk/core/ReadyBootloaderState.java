/*
 * Protocol state for a ready bootloader connection, running on its own handler thread. It forwards
 * incoming updates and outgoing messages to the protocol manager in posting order, with value
 * updates and sends going through the manager's bootloader variants. As a firmware-write request
 * is sent, it records that request's firmware. When the bootloader authorisation acknowledgement
 * arrives, it hands that firmware to a new WritingState.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class ReadyBootloaderState extends DQV2ProtocolManagerState {
    private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.ReadyState.mHandlerThread");
    private Handler mHandler;
    ConnectionContract.ConnectMode ginoConnectMode = SharedObjects.MAIN_INSTANCE.getConnectMode();
    byte[] firmware;

    ReadyBootloaderState(final DQV2ProtocolManager protocolManager){
        super(protocolManager);

        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // The state is in place before the connection is reported, so requests sent on the report
        // are not handled by the previous state.
        mProtocolManager.setState(this);

        postToHandler(new Runnable(){
            @Override
            public void run() {
                mProtocolManager.onProtocolConnected();

            }
        });
    }

    @Override
    boolean onDisconnectionOccurred() {
        // quit drops any posted runnables that have not yet run, and nulling mHandler makes every
        // later post return false instead of queueing.
        boolean result = mHandlerThread.quit();
        mHandler = null;
        return result;
    }

    @Override
    boolean onValueUpdated(final ValueUpdatedMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onValueUpdatedBootloader(message);
            }
        });

    }

    @Override
    boolean onTimeBufferedValueUpdated(final TimeBufferedDataRequestMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onTimeBufferedValueUpdated(message);
            }
        });
    }

    @Override
    boolean onFastStructuredUpdate(final FastStructuredDataMessage message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                mProtocolManager.onFastStructuredUpdate(message);
            }
        });
    }

    @Override
    boolean sendDataMessage(final DQV2Message message) {
        return postToHandler(new Runnable() {
            @Override
            public void run() {
                if (message instanceof DataWriteFWRequestMessage) {
                    // Recorded on the handler thread just before sending, so the acknowledgement
                    // must follow this request's run, or WritingState gets a null or older
                    // firmware.
                    firmware = ((DataWriteFWRequestMessage) message).getFirmware();
                }
                mProtocolManager.sendMessageBootloader(message);
            }
        });
    }

    @Override
    boolean onAckAuthBootloaderReceived(AckMessage message) {
        // Runs on the caller's thread rather than the handler thread, and returns false after
        // switching state.
        mProtocolManager.setState(new WritingState(mProtocolManager, this.firmware));
        return false;
    }

    /**
     * Returns false once disconnected; otherwise returns whether the looper accepted the runnable.
     */
    private boolean postToHandler(Runnable r){
        if(mHandler != null)
            return mHandler.post(r);
        return false;
    }
}
