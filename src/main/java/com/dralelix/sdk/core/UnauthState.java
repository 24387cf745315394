/*
 * Runs the authentication handshake. The constructor sends AuthCapaReq; the reply picks a method
 * and sends AuthReq; the device's AuthExtra challenge is answered with a response the manager
 * computes; and a validated AuthOk moves the manager to UnconfiguredState. Each reply is awaited
 * with a 4000 ms watchdog on a fresh HandlerThread, and each handler clears the previous watchdog
 * before starting the next. A timeout calls that step's own manager callback and ends its thread.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class UnauthState extends DQV2ProtocolManagerState {
    private static final int TIMEOUT_WAIT_FOR_AUTH_CAPA_REP = 4000;
    private static final int TIMEOUT_WAIT_FOR_AUTH_EXTRA = 4000;
    private static final int TIMEOUT_WAIT_FOR_AUTH_OK = 4000;
    private final Runnable mWaitingForAuthCapaRepTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForAuthCapaRep();
            Looper.myLooper().quit();
        }
    };
    private final Runnable mWaitingForAuthExtraTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForAuthExtra();
            Looper.myLooper().quit();
        }
    };
    private final Runnable mWaitingForAuthOkTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForAuthOk();
            Looper.myLooper().quit();
        }
    };
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private byte requestedAuth = 0; //0=none,1=ENCRYPTED,2=PLAINTEXT

    UnauthState(DQV2ProtocolManager protocolManager) {
        super(protocolManager);
        AuthCapaReqMessage msg = new AuthCapaReqMessage();
        mProtocolManager.sendMessage(msg);
        waitForAuthCapaRep();
    }

    @Override
    boolean onAuthCapaRepReceived(AuthCapaRepMessage authCapaRep) {
        // Clearing must come first: startTimeoutWatchdog overwrites mHandler and mHandlerThread,
        // so a thread left uncleared could no longer be quit through them.
        clearWaitingForAuthCapaRep();
        // Method 1 is tried before 2, so a device listing {2, 1} gets 1 and one listing only {2}
        // gets 2. requestedAuth keeps the choice for onAuthOkReceived.
        if (authCapaRep.supportedProtocols.contains((byte) 1)) {
            requestedAuth = 1;
            AuthReqMessage msg = new AuthReqMessage((byte) 1);
            mProtocolManager.sendMessage(msg);
            waitForAuthExtra();
        } else if (authCapaRep.supportedProtocols.contains((byte) 2)) {
            requestedAuth = 2;
            AuthReqMessage msg = new AuthReqMessage((byte) 2);
            mProtocolManager.sendMessage(msg);
            waitForAuthExtra();
        }
        // With no supported method the device is not authenticated: the state stays UnauthState,
        // as when AuthOk fails validation.
        return true;
    }

    @Override
    boolean onAuthExtraReceived(AuthExtraMessage authExtra) {
        clearWaitingForAuthExtra();

        // The challenge bytes go to the manager unchanged, and its result is sent back as the
        // response payload.
        byte[] payload = mProtocolManager.computeChallengeResponse(authExtra.getRawPayload());
        AuthExtraMessage msg = new AuthExtraMessage(payload);
        mProtocolManager.sendMessage(msg);
        waitForAuthOk();

        return false;
    }

    @Override
    boolean onAuthOkReceived(AuthOkMessage authOkReceived) {
        clearWaitingForAuthOk();

        // Encryption is turned on only after validation and only for method 1; with method 2 the
        // manager goes straight to UnconfiguredState. A failed check starts no new watchdog.
        if (mProtocolManager.validatesEncriptedAuthAck(authOkReceived.getRawPayload())) {
            if (requestedAuth == 1) {
                mProtocolManager.enableCryptedCommunication();
            }
            mProtocolManager.setState(new UnconfiguredState(mProtocolManager));
        }
        return true;
    }

    private void waitForAuthCapaRep() {
        startTimeoutWatchdog(mWaitingForAuthCapaRepTimeout, TIMEOUT_WAIT_FOR_AUTH_CAPA_REP);
    }

    private void waitForAuthExtra() {
        startTimeoutWatchdog(mWaitingForAuthExtraTimeout, TIMEOUT_WAIT_FOR_AUTH_EXTRA);
    }

    private void waitForAuthOk() {
        startTimeoutWatchdog(mWaitingForAuthOkTimeout, TIMEOUT_WAIT_FOR_AUTH_OK);
    }

    private void clearWaitingForAuthCapaRep() {
        clearTimeoutWatchdog(mWaitingForAuthCapaRepTimeout);
    }

    private void clearWaitingForAuthExtra() {
        clearTimeoutWatchdog(mWaitingForAuthExtraTimeout);
    }

    private void clearWaitingForAuthOk() {
        clearTimeoutWatchdog(mWaitingForAuthOkTimeout);
    }

    /**
     * Each call starts a new thread and returns postDelayed's result, which is false if that
     * looper is already exiting.
     */
    boolean startTimeoutWatchdog(Runnable timeout, int miliseconds) {
        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.UnauthState.mHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        return mHandler.postDelayed(timeout, miliseconds);
    }

    private void clearTimeoutWatchdog(Runnable runnable) {
        // Returns early when mHandler is null, as after an earlier clear.
        if (mHandler == null) return;
        mHandler.removeCallbacks(runnable);
        mHandlerThread.quit();
        mHandler = null;
        mHandlerThread = null;
    }
}
