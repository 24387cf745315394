package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Finds Gino units over BLE, drops advertisements that fail the type, company or serial filters,
 * and passes the rest to the listener given at construction.
 */
class GinoDiscoverer extends Discoverer implements DiscovererListener, ConnectionContract.CompanyIdentifierStore {

    private static final String TAG = "GinoDiscoverer";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Handler mHandler;
    private MyBLEDiscovery bleDiscoverer;
    /**
     * Scan length in milliseconds: a scan stops on its own after 30 s unless it is restarted
     * first.
     */
    private static final int TIME_DISCOVERING = 30000;
    private Runnable stopTimer = this::stopDiscovering;
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;
    /**
     * Keyed by serial. The first BluetoothDevice seen for a serial is kept and returned for every
     * later packet with that serial.
     */
    private final Map<String, BluetoothLEIdentifier> knownBluetoothLEIdentifiers = new ConcurrentHashMap<>();
    private ConnectionContract.Advertisement advertisementRequested;
    /**
     * An empty set accepts every company. startDiscovering only adds to it and never removes
     * entries.
     */
    private Set<Integer> supportedCompanies = new HashSet<>(); //none by default
    /**
     * 0 turns the filter off. Otherwise only serials equal to Integer.toHexString of this value
     * pass, which is lowercase with no leading zeros (0x1A2B gives "1a2b").
     */
    public static int DEV_targetSerialNumber = 0;
    /**
     * The discoverer does not keep the delegate alive. Once it is gone, startDiscovering keeps the
     * filters set by earlier calls.
     */
    private final WeakReference<GinoConfigurationDelegate> configurationDelegateRef;

    GinoDiscoverer(DiscovererListener listener, GinoConfigurationDelegate configurationDelegate) {
        super(listener);
        this.configurationDelegateRef = new WeakReference<>(configurationDelegate);
        bleDiscoverer = new CompatDiscoveryLollipop();
    }

    @Override
    public void startDiscovering() {
        if (configurationDelegateRef.get() != null) {
            supportedCompanies.clear();
            supportedCompanies.addAll(configurationDelegateRef.get().getScanIncludedCompanies());
            this.advertisementRequested = configurationDelegateRef.get().getAdvertisement();
        }
        _startDiscovering();
    }

    private void _startDiscovering() {
        if (bleDiscoverer == null) return;
        // Bluetooth is set up lazily on first use. initializeBluetooth has already reported any
        // failure to the listener.
        if (mBluetoothManager == null && !initializeBluetooth()) return;
        // A restart first cancels the pending timer and stops the running scan, so there is at
        // most one scan and one stop timer at a time.
        if (mHandler != null) {
            mHandler.removeCallbacks(stopTimer);
            stopDiscovering();
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        mHandler = new Handler();
        mHandler.postDelayed(stopTimer, TIME_DISCOVERING);
        bleDiscoverer.startDiscovery();
    }

    @Override
    public void stopDiscovering() {
        _stopDiscovering();
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        return GinoSupportUtils.BLE_IDENTIFIER;
    }

    private void _stopDiscovering() {
        if (bleDiscoverer == null) return;
        if (mBluetoothManager == null && !initializeBluetooth()) return;

        bleDiscoverer.stopDiscovery();
        // A null handler means no scan is running, and no stop timer is pending.
        if (mHandler != null) mHandler.removeCallbacks(stopTimer);
        mHandler = null;
    }

    /**
     * Returns true only if the BLE feature, a BluetoothManager, an adapter and an enabled radio
     * are all present. Each failure is reported as E_UNSUPPORTED (E_NOTENABLED when disabled). A
     * missing context is only printed. The manager is cached, but the adapter is read again on
     * every call.
     */
    private boolean initializeBluetooth() {
        Context context;
        try {
            context = SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (Error error) {
            error.printStackTrace();
            return false;
        }catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth LE not supported."));
            return false;
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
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
        if (!mBluetoothAdapter.isEnabled()) { // Check if Bluetooth is enabled
            DQLog.e(TAG, "Bluetooth not enabled.");
            listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth LE"));
            return false;
        }
        return true;
    }

    @Override
    public ConnectionContract.CompanyIdentifier findById(int id) {
        return GinoContract.SupportedCompany.findById(id);
    }

    /**
     * The first 8 bytes are read big-endian as the high half and the next 8 as the low half. Fewer
     * than 16 bytes throws BufferUnderflowException, and extra bytes are ignored.
     */
    public static UUID convertBytesToUUID(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Processes the advertising packet of a detected device, checking if it matches the criteria for a supported Gino device.
     * This method verifies the validity of the advertising data and filters out devices that do not match certain criteria,
     * such as unsupported companies, a different advertisement type or invalid advertisement data.
     *
     * The method uses the `AdvertisingData.parse` function to parse the received data, which can originate from service data
     * or legacy service data. If the parsed data is valid and matches the expected criteria (e.g., correct company ID, advertisement type, and serial number), it notifies the listener of the discovery of a new device.
     */
    private void handleDiscoveryPacket(BluetoothDevice device, byte[] scanRecord, ScanRecord scanRecordSDK18, DiscovererListener listener) {
        // Records shorter than a full 31-byte legacy advertising payload are ignored.
        if (scanRecord == null || scanRecord.length < 31) {
            return;
        }
        String deviceName = device.getName();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

        AdvertisingData advertisingData = AdvertisingData.parse(scanRecordSDK18.getServiceData(), this);

        // parse for legacy service data
        if (advertisingData == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2){
            // Byte 21 is read as the length and byte 22 as the type of an AD structure at a fixed
            // offset. The 16 UUID bytes after it arrive least-significant first, so they are
            // reversed before conversion. A record too short to hold the UUID is left out.
            if(scanRecord.length >= 39 && scanRecord[21] == 0x1E && scanRecord[22] == 0x21){
                byte[] uuidGino = Arrays.copyOfRange(scanRecord, 23, 39);
                // The service data runs from after the UUID to the end of the raw record.
                byte[] ginoLegacyServiceData = Arrays.copyOfRange(scanRecord, 39, scanRecord.length);
                UUID serviceUuid = convertBytesToUUID(ByteUtils.reverseBytes(uuidGino));
                serviceData.put(new ParcelUuid(serviceUuid), ginoLegacyServiceData);
                advertisingData = AdvertisingData.parse(serviceData, this);
            }
        }

        // if data is valid, continue
        if (advertisingData == null || !advertisingData.isValid()) return;

        // BOTH accepts every advertisement type. Any other request must match the parsed type
        // exactly.
        if (this.advertisementRequested != ConnectionContract.Advertisement.BOTH)
            if (advertisingData.advertisementType != advertisementRequested) return;
        if (!supportedCompanies.isEmpty() && !supportedCompanies.contains(advertisingData.companyId.getId())) {
            DQLog.e(TAG, "Unsupported Gino companyId:"+advertisingData.companyId);
            return;
        }

        String serialNumber = advertisingData.serialNumber;
        // DEV: debug to use only one Gino
        if (DEV_targetSerialNumber != 0 && !Integer.toHexString(DEV_targetSerialNumber).equals(serialNumber)) {
            DQLog.e(TAG, "BLEDiscoveryLollipop - DEV SerialNumber does not match, " + "serialNumber:" + serialNumber + " ignored!");
            return;
        }
        // The name from the scan record replaces the name taken from the BluetoothDevice.
        deviceName = scanRecordSDK18.getDeviceName();
        DQLog.d(TAG, "BLEDiscovery - found new device with serial: " + serialNumber + " address:" + device.getAddress());
        // The cached configuration is warmed before the listener hears of the unit.
        GinoSupportUtils.preheatCachedConfiguration(serialNumber, deviceName);
        onDQUnitDiscovered(serialNumber, getOrCreateBluetoothLEIdentifier(serialNumber, device));
    }

    /**
     * Returns the same identifier object for a serial across scans, even if a later packet comes
     * from another device.
     */
    private BluetoothLEIdentifier getOrCreateBluetoothLEIdentifier(String serialNumber, BluetoothDevice device) {
        BluetoothLEIdentifier bleIdentifier = knownBluetoothLEIdentifiers.get(serialNumber);
        if (bleIdentifier == null) {
            bleIdentifier = new BluetoothLEIdentifier(device);
            knownBluetoothLEIdentifiers.put(serialNumber, bleIdentifier);
        }
        return bleIdentifier;
    }

    @Override
    public void onDQUnitDiscovered(String serial, HardwareIdentifier identifier) {
        listener.onDQUnitDiscovered(serial, identifier);
    }

    @Override
    public void onDiscoveryError(DQError error) {
        listener.onDiscoveryError(error);
    }

    private interface MyBLEDiscovery {
        void startDiscovery();

        void stopDiscovery();
    }

    private class CompatDiscoveryLollipop implements MyBLEDiscovery {

        private BluetoothLeScannerCompat leScanner;
        private ScanCallback leScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    DQLog.d(TAG, "BLEDiscoveryLollipop - onScanResult skipped (null scanRecord)");
                    return;
                }
                handleDiscoveryPacket(result.getDevice(), scanRecord.getBytes(), scanRecord, listener);
            }

            @Override
            public void onScanFailed(int errorCode) {
                DQLog.e(TAG, "BLEDiscoveryLollipop - onScanFailed with errorcode " + errorCode);
                // Scanner failures use E_GENERIC as the code; the platform error code
                // appears only in the message.
                listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "onScanFailed with errorcode " + errorCode));
            }
        };


        @Override
        public void startDiscovery() {
            DQLog.d(TAG, "BLEDiscoveryLollipop - startDiscovery");

            // Scan for all BLE devices
            if (leScanner == null) leScanner = BluetoothLeScannerCompat.getScanner();
            if (leScanner == null) {
                DQLog.e(TAG, "Unable to obtain a BluetoothLeScanner");
                listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Unable to obtain a BluetoothLeScanner"));
                return;
            }
            // Non-legacy mode also reports extended advertisements. Low latency and no hardware
            // batching deliver each result as soon as it is seen.
            ScanSettings settings = new ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

            // No filters means every nearby device is reported, and handleDiscoveryPacket does all
            // the filtering.
            ArrayList<ScanFilter> filters = new ArrayList<>();

            leScanner.startScan(filters, settings, leScanCallback);
        }

        @Override
        public void stopDiscovery() {
            DQLog.d(TAG, "BLEDiscoveryLollipop - stopDiscovery");

            // stopScan is only called while the adapter is enabled.
            if (leScanner != null && mBluetoothAdapter.isEnabled()) {
                leScanner.stopScan(leScanCallback);
            }
        }
    }

}
