/*
 * Runs the same receiver-driven BLE flow without binding an Android service: attachClient creates
 * a GinoBLEClient directly, stores the device and unit, registers the broadcast receiver and
 * connects. While the static flag is set, later connects reuse that client, and detachClient
 * unregisters the receiver and drops it. Only one write characteristic is captured, so
 * sendBootloaderData always returns false. The receiver handles four actions and has no error
 * broadcast.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.DebugUtils;

import java.util.List;

/**
 * Generic BLE module supporting GINO protocol
 */
@Deprecated
class GinoLEHardwareModuleV2 extends HardwareModule {

    /** The TAG name is used when printing to Logs. */
    private static final String TAG =
            "GinoLEHardwareModule";

    /** The ble service. */
    private BLEServiceInterface bleService = null;


    /**
     * Static and shared across instances; attachClient sets it and detachClient clears it. Unlike
     * the service-bound module, connect tests only this flag, not whether bleService is null.
     */
    private static boolean isBLEServiceRunning=false;


    /** The ble device plugged in to this phone. */
    private BluetoothDevice device = null;
    /** the unit linked to the mobile device*/
    private DQUnit unit = null;
    /** Characteristic for communication */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /** Connectivity type */
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;

    /**
     * Instantiates a new BLE module.
     *
     */
    GinoLEHardwareModuleV2() {
    }

    /**
     * Returns false for the same ready unit, an identifier that is not a BLE device, a missing
     * context or a failed attach. Otherwise it returns true after a fresh attach, or the
     * connectDevice result when a client is already running.
     */
    @Override
    public synchronized boolean connect(DQUnit unit) {

        // Reference equality: only the very same ready DQUnit object counts as already connected.
        if ((this.unit == unit) && (unit.isReady())) {

            return false;
        }
        DQLog.i(TAG,"connect");
        DebugUtils.debugLogThread(TAG,"connect");

        HardwareIdentifier hid = GinoSupportUtils.getHardwareIdentifier(unit);

        if (hid != null) {

            if (!(hid instanceof BluetoothLEIdentifier) ||
                    !(hid.getDeviceIdentifier() instanceof BluetoothDevice)) {

                return false;
            }
        } else {

            return false;
        }

        if (!isBLEServiceRunning) {

            try {
                // Probes the context before attaching. getContext wraps DQNullContextException in
                // Error, which is caught here and reported as "Context error".
                getContext();
            }catch (Exception | Error e){
                e.printStackTrace();
                listener.onHardwareError(this, unit, new DQError(DQError.E_GENERIC, "Context error"));
                return false;
            }

            // attachClient stores device and unit immediately, since no asynchronous bind is
            // involved.
            boolean isBound = attachClient(unit, hid);
            if (isBound) {
                DQLog.e(TAG, "Bound to service");
            } else {
                DQLog.e(TAG, "Unable to start BLE service");
                listener.onHardwareError(this, unit, new DQError(DQError.E_GENERIC, "Unable to start BLE service"));
                return false;
            }
        }
        else
        {
            // The cast is guarded by the instanceof checks above.
            device = (BluetoothDevice) hid.getDeviceIdentifier();
            this.unit = unit;

            return bleService.connectDevice(device);
        }

        // Reached only after a successful attach.
        return true;

    }

    /**
     * Turns the checked DQNullContextException into java.lang.Error, so callers catch Error rather
     * than the checked exception.
     */
    Context getContext() throws Error {
        try {
            return SharedObjects.MAIN_INSTANCE.getAppCtx();
        }catch (DQNullContextException e){
            throw new Error(e);
        }

    }

    /**
     * The unit argument is ignored. The receiver stays registered and the client stays set; only
     * detachClient releases them.
     */
    @Override
    public synchronized boolean disconnect(DQUnit unit) {

        if( isBLEServiceRunning){
            bleService.disconnectDevice();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean sendData(DQUnit unit, byte[] data) {

        return sendToDraleLixUnit(data);
    }

    @Override
    public Integer getIdentifier() {
        return GinoSupportUtils.BLE_IDENTIFIER;
    }




    /**
     * Device and unit are stored before connectDevice, and the receiver is registered first so
     * that the connection broadcasts are received. If registration fails, the new client stays
     * assigned but the flag stays false, so the next connect attaches again.
     */
    public boolean attachClient(DQUnit client, HardwareIdentifier parcelable) {

        DQLog.d(TAG,"onClientAttached ");
        DebugUtils.debugLogThread(TAG,"onClientAttached");

        device = (BluetoothDevice) parcelable.getDeviceIdentifier();
        unit = client;

        bleService= new GinoBLEClient();
        // Register for receiving broadcast intents
        try {
            registerGattUpdateReceiver(getContext());
        }catch (Error e){
            e.printStackTrace();
            return false;
        }
        bleService.connectDevice(device);
        isBLEServiceRunning = true;

        return true;
    }

    /**
     * Undoes attachClient. The flag and client are cleared even when unregistering fails for lack
     * of a context.
     */
    public void detachClient() {

        DQLog.d(TAG,"onClientDetached");
        DebugUtils.debugLogThread(TAG,"onClientDetached");

        try {
            getContext().unregisterReceiver(mGattUpdateReceiver);
        } catch (Error e) {
            e.printStackTrace();
        }

        isBLEServiceRunning=false;
        bleService = null;

    }


    /** BroadcastReceiver to receive action from the bleService. */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Actions not listed below are ignored without logging.
        @Override public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            DQLog.d(TAG,"GattUpdateReceiver action:" + action);
            if ( BLEServiceInterface.ACTION_GATT_CONNECTED.equals(action)) {

                gattConnected();

            } else if ( BLEServiceInterface.ACTION_GATT_DISCONNECTED.equals(action)) {

                gattDisconnected();

            } else if (BLEServiceInterface.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                // Captures the write characteristic before reporting the connection, so sends work
                // from onConnection onward.
                gattServicesDiscovered(bleService.getSupportedGattServices());
                listener.onConnection( GinoLEHardwareModuleV2.this, unit);

            } else if (BLEServiceInterface.ACTION_DATA_AVAILABLE.equals(action)) {

                byte[] data = intent.getByteArrayExtra(BLEServiceInterface.EXTRA_DATA);
                gattDataReceived(data);

            }
        }
    };


    /***
     * Intent filter
     *
     * @return the intent filter
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Must list exactly the actions onReceive handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEServiceInterface.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private void registerGattUpdateReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Logs the GATT connection; the listener is notified once services are discovered.
     */
    private void gattConnected() {
        DQLog.d(TAG,"gattConnected");
    }

    /**
     * Notifies the listener of the disconnection and clears the current unit.
     */
    private void gattDisconnected() {
        DQLog.d(TAG,"gattDisconnected");
        listener.onDisconnection( GinoLEHardwareModuleV2.this, this.unit);
        this.unit = null;
    }

    /**
     * method to get the characterisctis.
     *
     * @param gattServices List of BluetoothGattService
     */
    private void gattServicesDiscovered(List<BluetoothGattService> gattServices) {
        DQLog.d(TAG,"gattServicesDiscovered");
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            DQLog.d(TAG,"Service UUID: {}", gattService.getUuid().toString());


            if(gattService.getUuid().toString().equalsIgnoreCase(GinoContract.PROTO_SERVICE))
            {
                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    DQLog.d(TAG,"Characteristic UUID: {}",gattCharacteristic.getUuid().toString());

                    if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(GinoContract.PROTO_IN_CHAR))
                    {
                        DQLog.d(TAG,"Characteristic UUID: {}",gattCharacteristic.getUuid().toString());

                        // A failed notification setup is reported, but the loop keeps searching
                        // for the write characteristic.
                        boolean result = bleService.setCharacteristicNotification(gattCharacteristic, true);

                        if (!result) {
                            DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_IN_CHAR, Unable to start notification {}"
                                    ,gattCharacteristic.getUuid().toString());
                            listener.onHardwareError( GinoLEHardwareModuleV2.this, unit, new DQError(DQError.E_GENERIC, "Unable to start notification"));

                        } else {
                            DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_IN_CHAR, did start notification {}"
                                    ,gattCharacteristic.getUuid().toString());
                        }
                    }

                    if(gattCharacteristic.getUuid().toString().equalsIgnoreCase(GinoContract.PROTO_OUT_CHAR))
                    {
                        DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_OUT_CHAR, did set",
                                gattCharacteristic.getUuid().toString());
                        // Needed by sendToDraleLixUnit; it stays null until services are
                        // discovered.
                        writeCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * Forwards the data received from the unit to the listener.
     *
     * @param bleData the data received from the unit
     */
    private synchronized void gattDataReceived(byte[] bleData) {
        DQLog.d(TAG,"gattDataReceived");
        // Runs under the module's lock; unit may be null after a disconnection.
        listener.onDataReceived( GinoLEHardwareModuleV2.this,unit, bleData );
    }


    /**
     * Sends bytes to the unit through the write characteristic.
     *
     * @param sendBytes the bytes to send.
     * @return true, if successful
     */
    boolean sendToDraleLixUnit(byte[] sendBytes) {

        DQLog.d(TAG,"sendToDraleLixUnit");

        // Needs an attached client and discovered services; before that, bleService or
        // writeCharacteristic is null.
        return bleService.sendBle(writeCharacteristic, sendBytes);
    }

    @Override
    public boolean isAvailable()
    {
        try {
            // Returns false when the device lacks the BLE feature or when getContext throws.
            PackageManager pkg = getContext().getPackageManager();
            if (!pkg.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false;
            }
        }catch (Error e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public boolean sendBootloaderData(DQUnit unit, byte[] data) {
        // Always false, since this module has no bootloader characteristic to write through.
        return false;
    }

}
