package com.dralelix.sdk.core;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/************************************************************************************************/
/********************************** Driver Module Class *****************************************/
/************************************************************************************************/
abstract class DriverModule{

    /** DriverModule Listener */
    protected DriverModuleListener listener;

    /**
     * Set listener
     * @param listener DriverModule Listener
     */
    void setListener(DriverModuleListener listener){
        // A module holds one listener. A later call replaces the earlier one, and null is stored
        // as given.
        this.listener = listener;
    }

    /**
     * Get identifier of Driver Module
     * @return Driver Module's identifier
     */
    abstract Integer getIdentifier();

    /**
     * Notify connection was opened for the device
     * @param unit The DQUnit object for which the connection was made
     */
    abstract void onConnection(DQUnit unit);

    /**
     * Notify disconnection from device
     * @param unit The DQUnit object for which the disconnection was made
     */
    abstract void onDisconnection(DQUnit unit);

    /**
     * Notify the availability of the DQUnit for establishing a connection
     * @param unit The DQUnit object that is available
     */
    abstract void onDQUnitAvailable(DQUnit unit);

    /**
     * Notify that data has been received from a DQUnit
     * @param unit DQUnit in question
     * @param data Received data from the unit
     */
    abstract void onDataReceivedFromUnit(DQUnit unit, byte[] data);

    /**
     * Write data to DQProperty within DQObject
     * @param property DQProperty to write to
     * @param data Data to write
     * @param requireAck Is ack required for this write?
     * @return True in case write succeeded
     */
    abstract boolean writeToProperty(DQProperty property, DQData data, boolean requireAck);

    /**
     * Write data to DQProperty within DQObject
     * @param property DQProperty to write to
     * @param data Data to write
     * @return True in case write succeeded
     */
    abstract public boolean writeToProperty(DQProperty property, DQData data, int priority, int delay);

    /**
     * Public and abstract, so every driver must provide it. The return value reports whether the
     * write succeeded, as it does for writeToProperty.
     */
    public abstract boolean writeFirmware(DQProperty property, byte [] data);

    /**
     * Write data to DQProperties within DQObject
     * @param deviceToWrite The unit to perform the write to
     * @param mapPropertyToData Map of property to data that should be written
     * @param requireAck Is ack required for this write
     * @return True in case write succeeded
     */
    abstract boolean writeToProperties(DQUnit deviceToWrite, Map<DQProperty, DQData> mapPropertyToData, boolean requireAck);

    /**
     * Write data to DQProperties within DQObject
     * @param deviceToWrite The unit to perform the write to
     * @param mapPropertyToData Map of property to data that should be written
     * @return True in case write succeeded
     */
    public abstract boolean writeToProperties(DQUnit deviceToWrite, Map<DQProperty, DQData> mapPropertyToData, int priority, int delay);

    /**
     * Read DQProperties of DQObject
     * @param deviceToRead The unit to perform the read from
     * @param dralelixPropertiesToRead The DQProperties to read
     * @param requireAck Is ack required for this read
     * @return True in case read succeeded
     */
    abstract boolean readProperties(DQUnit deviceToRead, Collection<? extends DQProperty> dralelixPropertiesToRead, boolean requireAck);

    /**
     * Read DQProperty of DQObject
     * @param deviceToRead The unit to perform the read from
     * @param dralelixPropertyToRead The DQProperty to read
     * @param requireAck Is ack required for this read
     * @return True in case read succeeded
     */
    abstract boolean readProperty(DQUnit deviceToRead, DQProperty dralelixPropertyToRead, boolean requireAck);

    /**
     * Subscribe for DQProperty notifications of DQObject
     * @param deviceToSubscribe The unit to subscribe for notifications from
     * @param dralelixPropertyToSubscribeFor The DQProperty to subscribe for
     * @param requireAck Is ack required for this subscription
     * @return True in case subscription succeeded
     */
    abstract boolean subscribeToProperty(DQUnit deviceToSubscribe, DQProperty dralelixPropertyToSubscribeFor, boolean requireAck);

    /**
     * Subscribe for DQProperties notifications of DQObject
     * @param deviceToSubscribe The unit to subscribe for notifications from
     * @param dralelixPropertiesToSubscribeTo The DQProperties to subscribe for
     * @param requireAck Is ack required for this subscription
     * @return True in case subscription succeeded
     */
    abstract boolean subscribeToProperties(DQUnit deviceToSubscribe, Collection<? extends DQProperty> dralelixPropertiesToSubscribeTo, boolean requireAck);

    /**
     * Unsubscribe from DQProperty notifications of DQObject
     * @param deviceToUnsubscribe The unit to unsubscribe for notifications from
     * @param dralelixPropertyToUnsubscribe The DQProperty to unsubscribe from
     * @param requireAck Is ack required for this unsubscription
     * @return True in case unsubscription succeeded
     */
    abstract boolean unsubscribeFromProperty(DQUnit deviceToUnsubscribe, DQProperty dralelixPropertyToUnsubscribe, boolean requireAck);

    /**
     * Unsubscribe from DQProperties notifications of DQObject
     * @param deviceToUnsubscribe The unit to unsubscribe for notifications from
     * @param dralelixPropertiesToUnsubscribe The DQProperties to unsubscribe from
     * @param requireAck Is ack required for this unsubscription
     * @return True in case unsubscription succeeded
     */
    abstract boolean unsubscribeFromProperties(DQUnit deviceToUnsubscribe, Collection<? extends DQProperty> dralelixPropertiesToUnsubscribe, boolean requireAck);

    /**
     * Fast Subscribe for DQProperties of DQObject. The Fast DQProperties change their values without user request
     * @param deviceToSubscribe The unit to subscribe for notifications from
     * @param dralelixPropertiesToSubscribeTo The DQProperties to subscribe for
     * @param npkts The number of packages to send
     * @param enableAck Is ack enabled for this subscription
     * @return True in case fast subscribe succeeded
     */
    abstract boolean fastSubscribeToProperties(DQUnit deviceToSubscribe, Collection<? extends DQProperty> dralelixPropertiesToSubscribeTo, int npkts, boolean enableAck);

    /**
     * Fast Unsubscribe from DQProperties notifications of DQObject
     * @param deviceToUnsubscribe The unit to unsubscribe for notifications from
     * @param dralelixPropertiesToUnsubscribe The DQProperties to unsubscribe from
     * @param requireAck Is ack required for this unsubscription
     * @return True in case fast unsubscribe succeeded
     */
    abstract boolean fastUnsubscribeFromProperties(DQUnit deviceToUnsubscribe, Collection<? extends DQProperty> dralelixPropertiesToUnsubscribe, boolean requireAck);

    /**
     * Subscribe to DQProperties with timeout, group and priority; not supported by default
     */
    boolean subscribeToProperties(DQUnit deviceToRead, List<DQProperty> dralelixPropertiesToRead, int timeout, int group, int priority){
        // This method is not abstract, so drivers without the feature inherit the throw. Callers
        // that pass a List and three ints reach this overload rather than the abstract Collection
        // one, and must handle UnsupportedOperationException.
        throw new UnsupportedOperationException("This method is supported only for Gino Units");
    }

    /**
     * Both authorization outcomes are abstract, so every driver must handle each. Neither one
     * receives a unit or a reason.
     */
    abstract void onAuthorizationGranted();

    abstract void onAuthorizationDenied();

}
