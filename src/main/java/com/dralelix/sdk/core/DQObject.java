/*
 * Represents one device object built from one or more DQUnits. Each unit's properties go into one
 * map keyed by name, and read, subscribe, unsubscribe and write calls look names up there, group
 * them by owning unit and pass them to that unit's driverModule. Connection state comes from unit
 * status reports: the object becomes connected when a reported unit is connected while it was not,
 * and disconnected once no unit is connected; each change stops the matching timer and sends
 * connect or disconnect to every unit. Data, acknowledgements and unit errors go to
 * DQManager.MAIN_INSTANCE where the method calls it, then are posted to the one listener on the
 * shared callback thread. connect() and disconnect() do nothing until setName has given the object
 * a name.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A DQObject groups one or more DQUnits and exposes all their properties through one name map.
 * Listener callbacks are posted to the objects' callback HandlerThread, so they never run on the
 * thread that delivered the event.
 */
public class DQObject {
    private static final String TAG = "DQObject";
    /**
     * Holds the units that registered properties with this object. The synchronized methods add,
     * remove and iterate it, and the object's connection state is computed over all of these
     * units.
     */
    HashSet<DQUnit> dralelixUnits = new HashSet<DQUnit>();
    private String objectId;
    private String name;
    private String createdBy;
    private DQObjectPicture picture;
    private String visibility;
    /**
     * Keyed by property name only, so a later property with the same name from any unit replaces
     * the earlier entry. Every read, subscribe and write call resolves names through this map.
     */
    private HashMap<String, DQProperty> propertiesByName = new HashMap<String, DQProperty>();
    /**
     * Object-level state, changed only in onDQUnitStatusChanged. connect() and disconnect() read
     * it to decide whether to send requests and start timers.
     */
    boolean connected = false;
    /**
     * There is at most one listener. Each callback copies it into a local before posting, so
     * events already posted still reach the listener that was set at the time.
     */
    DQObjectListener listener;
    /**
     * Default to 0 until setLat and setLon are called, so position 0,0 cannot be told apart from a
     * position that was never set.
     */
    private double lat = 0f;
    private double lon = 0f;

    /**
     * Given in milliseconds. onDQUnitHardwareConnected restarts the connect timer with this value,
     * which is 15 seconds.
     */
    int T_AUTHENTICATION_TIMEOUT = 15000;
    private DQObjectTimersHandler timers;

    /**
     * One thread for every object, started once, so objects that are dropped leave no thread
     * behind. Every listener callback goes through it, so callbacks for one object arrive in the
     * order they were posted.
     */
    private static final HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQObject.mHandlerThread");
    /**
     * Bound to the shared thread's looper, so every DQObject posts to the same queue and callbacks
     * from different objects also run one after another.
     */
    private Handler mCallbackHandler;

    static {
        mHandlerThread.start();
    }


    public String getCreatedBy() {
        return createdBy;
    }

    void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public DQObjectPicture getPicture() {
        return picture;
    }

    void setPicture(DQObjectPicture pic){
        this.picture= pic;
    }

    public String getVisibility(){
        return visibility;
    }

    void setVisibility(String visible){
        this.visibility = visible;
    }

    /**
     * The thread is started before getLooper() is called. On a thread that has not started,
     * getLooper() returns null and the Handler cannot be built. The timers receive this object so
     * they can act on it.
     */
    private DQObject() {
        mCallbackHandler = new Handler(mHandlerThread.getLooper());
        this.timers = new DQObjectTimersHandler(this);
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public double getLat(){
        return  lat;
    }
    void setLat(double lat){
        this.lat=lat;
    }
    public double getLon(){
        return lon;
    }
    void setLon(double lon){
        this.lon=lon;
    }

    /**
     * this() runs first, so the callback handler and timers exist before the id is set.
     */
    DQObject(String objectId) {
        this();
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Readiness needs only a non-null name. Calling setName(null) makes the object not ready
     * again.
     */
    boolean isReady() {
        return this.name != null;
    }

    /**
     * A unit is added once however often it registers, because the set ignores duplicates.
     * Properties are put by name, so registering again replaces the old entries.
     */
    synchronized void registerNewProperties(DQUnit dralelixUnit, List<DQProperty> properties) {
        dralelixUnits.add(dralelixUnit);
        for (DQProperty property : properties) {
            propertiesByName.put(property.getName(), property);
        }
    }

    synchronized void removeAllProperties(DQUnit dralelixUnit) {
        dralelixUnits.remove(dralelixUnit);
        // Clears every name in the map, whatever unit each property came from, while only the
        // given unit is removed from the set.
        propertiesByName.clear();

    }

    synchronized void onDQUnitStatusChanged(DQUnit dralelixUnit) {
        DQLog.i(TAG, "onDQUnitStatusChanged - unit serial: {}", dralelixUnit.serial);

        for (DQUnit dq : this.dralelixUnits) {
            DQLog.i(TAG, "Object has unit with serial {}", dq.serial);
        }
        boolean anyDeviceConnected;
        // Reports from units outside the set are only logged. Because the unit must be in the set,
        // the set is non-empty when isEveryUnitDisconnected runs.
        if (dralelixUnits.contains(dralelixUnit)) {
            // Example with units A and B, both down, and the object disconnected: A reports
            // connected, so anyDeviceConnected is true and connected is false. The first branch
            // marks the object connected and sends connect to A and B. If A later drops while B
            // stays up, anyDeviceConnected is still true, so only the last branch logs. When B
            // drops too, the second branch runs.
            anyDeviceConnected = !isEveryUnitDisconnected();
            if (!connected && anyDeviceConnected) {
                //The object counts as connected as soon as one of its units is connected
                connected = true;
                // Stops the connect timer that connect() started, because the object now counts as
                // connected.
                timers.stopConnectTimer();
                // connect() is sent to every unit, including units already connected. The helper's
                // return value is ignored here.
                connectToAllDraleLixUnits();
            } else if (connected && !anyDeviceConnected) {
                //The object counts as disconnected only when every unit is disconnected
                connected = false;
                // Stops the disconnect timer that disconnect() started.
                timers.stopDisconnectTimer();
                // Sends disconnect to every unit, although none of them reports connected any
                // more. The return value is ignored.
                disconnectFromAllDraleLixUnits();
            } else {
                DQLog.d(TAG, "DQObject already disconnected, onObjectDisconnection() will not be fired");
            }
        } else {
            DQLog.w(TAG, "DQObject {} ({}) received a notification for a dqUnit ({}) it doesn't own",
                    this.objectId, this.name, dralelixUnit.serial);
        }
    }

    /**
     * Each key must map to a non-null list, because the logging loop iterates it before anything
     * is forwarded.
     */
    void onPropertiesReceivedData(final Map<DQProperty, List<DQData>> propertiesUpdate) {
        for (DQProperty property : propertiesUpdate.keySet()) {
            DQLog.d(TAG, "Received new values for DQProperty {}:", property.getName());

            List<DQData> datas = propertiesUpdate.get(property);
            for (DQData data : datas) {
                DQLog.d(TAG, data.getStringValue());
            }
        }
        // DQManager is called synchronously on the calling thread. The listener runs later on the
        // callback thread, so the manager's call starts before the listener's.
        DQManager.MAIN_INSTANCE.onDataReceived(this, propertiesUpdate);
        final DQObjectListener listener = this.listener;
        if (listener != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    listener.onDataReceived(propertiesUpdate);
                }
            });
        }
    }

    /**
     * Follows the same path as the map form but without logging. The same list goes to DQManager
     * and the listener, so its order is kept.
     */
    void onPropertiesReceivedUpdate(final List<Pair<DQProperty, DQData>> updateSequence) {
        DQManager.MAIN_INSTANCE.onDataReceived(this, updateSequence);
        final DQObjectListener listener = this.listener;
        if (listener != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    listener.onDataReceived(updateSequence);
                }
            });
        }
    }

    /**
     * This is public, unlike the other receive methods. The same array reference is passed to
     * DQManager and to the listener.
     */
    public void onPropertiesReceivedData(final byte[] rawPayload) {
        DQManager.MAIN_INSTANCE.onDataReceived(this, rawPayload);
        final DQObjectListener listener = this.listener;
        if (listener != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    listener.onDataReceived(rawPayload);
                }
            });
        }
    }

    /**
     * DQManager is told before the listener callback is posted.
     */
    void onRequestACKed(final DQRequest request) {
        DQManager.MAIN_INSTANCE.onRequestACKed(this, request);
        final DQObjectListener listener = this.listener;
        if (listener != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    // Any request type other than WRITE is cast to DQCommandRequest, so command
                    // acknowledgements must come as that class. The cast runs on the callback
                    // thread.
                    if (request.getRequestType() == DQRequestType.WRITE) {
                        DQWriteRequest writeReq = (DQWriteRequest) request;
                        listener.onWriteRequestACKed(writeReq.getPropertiesAndDatas());
                    } else {
                        DQCommandRequest commandReq = (DQCommandRequest) request;
                        listener.onCommandRequestACKed(request.getRequestType(), commandReq.getProperties());
                    }
                }
            });
        }
    }

    /**
     * Unlike onRequestACKed, DQManager is not called. Only the listener hears of the failure,
     * split into write and command callbacks in the same way.
     */
    void onRequestACKError(final DQRequest request, final DQError error) {
        final DQObjectListener listener = this.listener;
        if (listener != null) {
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    if (request.getRequestType() == DQRequestType.WRITE) {
                        DQWriteRequest writeReq = (DQWriteRequest) request;
                        listener.onWriteRequestACKError(writeReq.getPropertiesAndDatas(), error);
                    } else {
                        DQCommandRequest commandReq = (DQCommandRequest) request;
                        listener.onCommandRequestACKError(request.getRequestType(), commandReq.getProperties(), error);
                    }
                }
            });
        }
    }

    /**
     * Errors from units not owned by this object are only logged. Error code E_BOND_ERROR stops every timer
     * of this object before the listener is told.
     */
    void onDQUnitError(DQUnit dralelixUnit, final DQError error) {
        if (dralelixUnits.contains(dralelixUnit)) {
            if (error.code == DQError.E_BOND_ERROR) {
                timers.stopAllTimers();
            }
            final DQObjectListener listener = this.listener;
            if (listener != null) {
                mCallbackHandler.post(new Runnable() {
                    public void run() {
                        listener.onErrorOccurred(error);
                    }
                });
            }

        } else {
            DQLog.w(TAG, "DQObject received an error notification (Error: {}) for a dqUnit () it doesn't own",
                    error.description, dralelixUnit.serial);
        }
    }

    /**
     * Returns the map field itself, so changes made by the caller alter what read, subscribe and
     * write find. Those changes do not take this object's lock.
     */
    public HashMap<String, DQProperty> getPropertiesByName() {
        return propertiesByName;
    }

    /**
     * Setting null stops new callbacks from being posted. Callbacks already posted still run with
     * the old listener.
     */
    public void setListener(DQObjectListener listener) {
        this.listener = listener;
    }

    /**
     * Connects every DQUnit that is part of this DQObject.
     *
     * @return true if the connect requests have been sent, false if this DQObject is already connected or it's not {@link #isReady()}
     */
    public synchronized boolean connect() {
        DQLog.d(TAG, "DQObject ({}) calling connect() on all its DQUnits", objectId);
        boolean requestSent = false;

        //Can't connect if DQObject is not Ready
        if (isReady()) {
            if (!connected) {
                // The helper returns true even if some unit's connect() failed, so requestSent is
                // true whenever the object is ready and not yet connected.
                requestSent |= connectToAllDraleLixUnits();
            } else {
                DQLog.i(TAG, "DQObject ({}) already connected", objectId);
            }
        } else {
            DQLog.i(TAG, "DQObject ({}) not ready, cannot call connect()", objectId);
        }

        // The timer runs only when requests went out. onDQUnitStatusChanged stops it when the
        // object turns connected.
        if (requestSent && !connected) {
            this.timers.startConnectTimer();
        }
        return requestSent;
    }

    /**
     * Disconnects every DQUnit that is part of this DQObject.
     *
     * @return true if the disconnect requests have been sent, false if this DQObject is already disconnected or it's not {@link #isReady()}
     */
    public synchronized boolean disconnect() {
        DQLog.d(TAG, "DQObject ({}) calling disconnect() on all its DQUnits", objectId);
        boolean requestSent = false;

        //Can't disconnect if DQObject is not Ready
        if (isReady()) {
            if (connected) {
                // As in connect(), the helper returns true regardless of each unit's result.
                requestSent |= disconnectFromAllDraleLixUnits();
            } else {
                DQLog.i(TAG, "DQObject ({}) already disconnected", objectId);
            }
        } else {
            DQLog.i(TAG, "DQObject ({}) not ready, cannot call disconnect()", objectId);
        }

        // onDQUnitStatusChanged stops this timer once no owned unit reports connected.
        if (requestSent && connected) {
            this.timers.startDisconnectTimer();
        }
        return requestSent;

    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Logs and returns null for a null, empty, unknown or unreadable name. read, subscribe and
     * unsubscribe all use it, so unsubscribing also needs a readable property.
     */
    private DQProperty getReadableDQProperty(String propertyName) {

        if (propertyName == null) {
            DQLog.w(TAG, "Trying to make a read request with null propertyName");
            return null;
        }
        if (propertyName.length() == 0) {
            DQLog.w(TAG, "Trying to make a read request with empty propertyName");
            return null;
        }
        DQProperty property = propertiesByName.get(propertyName);
        if (property == null) {
            DQLog.w(TAG, "DQProperty {} not found", propertyName);
            return null;
        }
        if (!property.isReadable()) {
            DQLog.w(TAG, "Cannot read DQProperty {}: it is not readable", propertyName);
            return null;
        }
        return property;
    }

    /**
     * Groups named properties by owning unit. For example, names t, h and p, where t and h belong
     * to unit U1 and p to U2, give {U1: [t, h], U2: [p]}. Readability and writability are not
     * checked here.
     */
    private Map<DQUnit, Collection<DQProperty>> getUnitsToPropertiesMap(Collection<String> propertiesNames) {
        Map<DQUnit, Collection<DQProperty>> units = null; // Unit's map to properties
        if (propertiesNames == null) {
            DQLog.w(TAG, "Trying to make a multiple read request with null propertiesNames");
            return null;
        }
        if (propertiesNames.size() == 0) {
            DQLog.w(TAG, "Trying to make a multiple read request with empty propertiesNames");
            return null;
        }
        DQProperty property;
        units = new HashMap<DQUnit, Collection<DQProperty>>();
        for (String name : propertiesNames) {
            property = propertiesByName.get(name);
            // One unknown name aborts the whole batch with null, so no unit is sent anything, and
            // this case is not logged.
            if (property == null) {
                return null;
            }

            if (!units.containsKey(property.getDralelixUnit())) {
                units.put(property.getDralelixUnit(), new ArrayList<DQProperty>());
            }

            // A name that appears twice in the collection adds the same property twice to its
            // unit's list.
            units.get(property.getDralelixUnit()).add(property);
        }

        return units;
    }

    /**
     * Read the value of property named propertyName from it's dralelixUnit
     *
     * @param propertyName
     */
    public boolean read(String propertyName, boolean requireAck) {
        DQProperty property = getReadableDQProperty(propertyName);
        if (property == null) {
            return false;
        }
        // The request goes to the driverModule of the property's unit, and that unit is passed
        // along with the property.
        return property.getDralelixUnit().driverModule.readProperty(property.getDralelixUnit(), property, requireAck);
    }

    public boolean readProperties(Collection<String> propertiesNames, boolean requireAck) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to read
        if (units == null) {
            return false;
        }

        // Makes one driver call per unit, not per property. The non-short-circuit |= still calls
        // every unit after one succeeds. The result is true if any unit's call returned true, so
        // true does not mean every unit was reached.
        for (DQUnit unit : units.keySet()) {
            requestSent |= unit.driverModule.readProperties(unit, units.get(unit), requireAck);
        }

        return requestSent;
    }

    public boolean subscribe(String propertyName, boolean requireAck) {
        DQProperty property = getReadableDQProperty(propertyName);
        if (property == null) {
            return false;
        }
        return property.getDralelixUnit().driverModule.subscribeToProperty(property.getDralelixUnit(), property, requireAck);
    }

    public boolean subscribeToProperties(Collection<String> propertiesNames, boolean requireAck) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to subscribe to
        if (units == null) {
            return false;
        }

        for (DQUnit unit : units.keySet()) {
            requestSent |= unit.driverModule.subscribeToProperties(unit, units.get(unit), requireAck);
        }

        return requestSent;
    }

    public boolean subscribeToProperties(Collection<String> propertiesNames, int sampling, int qos, int rawPayload) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to subscribe to
        if (units == null) {
            return false;
        }

        for (DQUnit unit : units.keySet()) {
            // The unit's group is copied into a new ArrayList before this driver overload receives
            // it. sampling, qos and rawPayload are passed on unchanged.
            ArrayList<DQProperty> props = new ArrayList<DQProperty>(units.get(unit));
            requestSent |= unit.driverModule.subscribeToProperties(unit, props, sampling, qos, rawPayload);
        }

        return requestSent;
    }

    public boolean unsubscribe(String propertyName, boolean requireAck) {
        DQProperty property = getReadableDQProperty(propertyName);
        if (property == null) {
            return false;
        }
        return property.getDralelixUnit().driverModule.unsubscribeFromProperty(property.getDralelixUnit(), property, requireAck);
    }

    public boolean unsubscribeFromProperties(Collection<String> propertiesNames, boolean requireAck) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to unsubscribe from
        if (units == null) {
            return false;
        }

        for (DQUnit unit : units.keySet()) {
            requestSent |= unit.driverModule.unsubscribeFromProperties(unit, units.get(unit), requireAck);
        }

        return requestSent;
    }

    /**
     * Uses the same grouping as subscribeToProperties. batchIntervalMs and enableAck are passed to
     * each unit's driver as given.
     */
    public boolean fastSubscribeToProperties(Collection<String> propertiesNames, int batchIntervalMs, boolean enableAck) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to subscribe to
        if (units == null) {
            return false;
        }

        for (DQUnit unit : units.keySet()) {
            requestSent |= unit.driverModule.fastSubscribeToProperties(unit, units.get(unit), batchIntervalMs, enableAck);
        }

        return requestSent;
    }

    public boolean fastUnsubscribeFromProperties(Collection<String> propertiesNames, boolean requireAck) {
        boolean requestSent = false;
        Map<DQUnit, Collection<DQProperty>> units = getUnitsToPropertiesMap(propertiesNames); // Unit's map to properties to unsubscribe from
        if (units == null) {
            return false;
        }

        // As in the other batch methods, the result is true if any unit's driver returned true.
        for (DQUnit unit : units.keySet()) {
            requestSent |= unit.driverModule.fastUnsubscribeFromProperties(unit, units.get(unit), requireAck);
        }

        return requestSent;
    }


    /**
     * Write to the specified DQProperty (selected by name)
     *
     * @param data       The value to write
     * @param propertyName The name of the property
     * @param force      Passed on to the property's driver
     * @return True if writing has started, false if it failed
     */
    public boolean write(DQData data, String propertyName, boolean force) {
        // Checks run in order: data, then name, then lookup, then writability. Each failure logs
        // and returns false before the driver is called.
        if (data == null) {
            DQLog.w(TAG, "Cannot write a null DQData");
            return false;
        }

        if (propertyName == null || propertyName.length() == 0) {
            DQLog.e(TAG, "Trying to writo to null or empty property: {}", propertyName);
            return false;
        }

        DQProperty property = propertiesByName.get(propertyName);
        if (property == null) {
            DQLog.w(TAG, "DQProperty {} not found", propertyName);
            return false;
        }
        if (!property.isWritable()) {
            DQLog.w(TAG, "Cannot write on DQProperty {}: it is not writable", propertyName);
            return false;
        }
        //Passing the write request to the property's driver
        return property.getDralelixUnit().driverModule.writeToProperty(property, data, force);
    }

    /**
     * Unlike write, there is no null check on the file and no writability check. A null or unknown
     * name finds no entry in the HashMap and returns false.
     */
    public boolean writeFirmware(String propertyName, byte[] file) {
        DQProperty property = propertiesByName.get(propertyName);
        if (property == null) {
            DQLog.w(TAG, "DQProperty {} not found", propertyName);
            return false;
        }
        return property.getDralelixUnit().driverModule.writeFirmware(property, file);
    }

    /**
     * Values are matched to properties by name after grouping. Each property gets its own
     * writeToProperty call, even within one unit. Writability is not checked, and true means at
     * least one write started.
     */
    public boolean writeToProperties(Map<String, DQData> propertiesAndDatas, boolean force) {
        Map<DQUnit, Collection<DQProperty>> units = null;
        if (propertiesAndDatas == null) {
            DQLog.w(TAG, "Cannot write a null set of properties");
            return false;
        }

        units = getUnitsToPropertiesMap(propertiesAndDatas.keySet());
        if (units == null) {
            return false;
        }

        boolean requestSent = false;

        for (DQUnit unit : units.keySet()) {
            for (DQProperty property : units.get(unit)) {
                requestSent |= unit.driverModule.writeToProperty(property, propertiesAndDatas.get(
                        property.getName()), force);
            }
        }

        return requestSent;
    }

    /**
     * Repeat-write overload: runs the same checks as the force variant, then passes numberOfTimes
     * and timeOffsetMs to the driver unchanged.
     */
    public boolean write(DQData data, String propertyName, int numberOfTimes, int timeOffsetMs) {
        if (data == null) {
            DQLog.w(TAG, "Cannot write a null DQData");
            return false;
        }

        if (propertyName == null || propertyName.length() == 0) {
            DQLog.e(TAG, "Trying to writo to null or empty property: {}", propertyName);
            return false;
        }

        DQProperty property = propertiesByName.get(propertyName);
        if (property == null) {
            DQLog.w(TAG, "DQProperty {} not found", propertyName);
            return false;
        }
        if (!property.isWritable()) {
            DQLog.w(TAG, "Cannot write on DQProperty {}: it is not writable", propertyName);
            return false;
        }
        //Passing the write request to the property's driver
        return property.getDralelixUnit().driverModule.writeToProperty(property, data, numberOfTimes, timeOffsetMs);

    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on name only. Two objects with different ids but the same name are
        // equal, and so are two not-ready objects whose names are null.
        return o instanceof DQObject && Objects.equals(((DQObject) o).name, this.name);
    }

    private boolean isEveryUnitConnected() {
        for (DQUnit unit : dralelixUnits) {
            if (!unit.connected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty set. onDQUnitStatusChanged calls it only for a unit that is in the
     * set.
     */
    private boolean isEveryUnitDisconnected() {
        for (DQUnit unit : dralelixUnits) {
            if (unit.connected) {
                return false;
            }
        }
        return true;
    }

    private Boolean connectToUnit(DQUnit unit) {
        Boolean requestSent = false;
        if (unit != null && !unit.connected) {
            unit.connect();
            return true;
        }
        return requestSent;
    }

    private Boolean disconnectFromUnit(DQUnit unit) {
        Boolean requestSent = false;
        if (unit != null && unit.connected) {
            unit.disconnect();
            return true;
        }
        return requestSent;
    }

    /**
     * Asks every unit to connect, logs units whose connect() returns false and any null entries,
     * and returns true in every case.
     */
    private boolean connectToAllDraleLixUnits() {
        boolean requestSent = true;
        for (DQUnit dq : this.dralelixUnits) {
            if (dq != null) {
                if (!dq.connect()) {
                    DQLog.w(TAG, "Connect request to unit {} failed", dq.serial);
                }
            } else {
                DQLog.wtf(TAG, "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", this.name, this.objectId);
            }
        }
        return requestSent;
    }

    /**
     * Mirrors connectToAllDraleLixUnits: sends disconnect to each unit, logs failures and null
     * entries, and always returns true.
     */
    private boolean disconnectFromAllDraleLixUnits() {
        boolean requestSent = true;
        for (DQUnit dq : this.dralelixUnits) {
            if (dq != null) {
                if (!dq.disconnect()) {

                    DQLog.w(TAG, "Disconnect request to unit {} failed", dq.serial);
                }
            } else {
                DQLog.wtf(TAG, "DQObject (Name: {}, id:{}) has a reference to a null DQUnit!", this.name, this.objectId);
            }
        }
        return requestSent;
    }

    @Override
    public String toString() {
        // Joins Object.toString() with the name, the id and the connected flag.
        return "" + super.toString() + "{" +
                "name='" + name + '\'' +
                ", objectId='" + objectId + '\'' +
                ", connected=" + connected +
                '}';
    }

    /**
     * Restarts the connect timer with T_AUTHENTICATION_TIMEOUT, 15000 ms, in place of its current
     * delay. It checks neither connected nor readiness first.
     */
    public void onDQUnitHardwareConnected() {
        DQLog.d(TAG, "DQUnit says it's hardware is connected, will reduce the timeout to " + T_AUTHENTICATION_TIMEOUT + "ms");
        timers.restartConnectTimer(T_AUTHENTICATION_TIMEOUT);
    }
}
