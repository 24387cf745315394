package com.dralelix.sdk.core;

import android.util.Pair;

import java.util.List;
import java.util.Map;

/************************************************************************************************/
/********************************** Driver Module Listener **************************************/
/************************************************************************************************/
interface DriverModuleListener{
    /**
     * Callback for when connection to unit was established
     * @param driverModule Driver module
     * @param dralelix DQUnit in question
     */
    void onDQUnitConnected(DriverModule driverModule, DQUnit dralelix);
    /**
     * Callback for when disconnection from unit was made
     * @param driverModule Driver module
     * @param dralelix DQUnit in question
     */
    void onDQUnitDisconnected(DriverModule driverModule, DQUnit dralelix);
    /**
     * Callback for when DQProperties of a DQUnit are available
     * @param driverModule Driver module
     * @param dralelix DQUnit in question
     * @param dralelixProperties List of DQProperties that are available
     */
    void onDQPropertiesAvailable(DriverModule driverModule, DQUnit dralelix, List<DQProperty> dralelixProperties);

    /**
     * Send data to a DQUnit
     * @param dralelix DQUnit in question
     * @param data Data array to send
     * @return True if sending was successful
     */
    boolean sendData(final DQUnit dralelix, final byte[] data);

    /**
     * Bootloader updates carry the raw bytes instead of parsed property values.
     */
    void onDQPropertyValueUpdateBootloader(DQObject sender, byte[] mData);

    /**
     * Callback for when ACK was received for a transmission
     * @param transmittingDevice DQUnit the transmission was made with
     * @param ack Details about the ACK
     */
    void onACKReceived(final DQObject transmittingDevice, final DQRequest ack);
    /**
     * Callback for when ACK was not received for a transmission
     * @param transmittingDevice DQUnit the transmission was made with
     * @param ack Details about the ACK
     */
    void onACKError(final DQObject transmittingDevice, final DQRequest ack, DQError error);
    /**
     * Callback for when an error from driver was received
     * @param driverModule Driver module
     * @param dralelix DQUnit in question
     * @param dralelixError DQError details
     */
    void onDriverError(DriverModule driverModule, DQUnit dralelix, DQError dralelixError);
    /**
     * Callback for when value notification of DQProperty was received
     * @param dralelixProperty DQProperty in question
     * @param data List of new values
     */
    void onDQPropertyValueUpdate(final DQObject dralelixProperty, final List<Pair<DQProperty,DQData>> data);

    /**
     * Callback for when value notification of DQProperty was received
     * @param dralelixProperty DQProperty in question
     * @param data List of new values
     */
    void onDQPropertyValueUpdate(DQObject dralelixProperty, Map<DQProperty,List<DQData>> data);

    /**
     * Carries no unit or result data.
     */
    void onFirmwareWritten();

    /**
     * Progress is reported as a current/total pair. This declaration fixes no unit for the counts.
     */
    void onWriteProgress(int current, int total);

    /**
     * Takes java.lang.Error, not the DQError used by onACKError and onDriverError.
     */
    void onWriteCompletedWithError(Error error);

}
