package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Channel set-up after authentication; it ends in ReadyState.
 * 1. SDK -> SUPPORTED_CH_REQ (0x10), empty payload.
 * 2. Device -> SUPPORTED_CH_REP (0x11) listing its channels (layout at SupportedChRepMessage).
 * 3. For each listed channel whose type is in DQV2ProtocolManager.getSupportedChannels() (0x00 CAN,
 *    0xFF generic), in list order and one at a time: SDK -> CH_CONFIG_REQ (layout at
 *    ChConfigMessage); device -> CH_CONFIG_REP (accepted, the channel is added to the manager's
 *    availableChannels under its type) or CH_CONFIG_NAK (refused, left out).
 * 4. After the last answer, or at once when no channel qualifies: ReadyState.
 * Each wait has a 4 s watchdog that only logs, as in UnauthState.
 */
class UnconfiguredState extends DQV2ProtocolManagerState {
    private static final int TIMEOUT_WAIT_FOR_SUPPORTED_CH_REP = 4000;
    private static final int TIMEOUT_WAIT_FOR_CH_CONFIG_REP = 4000;

    private final ArrayDeque<int[]> pendingChannels = new ArrayDeque<>();
    private int[] currentChannel;
    private ChConfigMessage currentRequest;

    private final Runnable mWaitingForSupportedChRepTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForSupportedChRep();
        }
    };
    private final Runnable mWaitingForChConfigRepTimeout = new Runnable() {
        @Override
        public void run() {
            mProtocolManager.onTimeoutWaitingForChConfigRep(currentRequest);
        }
    };
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    UnconfiguredState(DQV2ProtocolManager protocolManager) {
        super(protocolManager);
        mProtocolManager.sendMessage(new SupportedChReqMessage());
        startTimeoutWatchdog(mWaitingForSupportedChRepTimeout, TIMEOUT_WAIT_FOR_SUPPORTED_CH_REP);
    }

    @Override
    boolean onSupportedChRepReceived(SupportedChRepMessage supportedChRepMessage) {
        clearTimeoutWatchdog(mWaitingForSupportedChRepTimeout);
        ArrayList<Integer> supported = mProtocolManager.getSupportedChannels();
        for (int[] channel : supportedChRepMessage.channels) {
            if (supported.contains(channel[0])) {
                pendingChannels.add(channel);
            }
        }
        mProtocolManager.availableChannels = new HashMap<>();
        configureNextChannel();
        return true;
    }

    @Override
    boolean sendConfigRequest(ChConfigMessage chConfigMessage) {
        currentRequest = chConfigMessage;
        mProtocolManager.sendMessage(chConfigMessage);
        return startTimeoutWatchdog(mWaitingForChConfigRepTimeout, TIMEOUT_WAIT_FOR_CH_CONFIG_REP);
    }

    @Override
    boolean onChConfigRepReceived(ChConfigMessage chConfigMessage) {
        clearTimeoutWatchdog(mWaitingForChConfigRepTimeout);
        mProtocolManager.availableChannels.put(currentChannel[0], new DQV2Channel(currentChannel[0], currentChannel[1]));
        configureNextChannel();
        return true;
    }

    @Override
    boolean onChConfigNakReceived(ChConfigMessage chConfigMessage) {
        clearTimeoutWatchdog(mWaitingForChConfigRepTimeout);
        configureNextChannel();
        return true;
    }

    private void configureNextChannel() {
        currentChannel = pendingChannels.poll();
        if (currentChannel != null) {
            sendConfigRequest(new ChConfigMessage(currentChannel[0], currentChannel[1]));
        } else {
            mProtocolManager.setState(new ReadyState(mProtocolManager));
        }
    }

    /**
     * Starts a fresh HandlerThread per wait; the earlier one must already be cleared.
     */
    private boolean startTimeoutWatchdog(Runnable timeout, int miliseconds) {
        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.UnconfiguredState.mHandlerThread");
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
