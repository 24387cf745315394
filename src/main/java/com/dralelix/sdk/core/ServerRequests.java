package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the pending info requests for DQ units and DQ objects.
 */
enum ServerRequests {
    /**
     * The enum constant is the single instance. Its constructor starts the handler thread once.
     */
    MAIN_INSTANCE; // singleton

    private static String TAG = "ServerRequests";

    /**
     * It notifies the results of the requests
     */
    ServerRequestsListener listener;

    /**
     * Ids of the requests still pending
     */
    CopyOnWriteArrayList<String> dqUnitsPendingRequests;
    CopyOnWriteArrayList<String> dqObjectsPendingRequests;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private static class InfoRequestRunnable implements Runnable {
        private final WeakReference<String> mSerial;
        private final WeakReference<ServerRequestsListener> mListener;

        InfoRequestRunnable(String serial, ServerRequestsListener serverListener) {
            mSerial = new WeakReference<>(serial);
            mListener = new WeakReference<>(serverListener);
        }

        /**
         * Removes the serial from the pending list before notifying, so the same serial can be
         * requested again from then on. If the listener has been collected, the result is dropped.
         */
        @Override
        public void run() {
            if (mSerial != null && mSerial.get() != null) {
                String sid = mSerial.get();

                ServerRequests.MAIN_INSTANCE.dqUnitsPendingRequests.remove(sid);

                ArrayList<Integer> dralelixSdkRangePlatform = new ArrayList<>();
                ArrayList<Integer> dralelixSdkRangeProtocol = new ArrayList<>();

                // fixed ranges
                dralelixSdkRangePlatform.add(Defs.HWID_BLE);
                dralelixSdkRangePlatform.add(Defs.HWID_BT21);

                dralelixSdkRangeProtocol.add(Defs.DMID_DRALELIX_V2);

                if (mListener != null && mListener.get() != null) {
                    // The serial is passed as both of the first two arguments.
                    mListener.get().onDQUnitInfoReceived(sid, sid, dralelixSdkRangePlatform, dralelixSdkRangeProtocol);
                }

            }
        }
    }

    /**
     * The listener for configuration requests
     */
    class ObjectConfigurationRequestListener implements ConfigurationRequestListener {

        public ObjectConfigurationRequestListener() {
        }

        @Override
        public void onConfigurationReceived(DQUnit dqUnit, String json) {

            // update info for DQ object
            DQObject dqObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(dqUnit.serial);

            if (dqObject != null) {
                // The JSON is cached only when it parsed and was applied to an existing object.
                // Otherwise the request fails as one that got no answer (DQError(E_TIMEOUT)).
                boolean dqObjectInfoUpdatedOrNotSameInfo = updateObjectInfoFromJSON(dqObject.getObjectId(), json);

                if (dqObjectInfoUpdatedOrNotSameInfo) {
                    DQLog.i(TAG, "caching info for object with id '" + dqUnit.serial + "'");

                    // cache this version
                    SharedObjects.MAIN_INSTANCE.saveToCache("DQObject-" + dqUnit.serial, json);
                } else {
                    listener.onRequestErrorForDQObjectId(dqUnit.serial, new DQError(DQError.E_TIMEOUT));
                }
            }
        }

        @Override
        public void onConfigurationRequestFailed(DQUnit dqUnit, DQError error) {
            String sid = dqUnit.serial;

            // Reports DQError(E_TIMEOUT) only while the id is still pending, so a request that is no
            // longer pending fails silently.
            if (dqObjectsPendingRequests.contains(sid)) {
                dqObjectsPendingRequests.remove(sid);

                listener.onRequestErrorForDQObjectId(sid, new DQError(DQError.E_TIMEOUT));
            }
        }
    }

    ServerRequests() {

        // Results go to CoreLogic's single instance.
        listener = CoreLogic.MAIN_INSTANCE;

        dqUnitsPendingRequests = new CopyOnWriteArrayList<>();
        dqObjectsPendingRequests = new CopyOnWriteArrayList<>();

        mHandlerThread = new HandlerThread("com.dralelix.sdk.core.ServerRequests.mHandlerThread");

        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
    }


    /**
     * Get the dralelix sdk ranges (info) for the discovered DQUnit.
     * <p>The ranges are fixed and delivered to the listener asynchronously.</p>
     *
     * @param urn - a specific id for the dq unit
     */
    boolean getDQUnitInfoForSerial(String urn) {

        // Returns false for a serial that already has a pending request.
        if (!dqUnitsPendingRequests.contains(urn)) {//checking if we are asking again
            dqUnitsPendingRequests.add(urn);

            // to avoid java.lang.NullPointerException
            int retries = 0;
            // Waits in 100 ms steps while the handler is unset. After about 11 sleeps, roughly 1.1
            // s, or on interrupt, it unmarks the serial and returns false.
            while (mHandler == null) {
                try {
                    //Wait 100ms and Try again
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    dqUnitsPendingRequests.remove(urn);

                    e.printStackTrace();

                    return false;
                }

                if (retries >= 10 && mHandler == null) {
                    dqUnitsPendingRequests.remove(urn);
                    return false;
                }

                retries += 1;
            }

            // fake a delay of 10ms
            mHandler.postDelayed(new InfoRequestRunnable(urn, listener), 10);

            return true;

        } else {
            return false;
        }
    }

    boolean getDQObjectInfoForId(String urn) {

        // Returns false when the id already has a pending request. Otherwise it returns true,
        // whether the cache or the server is used.
        if (!dqObjectsPendingRequests.contains(urn)) {//checking if we are asking again
            dqObjectsPendingRequests.add(urn);

            DQUnit dqUnit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(urn);

            // get the cached version
            String json = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + urn);

            // On a cache miss or a failed parse, the cache entry is removed and a server request
            // is made, with the id marked pending again.
            if (json == null || !updateObjectInfoFromJSON(urn, json)) {
                DQLog.i(TAG, "no info found for object with id '" + urn + "' (or error occurred while reading/parsing it). Asking server");

                SharedObjects.MAIN_INSTANCE.deleteCache("DQObject-" + urn);
                dqObjectsPendingRequests.addIfAbsent(urn);

                ConfigurationRequestListener configRequestListener = new ObjectConfigurationRequestListener();
                ConfigurationRequest request = new ConfigurationRequest(dqUnit, configRequestListener);

                request.performRequest();

            } else {
                DQLog.i(TAG, "using cached info for object with id '" + urn + "'");
            }

            return true;

        } else {
            return false;
        }

    }


    /**
     * Clears the pending mark first, whether or not the update then succeeds. Returns false when
     * no object has this id or the JSON does not parse.
     */
    boolean updateObjectInfoFromJSON(String dqObjectId, String json) {

        dqObjectsPendingRequests.remove(dqObjectId);

        DQObject dqObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(dqObjectId);

        if (dqObject != null && ConfigurationJSONV1ParsingUtilities.updateDQObjectInfoFromJSON(dqObject, json)) {
            listener.onDQObjectInfoReceived(dqObject);
            return true;

        } else {
            return false;
        }
    }

}
