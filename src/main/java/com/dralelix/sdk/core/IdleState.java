package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralelix.sdk.utils.DQLog;

/**
 *  The state when a connection has not yet been established.
 *
 *  <p>
 *      {@link IdleState} extends {@link DQV2ProtocolManagerState} class. Please refer to its
 *      documentation to get a quick way to understand what {@link DQV2ProtocolManagerState} abstraction is.
 *  </p>
 *
 *  @see DQV2ProtocolManagerState
 */
@SuppressWarnings("WeakerAccess")
class IdleState extends DQV2ProtocolManagerState {

    private static final String TAG = "IdleState";

    /**
     * In milliseconds. The wait for a seed uses this value as well.
     */
    private static final int TIMEOUT_WAIT_FOR_CIAO = 4000;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Timeout handler of this state.
     */
    private Runnable mWaitingForCiaoTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForCiao();
            Looper.myLooper().quit();
        }
    };

    private Runnable mWaitingForSeedTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForSeed();
            Looper.myLooper().quit();
        }
    };


    IdleState(DQV2ProtocolManager protocolManager) {

        super(protocolManager);
    }

    /**
     * Starts authentication when the connection has been properly established with DQU.
     * @return {@link Boolean#TRUE} in success case.<br>
     *         {@link Boolean#FALSE} in failure case.
     * @see CiaoMessage
     */
    @Override
    boolean onConnectionEstablished(ConnectionContract.ConnectMode connectMode) {

        return        authenticate( connectMode);
    }

    /**
     * Bootloader mode starts with a seed exchange on the bootloader channel; any other mode starts
     * with a CIAO. The timer is armed before the message is sent, so a quick reply finds it. Returns
     * false when the timeout could not be posted.
     */
    private boolean authenticate(ConnectionContract.ConnectMode connectMode){

            if (connectMode == ConnectionContract.ConnectMode.BOOTLOADER ){
                SeedMessage seedMessage = new SeedMessage();
                boolean waiting = waitForSeed();
                mProtocolManager.sendMessageBootloader(seedMessage);
                return waiting;
            } else {
                CiaoMessage     ciaoMessage = new CiaoMessage();
                boolean waiting = waitForCiao();
                mProtocolManager.sendMessage(ciaoMessage);
                return waiting;
            }
    }


    /**
     * Moves to UNAUTH state when the CIAO message has been received.
     * @param ciaoMessage Received CIAO message to be processed.
     * @return always {@link Boolean#TRUE}.
     * @see CiaoMessage
     */
    @Override
    boolean onCiaoReceived(CiaoMessage ciaoMessage) {

        // Only valid after waitForCiao has run, because mHandler is null otherwise. The timeout is
        // removed before the thread quits, so no timeout fires for this attempt.
        mHandler.removeCallbacks(mWaitingForCiaoTimeout);
        mHandlerThread.quit();
        mHandler = null;
        mHandlerThread = null;

        /**
         *  We verify supported protocol on both side.
         */
        if (ciaoMessage.protocolVersion == mProtocolManager.getProtocolVersion()) {

            mProtocolManager.setMaximumSegmentSize(ciaoMessage.maximumSegmentSize);
            mProtocolManager.setState(new UnauthState(mProtocolManager));

        } else {

            DQLog.i(2, TAG, "Protocol version mismatch (mine: {}, its: {})",
                    mProtocolManager.getProtocolVersion(), ciaoMessage.protocolVersion);
        }

        // On a version mismatch the state stays Idle with no timeout pending, and true is still
        // returned.
        return true;
    }


    @Override
    boolean onSeedReceived(SeedMessage seedMessage) {

        // Only valid after waitForSeed has run, because mHandler is null otherwise.
        mHandler.removeCallbacks(mWaitingForSeedTimeout);
        mHandlerThread.quit();
        mHandler = null;
        mHandlerThread = null;

        /**
         *  We verify supported protocol on both side.
         */
        if (seedMessage.protocolVersion == mProtocolManager.getProtocolVersion()) {

            mProtocolManager.setMaximumSegmentSize(seedMessage.maximumSegmentSize);
            mProtocolManager.setState(new UnauthBootloaderState(mProtocolManager,seedMessage));

        } else {

            DQLog.i(2, TAG, "Protocol version mismatch (mine: {}, its: {})",
                    mProtocolManager.getProtocolVersion(), seedMessage.protocolVersion);
        }
        return true;
    }

    /**
     * Start waiting for a response from DQU. If timeout expires then {@link IdleState#mWaitingForCiaoTimeout}
     * will be called.
     */
    private boolean waitForCiao() {

        // A new thread is started for each wait and quit when the reply arrives or the wait times
        // out.
        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.IdleState.mHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        return mHandler.postDelayed(mWaitingForCiaoTimeout, TIMEOUT_WAIT_FOR_CIAO);
    }

    private boolean waitForSeed() {

        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.IdleState.mHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        return mHandler.postDelayed(mWaitingForSeedTimeout, TIMEOUT_WAIT_FOR_CIAO);
    }


}
