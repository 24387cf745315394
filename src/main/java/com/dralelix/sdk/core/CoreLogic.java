/*
 * Routes events between device discovery, server lookups, hardware modules, driver modules and the
 * public manager, through one shared enum instance that acts as the listener for all four sources.
 * A discovered serial gets a unit from SharedObjects and a server info request; the server reply
 * picks the unit's hardware and driver modules and hands the unit to the driver. Hardware
 * connection, data and error events are then forwarded to the driver, and driver connect and
 * disconnect events update the owning DQObject and notify DQManager. Object listener callbacks are
 * posted to a handler thread created in the constructor. Units and objects are shared through
 * SharedObjects registries keyed by serial and object id.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.FunctionalUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This is the internal and core class that handles SDK logic.
 * 
 */

enum CoreLogic implements DiscovererListener, DriverModuleListener, HardwareModuleListener, ServerRequestsListener {

	/**
	 * The single enum constant, so the constructor, and with it the callback thread, runs once
	 * when the enum is initialised.
	 */
	MAIN_INSTANCE;
	
	private static final String TAG = "CoreLogic";
	private HandlerThread mHandlerThread;
	private Handler mCallbackHandler;
	
	CoreLogic() {
		// The thread must be started before getLooper() is called, because a HandlerThread that is
		// not alive returns a null looper.
		mHandlerThread = new HandlerThread(CoreLogic.class.getName()+".mHandlerThread");
		mHandlerThread.start();
		// Handler bound to that looper, so every runnable posted by dispatchCallback runs in post
		// order on this thread.
		mCallbackHandler = new Handler(mHandlerThread.getLooper());
		
	}
	
	// HardwareModuleListener
	
	@Override
	public void onConnection(HardwareModule sender, DQUnit dralelixUnit) {
		// A unit that is not ready is rejected before its objectId and driverModule are
		// dereferenced.
		if(dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.e(TAG, "Received onConnection() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
		
		// The object may be unregistered (null); the driver is still told about the connection
		// below.
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
		
		DQLog.i(TAG, "DQUnit's HardwareModule connected, will tell the DQObject about it ");
		if(obj != null) {
			obj.onDQUnitHardwareConnected();
		}
		
		// this will start the DQUnit communication
		dralelixUnit.driverModule.onConnection(dralelixUnit);
	}

	@Override
	public void onDisconnection(HardwareModule sender, DQUnit dralelixUnit) {
		if(dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.e(TAG, "Received onDisconnection() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
		
		dralelixUnit.driverModule.onDisconnection(dralelixUnit);
	}

	@Override
	public void onDataReceived(HardwareModule sender, DQUnit dralelixUnit,
			byte[] newData) {
		
		if(dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.wtf(TAG, "Received onDataReceived() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
		
		// The driver receives the bytes first; the byte count is reported afterwards, so newData
		// must be non-null for the length read.
		dralelixUnit.driverModule.onDataReceivedFromUnit(dralelixUnit, newData);
		
		onDataReceived(dralelixUnit, newData.length);
	}
	
	/**
	 * The byte count is reported, stamped with the current time, only for a registered object that
	 * is connected.
	 */
	void onDataReceived(DQUnit dralelixUnit, int byteCount) {
		
		// dralelixUnit is dereferenced without a check, so callers must pass a non-null unit, as
		// the hardware callback above does.
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
		
		// ignore something coming from a not connected object
		if(obj != null && obj.connected) {
			DQManager.MAIN_INSTANCE.onDataReceived(obj, byteCount, new Date());
		}
		
	}
	
	@Override
	public void onHardwareError(HardwareModule sender, DQUnit dralelixUnit,
			DQError error) {
		
		if(dralelixUnit == null || !dralelixUnit.isReady()) {
			// error.description is read even on this early path, so error must be non-null.
			DQLog.e(TAG, "Received onHardwareError() (Error: {}) for a null or not ready DQUnit: ", error.description, dralelixUnit);
			return;
		}
		
		DQLog.e(TAG, "HardwareModule {} threw an error communicating with unit {}: {}", sender.getClass().getName(), dralelixUnit.serial, error.description);
		// Every hardware error on a ready unit disconnects it, but only bonding errors are
		// reported to the object and to DQManager.
		dralelixUnit.disconnect();
		
		if(error.isBondingError()) {
			DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
			
			if(obj != null) {
				obj.onDQUnitError(dralelixUnit, error);
				
				DQManager.MAIN_INSTANCE.onObjectConnectionFail(obj, error);
			}
			
		}
		
		
	}
	
	// DriverModuleListener
	
	@Override
	public void onDQPropertiesAvailable(DriverModule sender, DQUnit dralelixUnit,
			List<DQProperty> allDQProperties) {
		
		// No null check on the unit here, unlike the hardware callbacks.
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
		
		if(obj != null) {
			if(allDQProperties != null) {
				obj.registerNewProperties(dralelixUnit, allDQProperties);
				
				// if the object is connected, now the unit can connect to the driver
				if(obj.connected) {
					// A failed connect request is only logged; no callback reports it.
					if(!dralelixUnit.connect()) {
						DQLog.w(TAG, "Connect request to unit {} failed", dralelixUnit.serial);
					}
				}
				// otherwise, the object is disconnected but its properties were updated, so tell the user
				else {
					DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(obj);
					// Listeners hear about property updates only while the object is disconnected;
					// when it is connected, the update is followed by a unit connect instead.
					dispatchCallback(obj, DQObjectListener::onPropertiesUpdated);
				}
				
				if(obj.isReady()) {
					DQLog.d(TAG, "DQObject ({}) received new properties", dralelixUnit.objectId);
				}
				else {
					DQLog.d(TAG, "DQObject ({}) ) received properties but it is not yet ready", dralelixUnit.objectId);
				}
			}
			else {
				DQLog.e(TAG, "Trying to register a null list of  DQProperties for DQObject (Name: {} , id:{})", obj.getName(), obj.getObjectId());
			}
			
		}
		else {
			DQLog.e(TAG, "Received properties for unregistered object ({})", dralelixUnit.objectId);
		}
		
		
	}
	
	@Override
	public void onDQPropertyValueUpdateBootloader(DQObject sender, byte[] newData) {
		// Raw bootloader bytes go straight to the object, with no parsing here.
		sender.onPropertiesReceivedData(newData);		
	}
	
	@Override
	public void onDQPropertyValueUpdate(DQObject sender, Map<DQProperty, List<DQData>> properties) {

		// Every value of every property is logged at debug level before the whole map is passed
		// on; properties.get(p) must return a non-null list for each key.
		for(DQProperty p: properties.keySet()){

			for(DQData d: properties.get(p)){

				DQLog.d(TAG, d.getStringValue());

			}

		}
		sender.onPropertiesReceivedData(properties);
	}

	@Override
	public void onDQPropertyValueUpdate(DQObject sender, List<Pair<DQProperty, DQData>> updateList) {

		sender.onPropertiesReceivedUpdate(updateList);

	}

	@Override
	public void onACKReceived(DQObject sender, DQRequest request) {
		// The ACK and ACK error callbacks are forwarded unchanged to the object that sent the
		// request.
		sender.onRequestACKed(request);
	}

	@Override
	public void onACKError(DQObject sender, DQRequest request, DQError e) {
		sender.onRequestACKError(request, e);
	}
	
	@Override
	public void onDQUnitConnected(DriverModule sender, DQUnit connectedUnit) {
		
		if(connectedUnit == null) {
			DQLog.e(TAG, "Received onDQUnitConnected() for a null dralelixUnit");
			return;
		}
		
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(connectedUnit.objectId);
		
		// The flag is set before the object check, so on the auto-disconnect path below it stays
		// true until onDQUnitDisconnected clears it.
		connectedUnit.connected = true;

		// call onConnection only if a new object is really connected
		if(obj == null || !obj.isReady()) {
			DQLog.e(TAG, "Received onConnection() for a dralelixUnit referring to null or not ready DQObject: {}, will autodisconnect", obj);	
			if(!connectedUnit.disconnect()) {
				DQLog.e(TAG, "could not autodisconnect!", obj);
			}
			return;
		}

		// Captured before onDQUnitStatusChanged, so the branch below reflects the object's state
		// before this unit was counted: false means the object is newly connected, true means an
		// extra unit joined and only a properties update is reported.
		boolean wasConnected = obj.connected;
		
		obj.onDQUnitStatusChanged(connectedUnit);
	
		if(!wasConnected) {
			DQManager.MAIN_INSTANCE.onObjectConnected(obj);
			
			dispatchCallback(obj, DQObjectListener::onConnectionEstablished);
		}
		else if(wasConnected) {
			DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(obj);
			
			dispatchCallback(obj, DQObjectListener::onPropertiesUpdated);
		}

	}

	@Override
	public boolean sendData(DQUnit unit, byte[] data) {
		// Outgoing driver data goes through the unit's chosen hardware module, and that module's
		// send result is returned.
		return unit.hardwareModule.sendData(unit, data);
	}
	
	@Override
	public void onDriverError(DriverModule module, DQUnit unit, DQError e) {
		DQLog.e(TAG, e.description);
	}
	
	
	@Override
	public void onDQUnitDisconnected(DriverModule sender, DQUnit disconnectedUnit) {
		if(disconnectedUnit == null) {
			DQLog.e(TAG, "Received onDQUnitDisonnected() for a null dralelixUnit");
			return;
		}
		
		// Cleared before the object lookup, so the unit is marked disconnected even when its
		// object is missing or not ready.
		disconnectedUnit.connected = false;
		
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(disconnectedUnit.objectId);
		
		if(obj == null || !obj.isReady()) {
			DQLog.e(TAG, "Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: {}", obj);
			return;
		}
		
		boolean wasConnected = obj.connected;
		
		obj.onDQUnitStatusChanged(disconnectedUnit);
		
		// Reports only a true-to-false change; if the status change leaves the object connected,
		// no disconnection is dispatched.
		if(wasConnected && !obj.connected) {
			DQManager.MAIN_INSTANCE.onObjectDisconnected(obj);
			
			dispatchCallback(obj, DQObjectListener::onDisconnection);
		}
	}

	// DiscovererListener
	
	@Override
	public void onDQUnitDiscovered(String serial, HardwareIdentifier hardwareIdentifiers) {
	
		DQLog.d(TAG, "DQUnit discovered (serial: {} , HW ID: {})", serial, hardwareIdentifiers);
		
		// The result is dereferenced without a check; each discovery appends the identifier and
		// issues a new server request, even for a serial seen before.
		DQUnit unit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(serial);
		
		unit.hardwareIdentifiers.add(hardwareIdentifiers);

		ServerRequests.MAIN_INSTANCE.getDQUnitInfoForSerial(serial);
		
	}
	
	@Override
	public void onDiscoveryError(DQError error) {
		DQLog.e(TAG, error.description);
		DQManager.MAIN_INSTANCE.onDiscoveryError(error);
	}

	
	// ServerRequestsListener
	
	@Override
	public synchronized void onDQUnitInfoReceived(String serial, String objectId, List<Integer> hwModules, List<Integer> drvModules) {
		
		DQLog.d(TAG, "DQUnit info received (serial: {} , DQObject ID: {})", serial, objectId);
		
		// A plain lookup rather than obtain; the unit is expected to exist from discovery.
		DQUnit unit = SharedObjects.MAIN_INSTANCE.getDQUnitFromSerial(serial);
		
		if(unit != null) {
			// The object id is stored before the module checks, so it stays on the unit even if a
			// later step returns.
			unit.objectId = objectId;
		}
		else { // should never happen
			DQLog.e(TAG, "Received info for nonexistant DQUnit ({})", serial);
			return;
		}
		
		// check to see if unit fulfills hw/drv requirements
		if(!(
				hwModules != null && hwModules.size() > 0
				&&
				drvModules != null && drvModules.size() > 0
				)) {
			
			// Reached when either list is null or empty; the unit keeps no modules.
			DQLog.i(TAG, "No suitable HW/DRV module found for DQUnit {} (Obj ID: {})", serial, objectId);
			return;
		}
		
		// Stays null unless a module is registered, available and has an enabled connectivity
		// type; the first such id in server order wins. Example: ids [3, 1] with module 3
		// unavailable selects module 1.
		HardwareModule suitableHwModule = null;
		
		for(Integer hwModuleId: hwModules) {
			 HardwareModule mod = SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(hwModuleId);
			 if(mod != null) {
				 if(mod.isAvailable()) {
					 
					// if user did not explicitly discard it
					if(mod.getDQConnectivityType() != null && mod.getDQConnectivityType().isEnabled) {
						
						DQLog.i(TAG, "HardwareModule {}  (id '{}') was specified by server and it is available, chosing it as preferred", mod.getClass().getName(), hwModuleId);
						
						suitableHwModule = mod;
						break;
					}
					else {
						DQLog.i(TAG, "HardwareModule {} (id '{}') was specified by server and is available but user explicitly disabled it, discarding it", mod.getClass().getName(), hwModuleId);
						continue;
					}
				
					 
					 
				 }
				 else {
					 DQLog.i(TAG, "HardwareModule {} (id '{}') was specified by server but it is not available, discarding it", mod.getClass().getName(), hwModuleId);
				 }
			 }
			 else { // should never happen
				 DQLog.i(TAG, "HwModule with id '{}' was specified by server, but there is no HardwareModule with this id", hwModuleId);
			 }
		}
		
		if(suitableHwModule != null) {
			unit.hardwareModule = suitableHwModule;
			// Registers this instance so the module's connection, data and error events come back
			// here.
			unit.hardwareModule.setListener(this);
		}
		else {
			DQLog.e(TAG, "No preferred hardware module found for DQUnit ({})", serial);
			return;
		}
		
		// only the first driver of the list is used
		Integer drvModuleId = drvModules.get(0);
						
		// Only the first driver id is looked up; if it is not registered there is no fallback to
		// later ids.
		DriverModule driver = SharedObjects.MAIN_INSTANCE.availableDriverModules.get(drvModuleId);
		
		if(driver != null) {
			unit.driverModule = driver;
			unit.driverModule.setListener(this);
		}
		else { // should never happen
			DQLog.e(TAG, "No preferred driver module found for DQUnit ({})", serial);
			return;
		}
		
		// The driver is told about the unit before the object's readiness is checked, so it can
		// start work while object info is still pending.
		DQObject obj = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(objectId);
		
		unit.driverModule.onDQUnitAvailable(unit);
		
		if(!obj.isReady()) {
			// A not-ready object triggers an object info request, and the discovery is not
			// announced now.
			ServerRequests.MAIN_INSTANCE.getDQObjectInfoForId(objectId);
			return;
		}

		DQManager.MAIN_INSTANCE.onNewObjectDiscovered(obj);
		
	}

	@Override
	public synchronized void onDQObjectInfoReceived(DQObject object) {
		
		DQLog.d(TAG, "DQObject info received (id: {}, name: {}, lat: {}, lon: {})",
				object.getObjectId(), object.getName(), object.getLat(), object.getLon());
		
		// The registered instance is looked up and announced rather than the object passed in.
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(object.getObjectId());
		
		if(obj != null) {
			DQManager.MAIN_INSTANCE.onNewObjectDiscovered(obj);
		}
		else { // should never happen
			DQLog.wtf(TAG, "Received info for nonexistant DQObject ({})", object.getObjectId());
		}
		
	}

	@Override
	public void onRequestErrorForSerial(String serial, DQError error) {
		
		// On timeout the unit is dropped from the register, so a later discovery of the serial
		// starts again; other error codes are only logged.
		if(error.code == DQError.E_TIMEOUT) {
			DQLog.d(TAG, error.description);
			
			SharedObjects.MAIN_INSTANCE.removeDQUnitFromRegister(serial);
			
			DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT, "Requesting info for serial "+serial));
		}
		else {
			DQLog.wtf(TAG, "Unhandled error: {} (code {})", error.description, error.code);
		}	
	}

	@Override
	public void onRequestErrorForDQObjectId(String objectId, DQError error) {
		
		if(error.code == DQError.E_TIMEOUT) {
			DQLog.d(TAG, error.description);
			
			// Same handling for object requests: a timeout drops the object from the register and
			// reports a timeout error.
			SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(objectId);
			
			DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT, "Requesting info for object "+objectId));
		}
		else {
			DQLog.wtf(TAG, "Unhandled error: {} (code {})", error.description, error.code);
		}	
	}
	
	// posts the listener call on the callback thread, if a listener is set
	private void dispatchCallback(DQObject obj, FunctionalUtils.Consumer<DQObjectListener> eventCall) {
		
		// Read once, so the posted call goes to the listener present at dispatch time.
		DQObjectListener listener = obj.listener;
		if(listener == null) return;
		
		// Listener calls run one at a time, in post order, on the dedicated handler thread rather
		// than the caller's thread. obj.listener is read when the call is posted, so a listener
		// cleared in between still gets the calls posted for it.
		mCallbackHandler.post(() -> eventCall.accept(listener));
	}

	@Override
	public void onFirmwareWritten() {
		// The firmware write callbacks are passed straight through to DQManager.
		DQManager.MAIN_INSTANCE.onFirmwareWritten();
	}

	@Override
	public void onWriteCompletedWithError(Error e) {
		DQManager.MAIN_INSTANCE.onWriteCompletedWithError(e);
	}

	@Override
	public void onWriteProgress(int currentOffset, int totalBytes) {
		DQManager.MAIN_INSTANCE.onWriteProgress(currentOffset, totalBytes);
	}

}
