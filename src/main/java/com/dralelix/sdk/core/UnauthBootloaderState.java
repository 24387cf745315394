/*
 * Runs the bootloader authentication step. The constructor sends the received message's payload
 * back as a CheckKeyIdReq and starts a 4000 ms watchdog on its own HandlerThread. An ack cancels
 * the watchdog and moves the manager to ReadyBootloaderState; otherwise the timeout notifies the
 * manager and stops the thread.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class UnauthBootloaderState extends DQV2ProtocolManagerState {
    private static final int TIMEOUT_WAIT_FOR_ACK = 4000;
    private final Runnable mWaitingCheckKeyIdRepTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForAckBootloader();
            // The runnable runs on the HandlerThread, so myLooper() is that thread's looper and
            // quitting it ends the thread.
            Looper.myLooper().quit();
        }
    };
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    UnauthBootloaderState(DQV2ProtocolManager protocolManager, DQV2Message dq2Message) {
        super(protocolManager);

        CheckKeyIdReqMessage msg = new CheckKeyIdReqMessage(dq2Message.getRawPayload());
        mProtocolManager.sendMessageBootloader(msg);
        waitForCheckKeyId();
    }

    @Override
    boolean onAckAuthBootloaderReceived(AckMessage ack) {
        // The watchdog is cleared before the state change so a pending timeout does not fire after
        // the ack is handled.
        clearTimeoutWatchdog(mWaitingCheckKeyIdRepTimeout);
        mProtocolManager.setState(new ReadyBootloaderState(mProtocolManager));
        return false;
    }

    private void waitForCheckKeyId() {
        startTimeoutWatchdog(mWaitingCheckKeyIdRepTimeout, TIMEOUT_WAIT_FOR_ACK);
    }

    boolean startTimeoutWatchdog(Runnable timeout, int miliseconds) {
        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.UnauthState.mHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        return mHandler.postDelayed(timeout, miliseconds);
    }

    private void clearTimeoutWatchdog(Runnable runnable) {
        if (mHandler == null) return;
        mHandler.removeCallbacks(runnable);
        mHandlerThread.quit();
        mHandler = null;
        mHandlerThread = null;
    }
}
