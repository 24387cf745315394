package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DQObject posts its calls to this listener on its own HandlerThread. Implementations must not
 * assume they run on the main thread and must hand off any UI work.
 */
public interface DQObjectListener {

    void onConnectionEstablished();

    void onConnectionFailed(DQError error);

    void onDisconnection();

    void onErrorOccurred(DQError err);

    /**
     * Callback for the successfully writing of a Map of DQProperties
     *
     * @param propertiesAndDatas Map of successfully written DQProperties
     */
    void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> propertiesAndDatas);

    /**
     * Callback for an error occurred while writing a Map of DQProperties
     *
     * @param successfulWrites Map of successfully written DQProperties
     * @param error            error that stopped the process of writing
     */
    void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> successfulWrites, DQError error);

    /**
     * Callback for correctly sending of a command.
     * The request type is given in the DQRequestType parameter
     */
    void onCommandRequestACKed(DQRequestType requestType, Collection<? extends DQProperty> commands);

    /**
     * Used for every request type other than WRITE whose ACK fails. commands are that request's
     * properties.
     */
    void onCommandRequestACKError(DQRequestType requestType, Collection<? extends DQProperty> commands, DQError error);

    /**
     * Receive new update for all its subscribed properties (all scalar datas received)
     *
     * @param updates Map<DQProperty, List<DQData>>
     */
    void onDataReceived(Map<DQProperty, List<DQData>> updates);

    /**
     * Receive new update for all its subscribed properties, in order
     *
     * @param orderedUpdates List<Pair<DQProperty, DQData>>
     */
    void onDataReceived(List<Pair<DQProperty, DQData>> orderedUpdates);

    /**
     * RawPayload
     *
     * @param rawPayload
     */
    void onDataReceived(byte[] rawPayload);

    void onPropertiesUpdated();


}
