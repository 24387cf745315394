/*
 * Central singleton front end of the SDK: it forwards configuration, discovery control, cache,
 * token and module calls to the shared SharedObjects and AuthHelper singletons, and relays events
 * from the core to one registered DQManagerListener. Most events are posted to a private
 * HandlerThread, so the listener runs on that single background thread in posting order rather
 * than on the caller's thread. onFirmwareWritten, onWriteProgress and onWriteCompletedWithError
 * are the exceptions and call the listener synchronously. startDiscovering and stopDiscovering act
 * only on the enabled discoverer set, which the two enable methods replace.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public enum DQManager {
	
	MAIN_INSTANCE;
	
	private final String TAG = "DQManager";
	
	/**
	 * Dedicated thread for listener callbacks, started in the constructor and not quit anywhere
	 * here, so it lives as long as the enum constant.
	 */
	private HandlerThread mHandlerThread;
	/**
	 * Bound to mHandlerThread's looper; runnables posted here run one at a time, so posted
	 * callbacks never overlap each other.
	 */
	private Handler mCallbackHandler;

	/**
	 * Single listener slot; a new setListener call replaces the previous listener. Event methods
	 * copy it into a local before posting, so an event already queued still reaches the listener
	 * that was set when it was posted, even after a later setListener(null).
	 */
	private DQManagerListener listener;
	
	/**
	 * Runs once when the enum constant is initialized, so the callback thread exists before any
	 * event method can post to it.
	 */
	DQManager() {
		mHandlerThread = new HandlerThread(
				"com.dralelix.sdk.core.DQManager.mHandlerThread");
		mHandlerThread.start();
		mCallbackHandler = new Handler(mHandlerThread.getLooper());
	}
	
	void setDeveloperKey(String developerKey){
		SharedObjects.MAIN_INSTANCE.setDeveloperKey(developerKey);
	}

	void setDeveloperKeyBootloader(String developerKey){
		SharedObjects.MAIN_INSTANCE.setDeveloperKeyBootloader(developerKey);
	}
	
	/**
	 * Passing null clears the listener but leaves the application context previously stored in
	 * SharedObjects untouched; a non-null listener is asked for its context immediately.
	 */
	public void setListener(DQManagerListener listener) throws DQNullContextException {
		this.listener = listener;
		if (listener != null) {
			SharedObjects.MAIN_INSTANCE.setAppCtx(listener.provideApplicationContext());
		}
	}

	/* DISCOVERY */

	public void enableOnlyDiscoverers(SparseArray<? extends Class<?>> discoverersToEnable) {
		// Replaces the whole enabled set, so discoverers enabled earlier but not listed here are
		// dropped; only the map values are used, the keys serve only for iteration. Example: given
		// classes A and B where only an A instance is available, that A instance is reused and B
		// is constructed with CoreLogic.MAIN_INSTANCE as its listener; both go in under their own
		// identifiers.
		SharedObjects.MAIN_INSTANCE.enabledDiscoverers = new SparseArray<Discoverer>();
		for (int i = 0; i < discoverersToEnable.size(); i++) {
			
			Discoverer discToEnable = null;
			Class<?> classToEnable = discoverersToEnable.get(discoverersToEnable.keyAt(i));
			
			// Any exception from the lookup, reflection or construction skips just this class; the
			// loop goes on with the next one.
			try {
				//searches the available discoverers for the discoverer to enable
				for (int j = 0; j < SharedObjects.MAIN_INSTANCE.availableDiscoverers.size(); j++) {
					Discoverer nextDisc = SharedObjects.MAIN_INSTANCE.availableDiscoverers.get(SharedObjects.MAIN_INSTANCE.availableDiscoverers.keyAt(j));
					if (nextDisc.getClass().equals(classToEnable)) {
						discToEnable = nextDisc;
						break;
					} 
				}
				//creates a new instance of the discoverer to enable if it isn't among the available ones
				if (discToEnable == null) {
					// Needs a public-or-declared constructor taking a DiscovererListener; the cast
					// fails if the class is not a Discoverer.
					discToEnable = (Discoverer) classToEnable.getDeclaredConstructor(
							DiscovererListener.class).newInstance(CoreLogic.MAIN_INSTANCE);
				}
				//adds the discoverer to the enabled ones
				if (SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(discToEnable.getIdentifier()) != null) {
					//this discoverer type is already enabled
					continue;
				} else {
					// Entries are keyed by getIdentifier, so when two classes report the same
					// identifier the one met first in the key order of discoverersToEnable is kept
					// and the later one skipped.
					SharedObjects.MAIN_INSTANCE.enabledDiscoverers.put(discToEnable.getIdentifier(), discToEnable);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void enableAllDiscoverers() {
		// Shallow copy of the available map: the enabled set gets its own array, so later puts or
		// removals in either map don't affect the other, but both hold the same Discoverer
		// instances.
		SharedObjects.MAIN_INSTANCE.enabledDiscoverers = 
				SharedObjects.MAIN_INSTANCE.availableDiscoverers
				.clone();
	}
	
	public void startDiscovering() {
		DQLog.d(TAG, "startDiscovering()");
		for (int i = 0; i < SharedObjects.MAIN_INSTANCE.enabledDiscoverers.size(); i++) {
			Discoverer discoverer = SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(SharedObjects.MAIN_INSTANCE.enabledDiscoverers.keyAt(i));
			// Discoverers with no connectivity type, or whose type is not enabled, are skipped
			// rather than started.
			if (discoverer.getDQConnectivityType() != null && discoverer.getDQConnectivityType().isEnabled) {
				discoverer.startDiscovering();
			}
		}
	}
	
	public void stopDiscovering() {
		DQLog.d(TAG, "stopDiscovering()");
		for (int i = 0; i < SharedObjects.MAIN_INSTANCE.enabledDiscoverers.size(); i++) {
			// Unlike startDiscovering, stops every enabled discoverer without checking its
			// connectivity type.
			SharedObjects.MAIN_INSTANCE.enabledDiscoverers.get(SharedObjects.MAIN_INSTANCE.enabledDiscoverers.keyAt(i)).stopDiscovering();
		}
	}
	
	/* NOTIFICATION */
	
	void onNewObjectDiscovered(final DQObject dqObject) {
		DQLog.d(TAG, "onNewObjectDiscovered(): {}", dqObject.getObjectId());
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			// Posting keeps the listener off the caller's thread; the same dqObject reference is
			// handed over, so the listener sees its state at run time, not at post time.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onNewObjectDiscovered(dqObject);
				}
			});
		}
	}

	void onDiscoveryError(final DQError e) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDiscoveryError(e);
				}
			});
		}
	}
	
	/* DELIVERY */

	void onObjectConnected(final DQObject dqObject) {
		DQLog.d(TAG, "onObjectConnected(): {}", dqObject.getObjectId());
		for (DQProperty p : dqObject.getPropertiesByName().values()) {
			DQLog.d(TAG, "  " + p.getName() + " (" + (p.getDralelixUnit().connected ? "Available" : "NotAvailable") + ")");
		}
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onObjectConnected(dqObject);
				}
			});
		}
	}

	/**
	 * Calls the listener directly on the caller's thread, unlike the posted events, and reads the
	 * field without taking a local copy.
	 */
	void onFirmwareWritten() {
		if (listener != null) {
			listener.onFirmwareWritten();
		}
	}

	void onObjectDisconnected(final DQObject dqObject) {
		// A disconnect without an error only triggers onObjectDisconnected on the listener.
		onObjectDisconnected(dqObject, null);
	}

	void onObjectDisconnected(final DQObject dqObject,
							  final DQError error) {
		if (error != null) {
			DQLog.e(TAG, "onObjectDisonnected(): " + dqObject.getObjectId() + " (" + error.description + ")");
		} else {
			DQLog.d(TAG, "onObjectDisonnected(): " + dqObject.getObjectId());
		}
		for (DQProperty p : dqObject.getPropertiesByName().values()) {
			DQLog.d(TAG, "  " + p.getName() + " (" + (p.getDralelixUnit().connected ? "Available" : "NotAvailable") + ")");
		}
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Both calls share one runnable, so onErrorOccurred follows
					// onObjectDisconnected with no other posted callback in between.
					listener.onObjectDisconnected(dqObject);
					if (error != null) {
						listener.onErrorOccurred(error);
					}
				}
			});
		}
	}

	void onObjectConnectionFail(final DQObject dqObject,
								final DQError error) {
		DQLog.e(TAG, "DQObject (" + dqObject.getObjectId() + ") failed connection (" + error.description + ")");
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onObjectConnectionFail(dqObject, error);
				}
			});
		}
	}

	void onObjectPropertiesUpdated(final DQObject dqObject) {
		DQLog.d(TAG, "onObjectPropertiesUpdated(): " + dqObject.getObjectId());
		for (DQProperty p : dqObject.getPropertiesByName().values()) {
			DQLog.d(TAG, "  " + p.getName() + " (" + (p.getDralelixUnit().connected ? "Available" : "NotAvailable") + ")");
		}
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onObjectPropertiesUpdated(dqObject);
				}
			});
		}
	}

	void onDataReceived(final DQObject obj,
						final Map<DQProperty, List<DQData>> propertiesUpdate) {
		for (DQProperty p : propertiesUpdate.keySet()) {
			// Logs every data item before posting; the listener receives the same map instance
			// passed in here.
			for (DQData data : propertiesUpdate.get(p)) {
				DQLog.d(TAG, data.getStringValue());
			}
		}
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDataReceived(obj, propertiesUpdate);
				}
			});
		}
	}

	void onDataReceived(final DQObject obj,
						final List<Pair<DQProperty, DQData>> updateSequence) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDataReceived(obj, updateSequence);
				}
			});
		}
	}

	void onDataReceived(final DQObject object,
						final int bytesToQueue, final Date lastUpdate) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDataReceived(object, bytesToQueue, lastUpdate);
				}
			});
		}
	}

	public void onDataReceived(final DQObject object, final byte[] rawPayload) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDataReceived(object, rawPayload);
				}
			});
		}
	}

	void onRequestACKed(final DQObject obj,
						final DQRequest request) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Any request type other than WRITE is treated as a command: the request must
					// then be a DQCommandRequest, or the cast throws on the callback thread.
					if (request.getRequestType() == DQRequestType.WRITE) {
						listener.onWriteRequestACKed(obj,
								((DQWriteRequest) request)
										.getPropertiesAndDatas());
					} else {
						listener.onCommandRequestACKed(obj,
								request.getRequestType(),
								((DQCommandRequest) request).getProperties());
					}
				}
			});
		}
	}

	void onRequestACKError(final DQObject obj,
						   final DQRequest request, final DQError error) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					// Same dispatch by request type as onRequestACKed, with the error passed along
					// to either callback.
					if (request.getRequestType() == DQRequestType.WRITE) {
						listener.onWriteRequestACKError(obj,
								((DQWriteRequest) request)
										.getPropertiesAndDatas(), error);
					} else {
						listener.onCommandRequestACKError(obj,
								request.getRequestType(),
								((DQCommandRequest) request).getProperties(),
								error);
					}
				}
			});
		}
	}

	/* UTILITIES */

	public Collection<DQObject> knownObjects() {
		return SharedObjects.MAIN_INSTANCE.getAllDQObjects();
	}
	
	public void clearObjectsCache() {
		SharedObjects.MAIN_INSTANCE.deleteCache();
	}

	/**
	 * Synchronized on the enum constant, so concurrent callers enter DataUploadRequest.uploadData
	 * one at a time.
	 */
	public synchronized long uploadData(
			final DQDataUploadRequestListener listener, final DQObject obj,
			final DQProperty property, final DQData data, final boolean shouldReplaceMostRecentRequest) {
		return DataUploadRequest.uploadData(listener, obj, property, data,
				shouldReplaceMostRecentRequest);
	}

	/**
	 * Runs synchronously on the caller's thread, like onFirmwareWritten.
	 */
	public void onWriteProgress(int progress, int max) {
		if (listener != null) {
			listener.onWriteProgress(progress, max);
		}
	}

	void onErrorOccurred(final DQError e) {
		final DQManagerListener listener = this.listener;
		if (listener != null) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onErrorOccurred(e);
				}
			});
		}
	}
	
	/* ACCESS TOKEN HANDLING */

	public boolean setOAuthAccessToken(String oAuthAccessToken, long validityPeriod) {
		return AuthHelper.MAIN_INSTANCE.setOAuthAccessToken(oAuthAccessToken, validityPeriod);
	}
	
	public boolean resetOAuthAccessToken() {
		// Cached objects are removed only after the token reset succeeds; on failure nothing else
		// changes and false is returned.
		if (!AuthHelper.MAIN_INSTANCE.resetOAuthAccessToken()) {
			return false;
		}
		SharedObjects.MAIN_INSTANCE.removeAllObjects();
		return true;
	}
	
	/* DRIVER MODULES HANDLING */

	public boolean loadModule(Class<?> moduleToLoad) {
		return SharedObjects.MAIN_INSTANCE.loadModule(moduleToLoad);
	}
	
	public boolean updatePropertiesForUnit(DQUnit dqUnit) {
		// Only units driven by a DraleLixIODriverModule are refreshed. Any other unit returns false
		// with nothing changed.
		if (dqUnit.driverModule instanceof DraleLixIODriverModule) {
			// The unit's existing properties are removed from its object before the cache is read,
			// so afterwards they come only from the JSON cached under "DQObject-" plus the unit's
			// serial.
			SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(dqUnit.serial).removeAllProperties(dqUnit);
			String propertiesJSON = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + dqUnit.serial);
			return ((DraleLixIODriverModule) dqUnit.driverModule).updateDraleLixUnitWithPropertiesFromJSON(dqUnit, propertiesJSON);
		}
		return false;
	}


	/**
	 * Synchronous, like onWriteProgress; the Error is passed through unchanged.
	 */
	public void onWriteCompletedWithError(Error e) {
		if (listener != null) {
			listener.onWriteCompletedWithError(e);
		}
	}
	/* SDK VERSION */

	public String getSdkVersion() {
		return Defs.SDK_VERSION;
	}
}
