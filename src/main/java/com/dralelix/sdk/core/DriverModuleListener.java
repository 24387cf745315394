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
     * @param unit DQUnit in question
     */
    void onDQUnitConnected(DriverModule driverModule, DQUnit unit);
    /**
     * Callback for when disconnection from unit was made
     * @param driverModule Driver module
     * @param unit DQUnit in question
     */
    void onDQUnitDisconnected(DriverModule driverModule, DQUnit unit);
    /**
     * Callback for when DQProperties of a DQUnit are available
     * @param driverModule Driver module
     * @param unit DQUnit in question
     * @param properties List of DQProperties that are available
     */
    void onDQPropertiesAvailable(DriverModule driverModule, DQUnit unit, List<DQProperty> properties);

    /**
     * Send data to a DQUnit
     * @param unit DQUnit in question
     * @param data Data array to send
     * @return True if sending was successful
     */
    boolean sendData(final DQUnit unit, final byte[] data);

    /**
     * Bootloader updates carry the raw bytes instead of parsed property values.
     */
    void onDQPropertyValueUpdateBootloader(DQObject sender, byte[] data);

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
     * @param unit DQUnit in question
     * @param error DQError details
     */
    void onDriverError(DriverModule driverModule, DQUnit unit, DQError error);
    /**
     * Callback for when value notification of DQProperty was received
     * @param sender DQObject the values belong to
     * @param data List of new values
     */
    void onDQPropertyValueUpdate(final DQObject sender, final List<Pair<DQProperty,DQData>> data);

    /**
     * Callback for when value notification of DQProperty was received
     * @param sender DQObject the values belong to
     * @param data List of new values
     */
    void onDQPropertyValueUpdate(DQObject sender, Map<DQProperty,List<DQData>> data);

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
