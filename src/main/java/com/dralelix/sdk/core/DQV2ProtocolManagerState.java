/*
 * Base for the protocol manager's states. Each callback for a connection event, an incoming
 * message or a timeout defaults here to logging that the current state does not handle it and
 * returning false, so a concrete state overrides only the callbacks it accepts. The one default
 * with behaviour is a received close: it replies with a close message and moves the shared manager
 * into IdleState. States reach the manager through mProtocolManager and change state by handing it
 * a new state object through setState.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

/**
 * Abstract base class for protocol manager states
 */
abstract class DQV2ProtocolManagerState {
    private static final String TAG = DQV2ProtocolManagerState.class.getSimpleName();
    /**
     * The manager this state acts on. Subclasses use it to send messages and to install the next
     * state.
     */
    DQV2ProtocolManager mProtocolManager;

    DQV2ProtocolManagerState(DQV2ProtocolManager pm) {
        this.mProtocolManager = pm;
    }

    // connection callbacks
    boolean onConnectionEstablished(ConnectionContract.ConnectMode connectMode) {
        // A false result marks the event as not handled by this state.
        return thisStateDoesntSupportTheMethod();
    }

    boolean onAckAuthBootloaderReceived(AckMessage ackMessage) {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onDisconnectionOccurred() {
        return thisStateDoesntSupportTheMethod();
    }

    // callbacks messages
    boolean onAckReceived(AckMessage ackMessage) {
        return thisStateDoesntHandleTheMessage(ackMessage);
    }

    boolean onNakReceived(NakMessage nakMessage) {
        return thisStateDoesntHandleTheMessage(nakMessage);
    }

    boolean onNakAuthBootloaderReceived(NakMessage nakMessage) {
        return thisStateDoesntHandleTheMessage(nakMessage);
    }

    boolean onCloseReceived(CloseMessage closeMessage) {
        // The close reply is sent through the manager before the state change. The method returns
        // true because, unless a subclass overrides it, a close is consumed by whichever state
        // receives it.
        mProtocolManager.sendMessage(new CloseMessage());
        mProtocolManager.setState(new IdleState(mProtocolManager));
        return true;
    }

    boolean onCiaoReceived(CiaoMessage ciaoMessage) {
        return thisStateDoesntHandleTheMessage(ciaoMessage);
    }

    boolean onTimeoutWaitingForCiao() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onSeedReceived(SeedMessage seedMessage) {
        return thisStateDoesntHandleTheMessage(seedMessage);
    }

    boolean onAuthCapaRepReceived(AuthCapaRepMessage authCapaRepMessage) {
        return thisStateDoesntHandleTheMessage(authCapaRepMessage);
    }

    boolean onTimeoutWaitingForAuthCapaRep() {
        return thisStateDoesntSupportTheMethod();
    }

    boolean onAuthRepReceived(AuthRepMessage authRepMessage) {
        return thisStateDoesntHandleTheMessage(authRepMessage);
    }

    boolean onAuthExtraReceived(AuthExtraMessage authExtraMessage) {
        return thisStateDoesntHandleTheMessage(authExtraMessage);
    }

    boolean onAuthOkReceived(AuthOkMessage authOkMessage) {
        return thisStateDoesntHandleTheMessage(authOkMessage);
    }

    /**
     * Takes the same AuthCapaRepMessage type as onAuthCapaRepReceived, here for the key-id check
     * reply.
     */
    boolean onCheckKeyIdReceived(AuthCapaRepMessage checkKeyIdRepMessage) {
        return thisStateDoesntHandleTheMessage(checkKeyIdRepMessage);
    }

    boolean onSupportedChRepReceived(SupportedChRepMessage supportedChRepMessage) {
        return thisStateDoesntHandleTheMessage(supportedChRepMessage);
    }

    boolean onTimeoutWaitingForSupportedChRep() {
        return thisStateDoesntSupportTheMethod();
    }

    /**
     * Outgoing config requests and data messages also pass through the state. A state that does
     * not override them refuses to send and returns false.
     */
    boolean sendConfigRequest(ChConfigMessage chConfigMessage) {
        return thisStateDoesntHandleTheMessage(chConfigMessage);
    }

    boolean onChConfigRepReceived(ChConfigMessage chConfigMessage) {
        return thisStateDoesntHandleTheMessage(chConfigMessage);
    }

    boolean onChConfigNakReceived(ChConfigMessage chConfigMessage) {
        return thisStateDoesntHandleTheMessage(chConfigMessage);
    }

    /**
     * Unlike the other timeouts, this one carries the config message that timed out, so the
     * default logs that message's id.
     */
    boolean onTimeoutWaitingForChConfigRep(ChConfigMessage chConfigMessage) {
        return thisStateDoesntHandleTheMessage(chConfigMessage);
    }

    boolean onValueUpdated(ValueUpdatedMessage valueUpdatedMessage) {
        return thisStateDoesntHandleTheMessage(valueUpdatedMessage);
    }

    boolean onValueUpdatedBootloader(ValueUpdatedMessage valueUpdatedMessage) {
        return thisStateDoesntHandleTheMessage(valueUpdatedMessage);
    }

    boolean onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage timeBufferedDataRequestMessage) {
        return thisStateDoesntHandleTheMessage(timeBufferedDataRequestMessage);
    }

    boolean onFastStructuredUpdate(FastStructuredDataMessage fastStructuredDataMessage) {
        return thisStateDoesntHandleTheMessage(fastStructuredDataMessage);
    }

    boolean sendDataMessage(DQV2Message message) {
        return thisStateDoesntHandleTheMessage(message);
    }

    /**
     * utility method to say that this state doesn't handle the message
     */
    private boolean thisStateDoesntHandleTheMessage(DQV2Message message) {
        // Reads message.mid, so message must be non-null. The runtime class name identifies which
        // subclass refused it.
        DQLog.e(2, TAG, "DQV2ProtocolState {} doesn't handle {}", this.getClass().getSimpleName(), message.mid);
        return false;
    }

    /**
     * utility method to say that this state doesn't support the specified method
     */
    private boolean thisStateDoesntSupportTheMethod() {
        // Used for events that carry no message, so only the state class name is logged.
        DQLog.e(2, TAG, "DQV2ProtocolState {} doesn't handle this method", this.getClass().getSimpleName());
        return false;
    }
}
