/*
 * Finds DraleLix units by Bluetooth LE scanning and reports each unit's serial and device handle
 * to the DiscovererListener. startDiscovering checks Bluetooth through initializeBluetooth, ends
 * any running session, arms stopTimer on a new Handler and starts the scan. stopDiscovering stops
 * the scan and drops the handler and its timer. The scan is delegated to a MyBLEDiscovery strategy
 * picked in the constructor, whose callback parses advertising data into a 16-character serial.
 * Below API 18 the strategy is null, and start and stop do nothing.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers DraleLix units over Bluetooth LE.
 */
class BLEDiscoverer extends Discoverer {
    private static final String TAG = "BLEDiscoverer";
    /**
     * The scanning strategy; when it is null, start and stop return at once.
     */
    private MyBLEDiscovery bleDiscoverer;

    //How long a single discovery session lasts before it is stopped
    private static final int TIME_DISCOVERING = 1000 * 30;

    /**
     * Created by each start to run stopTimer; it is built with no Looper argument, so it posts to
     * the thread that called startDiscovering.
     */
    private Handler mHandler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;

    BLEDiscoverer(DiscovererListener listener) {
        super(listener);

        // JELLY_BEAN_MR2 is API 18, the level that the legacy startLeScan API in BLEDiscovery
        // needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            bleDiscoverer = new BLEDiscovery();
        else {
            DQLog.e(TAG, "Will not use BLE since Android API < 18");
            bleDiscoverer = null;
        }
    }

    @Override
    public void startDiscovering() {
        _startDiscovering();
    }

    private void _startDiscovering() {
        //Do not start BLE scanning if previous version of Android API does not support it...
        if (bleDiscoverer == null)
            return;

        // Initialization runs only while no manager is cached; once a manager is stored, later
        // calls skip the feature, adapter and enabled checks here, and BLEDiscovery checks the
        // adapter itself.
        if (mBluetoothManager == null && !initializeBluetooth())
            return;

        // A start during a live session first cancels the old timer and stops the old scan, so the
        // old timer cannot end the new session early.
        if (mHandler != null) {
            mHandler.removeCallbacks(stopTimer);
            stopDiscovering();
        }

        mHandler = new Handler();
        // After 30,000 ms the timer calls stopDiscovering, unless a stop or restart removes it
        // first.
        mHandler.postDelayed(stopTimer, TIME_DISCOVERING);

        bleDiscoverer.startDiscovery();
    }

    @Override
    public void stopDiscovering() {
        _stopDiscovering();
    }

    private void _stopDiscovering() {
        //Do not stop BLE scanning if previous version of Android API does not support it...
        if (bleDiscoverer == null)
            return;

        // This uses the same lazy initialization as start, so a stop before any successful
        // initialization may report an error to the listener and return without touching the scan.
        if (mBluetoothManager == null && !initializeBluetooth())
            return;

        bleDiscoverer.stopDiscovery();
        // A null handler tells the next start that there is no session to stop, so the stopped
        // session's stopTimer goes with it.
        if (mHandler != null)
            mHandler.removeCallbacks(stopTimer);
        mHandler = null;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        // Identifier HWID_BLE keeps this discoverer apart from Bluetooth21Discoverer (HWID_BT21).
        return Defs.HWID_BLE;
    }

    /**
     * Checks in order for an app context, the BLE system feature, a BluetoothManager, an adapter,
     * and an enabled adapter. The first failing check returns false. Every check after the context
     * reports a DQError to the listener: E_UNSUPPORTED, or E_NOTENABLED when Bluetooth is off. A
     * missing context only prints a stack trace. A manager obtained earlier is kept, but the
     * adapter is fetched again on each call.
     */
    private boolean initializeBluetooth() {
        Context ctx = null;
        try {
            ctx = SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }

        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth LE not supported."));
            return false;
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager == null) {
                DQLog.e(TAG, "Unable to initialize BluetoothManager.");
                listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to initialize BluetoothManager."));
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to obtain a BluetoothAdapter."));
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            DQLog.e(TAG, "Bluetooth not enabled.");
            listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth LE"));
            return false;
        }

        return true;
    }

    /**
     * The task that will be executed after TIME_DISCOVERING ms
     * when discoverying using Bluetooth LE.
     */
    private Runnable stopTimer = new Runnable() {
        @Override
        public void run() {
            stopDiscovering();
        }
    };

    private interface MyBLEDiscovery {
        void startDiscovery();

        void stopDiscovery();
    }

    /**
     * BLE discovery using the legacy LeScanCallback API (Android 18+)
     */
    @TargetApi(18)
    private class BLEDiscovery implements MyBLEDiscovery {
        @Override
        public void startDiscovery() {
            DQLog.d(TAG, "BLEDiscovery - startDiscovery");
            // The check covers both an adapter that was never obtained and Bluetooth switched off
            // since then; in either case nothing is scanned and no error is reported.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopDiscovery() {
            DQLog.d(TAG, "BLEDiscovery - stopDiscovery");
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        /**
         * The legacy scan has no filter, so every advertisement nearby arrives here, and only
         * those matching a fixed byte layout are kept.
         */
        private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // At least 31 bytes are needed because the checks below read up to index 30 and
                // the serial copy reads indices 13 through 28.
                if (scanRecord == null || scanRecord.length < 31)
                    return;

                // Byte 4 must be 0x09, byte 10 must be 0xff and byte 30 must be 0x06 before the
                // four bytes at indices 5 to 8 are read as the name.
                if (scanRecord[4] == (byte) 0x09 &&  //filter on bluetooth's name (name start from byte 5 and have len 4)
                        (scanRecord[10] & 0xff) == 0xff && //Manufacturer Specific data
                        scanRecord[30] == (byte) 0x06) { //Device UUID
                    String name = new String(scanRecord, 5, 4);

                    if (name.equals("DQIO")) {
                        // The serial is stored byte-reversed in indices 13 to 28. The loop swaps
                        // index i with 15 - i for i = 0..7, so b0..b15 become b15..b0: i = 0 swaps
                        // 0 and 15, and i = 7 swaps 7 and 8.
                        byte serialBytes[] = new byte[16];
                        System.arraycopy(scanRecord, 13, serialBytes, 0, 16);
                        byte tmp;
                        for (int i = 0; i < 8; i++) {
                            tmp = serialBytes[i];
                            int index = 15 - i;
                            serialBytes[i] = serialBytes[index];
                            serialBytes[index] = tmp;
                        }

                        // The serial is decoded with the platform default charset, and repeated
                        // advertisements from one unit are all passed on, because nothing here
                        // remembers earlier results.
                        String serial = new String(serialBytes, 0, 16);
                        DQLog.d(TAG, "BLEDiscovery - found new device with serial: " + serial);
                        listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(device));
                    }
                }
            }
        };
    }

    /**
     * BLE discovery using the BluetoothLeScanner API (Android 21+)
     */
    @TargetApi(21)
    private class BLEDiscoveryLollipop implements MyBLEDiscovery {
        /**
         * Fetched on the first start and kept; if the adapter returns none, E_GENERIC is reported
         * and no scan starts.
         */
        private BluetoothLeScanner leScanner;

        @Override
        public void startDiscovery() {
            DQLog.d(TAG, "BLEDiscoveryLollipop - startDiscovery");
            if (leScanner == null && mBluetoothAdapter != null) {
                leScanner = mBluetoothAdapter.getBluetoothLeScanner();

                if (leScanner == null) {
                    DQLog.e(TAG, "Unable to obtain a BluetoothLeScanner");
                    listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Unable to obtain a BluetoothLeScanner"));
                    return;
                }
            }

            // The platform filters by advertised name and service UUID, so the callback sees only
            // matching units; a report delay of 0 delivers each result at once instead of in
            // batches.
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setDeviceName("DQIO");
            filterBuilder.setServiceUuid(ParcelUuid.fromString("88FE7F19-B739-4029-909B-38A74465DD7B"));
            List<ScanFilter> scanFilter = new ArrayList<ScanFilter>();
            scanFilter.add(filterBuilder.build());

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setReportDelay(0L);
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            if (mBluetoothAdapter.isEnabled()) {
                leScanner.startScan(scanFilter, settingsBuilder.build(), leScanCallback);
            }
        }

        @Override
        public void stopDiscovery() {
            DQLog.d(TAG, "BLEDiscoveryLollipop - stopDiscovery");
            if (leScanner != null && mBluetoothAdapter.isEnabled()) {
                leScanner.stopScan(leScanCallback);
            }
        }

        private ScanCallback leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                if (result.getScanRecord() == null)
                    return;

                // The serial comes from the manufacturer-specific data stored under id 0xBBBB.
                // Fewer than 16 bytes means no report, and any bytes past the sixteenth are
                // ignored.
                byte[] bytes = result.getScanRecord().getManufacturerSpecificData(0xBBBB);
                if (bytes == null || bytes.length < 16)
                    return;

                // The first 16 bytes are reversed end to end, the same way as in the legacy
                // callback.
                byte serialBytes[] = new byte[16];
                System.arraycopy(bytes, 0, serialBytes, 0, 16);
                byte temp;
                for (int i = 0; i < 8; i++) {
                    temp = serialBytes[i];
                    int index = 15 - i;
                    serialBytes[i] = serialBytes[index];
                    serialBytes[index] = temp;
                }
                String serial = new String(serialBytes, 0, 16);
                DQLog.d(TAG, "BLEDiscoveryLollipop - found new device with serial: " + serial);
                listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(result.getDevice()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                DQLog.e(TAG, "BLEDiscoveryLollipop - onScanFailed with errorcode " + errorCode);
                // Scan failures are reported with code E_GENERIC; the platform error code
                // appears only in the message.
                listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "onScanFailed with errorcode " + errorCode));
            }
        };
    }
}
