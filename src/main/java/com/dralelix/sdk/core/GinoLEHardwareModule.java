/*
 * Connects a DQUnit to its Bluetooth LE device through a bound Android service and turns the
 * service's broadcasts into listener callbacks. connect either reuses a service that is already
 * bound and calls connectDevice at once, or binds GinoLEService. When that bind completes,
 * onServiceConnected runs the deferred task that stores the device and unit, registers the
 * broadcast receiver and then connects. The receiver reports disconnection, incoming data and
 * errors. Once services are discovered, it captures the write characteristics and reports the
 * connection, so sendData and sendBootloaderData only work after that point. The running flag is
 * static and shared by all instances, while bleService belongs to each instance.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.DebugUtils;

import java.util.List;

/**
 * Generic BLE module supporting GINO protocol
 */
class GinoLEHardwareModule extends HardwareModule implements ServiceConnection {

    /** The TAG name is used when printing to Logs. */
    private static final String TAG =
            "GinoLEHardwareModule";

    /** The ble service. */
    private BLEServiceInterface bleService = null;


    /**
     * Static, so it is shared across instances. It is set true only at the end of
     * onServiceConnected and set false in onServiceDisconnected. connect pairs it with a
     * bleService null check because another instance may have set it while this one was never
     * bound.
     */
    private static boolean isBLEServiceRunning=false;


    /** The ble device plugged in to this phone. */
    private BluetoothDevice device = null;
    /** the unit linked to the mobile device*/
    private DQUnit unit = null;
    /** Characteristic for communication */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Filled by gattServicesDiscovered when PROTO_OUT_CHAR2 is found, and switched to
     * write-without-response there; it stays null until services are discovered.
     */
    private BluetoothGattCharacteristic writeBootloaderCharacteristic = null;
    /** Connectivity type */
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;

    /**
     * Deferred assignment of device and unit, run by onServiceConnected before it calls
     * connectDevice. It is cleared after running, or by disconnect.
     */
    private Runnable onServiceConnectedPending;

    /**
     * Instantiates a new BLE module.
     *
     */
    GinoLEHardwareModule() {
    }

    /**
     * Returns false when the same ready unit is already served by a connected service, when the
     * unit has no usable BLE identifier, when binding fails, or when the context is missing.
     * Otherwise it returns the connectDevice result or true for a started bind; the listener's
     * onConnection arrives later from the services-discovered broadcast.
     */
    @Override
    public synchronized boolean connect(DQUnit unit) {


        boolean hasRunningService = (isBLEServiceRunning && (bleService !=null));
        // Short-circuit evaluation means getConnectionState is only reached when bleService is
        // non-null.
        boolean serviceIsDisconnected = hasRunningService && bleService.getConnectionState() == BLEServiceInterface.DeviceConnectionState.DISCONNECTED ;

        // Example: the same unit object is ready, the service is bound and its state is CONNECTED,
        // so this is true and connect returns false without reconnecting. If the state is
        // DISCONNECTED, the same unit goes on to connectDevice again.
        boolean alreadyConnected = isUnitSet(unit) && hasRunningService && (!serviceIsDisconnected);

        try {

            // Fetched before any early return, so a missing application context is reported as
            // "Context error" even for a unit that would otherwise be rejected.
            Context context = getAppContext();
            if (alreadyConnected) {
                return false;
            }

            HardwareIdentifier identifier = getValidHardwareIdentifier(unit);
            if (identifier == null) {
                return false;
            }

            if(hasRunningService) {
                device = (BluetoothDevice) identifier.getDeviceIdentifier();
                this.unit = unit;

               // The reuse path stores device and unit at once, because no bind callback will come
               // to do it.
               return bleService.connectDevice(device);

            } else {

                // BIND_AUTO_CREATE creates the service if needed. A true result only means the
                // connection callback is expected later, not that the device is connected.
                boolean isBound = bindHelperService(context);
                if (isBound) {
                    // Until the bind completes, device and unit keep their previous values.
                    // onServiceConnected runs this task first so connectDevice gets the new
                    // device.
                    onServiceConnectedPending = () -> {
                        DQLog.e(TAG, "Bound to service");
                        device = (BluetoothDevice) identifier.getDeviceIdentifier();
                        this.unit = unit;
                    };
                    return true;
                } else {
                    DQLog.e(TAG, "Unable to start BLE service");
                    listener.onHardwareError(this, unit, new DQError(DQError.E_GENERIC, "Unable to start BLE service"));
                    return false;
                }
            }

        }catch (DQNullContextException e){
            e.printStackTrace();
            listener.onHardwareError(this, unit, new DQError(DQError.E_GENERIC, "Context error"));
            return false;
        }
    }

    /**
     * Reference comparison, so a different DQUnit object for the same hardware does not count as
     * already set.
     */
    private boolean isUnitSet(DQUnit unit) {

        return ( (this.unit == unit) &&
                unit.isReady()   ) ;
    }

    /**
     * Only a BluetoothLEIdentifier wrapping a BluetoothDevice passes, and connect's casts to
     * BluetoothDevice rely on this check.
     */
    private HardwareIdentifier getValidHardwareIdentifier(DQUnit unit) {

        HardwareIdentifier hid = GinoSupportUtils.getHardwareIdentifier(unit);
        if ((hid == null)
                || !(hid instanceof BluetoothLEIdentifier)
                || !(hid.getDeviceIdentifier() instanceof BluetoothDevice)) {
            DQLog.e(TAG, "Unit with no HardwareIdentifier ?!?!?!?");
            return null;
        }
        return hid;
    }


    private boolean bindHelperService(Context context) {

        return  context.bindService(
                new Intent(context, GinoLEService.class), this,
                Context.BIND_AUTO_CREATE);
    }


    /**
     * Callers catch DQNullContextException and report or log it instead of propagating.
     */
    Context getAppContext() throws DQNullContextException {

        return SharedObjects.MAIN_INSTANCE.getAppCtx();
    }

    /**
     * The unit argument is not used; the result depends only on the static flag. Dropping the
     * pending task keeps a bind that completes later from storing the device and unit. The
     * listener hears of the disconnection through the broadcast handled in gattDisconnected.
     */
    @Override
    public synchronized boolean disconnect(DQUnit unit) {

        if( isBLEServiceRunning){
            bleService.disconnectDevice();

            if (onServiceConnectedPending != null) {
                onServiceConnectedPending = null;
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * The unit argument is not used; the bytes go through writeCharacteristic.
     */
    @Override
    public boolean sendData(DQUnit unit, byte[] data) {

        return sendToDraleLixUnit(data);
    }

    @Override
    public boolean sendBootloaderData(DQUnit unit, byte[] data) {
        return sendToDraleLixUnitBootloader(data);
    }

    @Override
    public Integer getIdentifier() {
        return GinoSupportUtils.BLE_IDENTIFIER;
    }


    /**
     * Order matters here. The pending task sets device before connectDevice uses it, and the
     * receiver is registered before connecting so that the first GATT broadcasts are caught. The
     * flag is set last. The binder is cast to BLEServiceInterface.LocalBinder. A missing context
     * skips registration, the connect and the flag.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        try {
            if (onServiceConnectedPending != null) {
                onServiceConnectedPending.run();
                onServiceConnectedPending = null;
            }

            DQLog.d(TAG, "onServiceConnected: " + componentName.flattenToString());
            DebugUtils.debugLogThread(TAG, "onServiceConnected: " + componentName.flattenToString());


            bleService = ((BLEServiceInterface.LocalBinder) service).getService();


            // Register for receiving broadcast intents
            registerGattUpdateReceiver(getAppContext());

            bleService.connectDevice(device);
            isBLEServiceRunning = true;

        }catch (DQNullContextException e){
            e.printStackTrace();
        }
    }

    /**
     * Flag and service are cleared before the receiver is unregistered. If the context is missing,
     * those are still cleared but the receiver stays registered.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        try{
            DQLog.d(TAG, "onServiceDisconnected: "+componentName.flattenToString());
            DebugUtils.debugLogThread(TAG, "onServiceDisconnected: " + componentName.flattenToString());

            isBLEServiceRunning=false;
            bleService = null;

            // Unregister broadcast receiver
            getAppContext().unregisterReceiver(mGattUpdateReceiver);

        }catch (DQNullContextException e){
            e.printStackTrace();
        }
    }


    /** BroadcastReceiver to receive action from the bleService. */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. The five handled actions must match
        // makeGattUpdateIntentFilter.
        @Override public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            DQLog.d(TAG,"GattUpdateReceiver action:" + action);
            if (BLEServiceInterface.ACTION_GATT_CONNECTED.equals(action)) {

                gattConnected();

            } else if (BLEServiceInterface.ACTION_GATT_DISCONNECTED.equals(action)) {

                gattDisconnected();

            } else if (BLEServiceInterface.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                // Characteristics are captured before onConnection fires, so a listener may send
                // data as soon as it is told of the connection.
                gattServicesDiscovered(bleService.getSupportedGattServices());
                listener.onConnection( GinoLEHardwareModule.this, unit);

            } else if (BLEServiceInterface.ACTION_DATA_AVAILABLE.equals(action)) {

                byte[] data = intent.getByteArrayExtra(BLEServiceInterface.EXTRA_DATA);
                gattDataReceived(data);

            } else if(BLEServiceInterface.ACTION_GENERIC_ERROR.equals(action)){

                // The extra is read as java.lang.Error and reported with its message under
                // E_BOND_ERROR.
                Error error = (Error)intent.getSerializableExtra(BLEServiceInterface.EXTRA_ERROR);
                DQError dqErr = new DQError(DQError.E_BOND_ERROR, error.getMessage());
                listener.onHardwareError(GinoLEHardwareModule.this, unit, dqErr);

            } else {
                DQLog.d(TAG,"Unsupported GattUpdateReceiver action:" + action);
            }
        }
    };


    /***
     * Intent filter
     *
     * @return the intent filter
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Adding an action here only delivers it; onReceive must also handle it, or it falls into
        // the unsupported-action log.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEServiceInterface.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEServiceInterface.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLEServiceInterface.ACTION_GENERIC_ERROR);
        return intentFilter;
    }

    private void registerGattUpdateReceiver(Context context) {
        // From API 33 the receiver can be registered as not exported, so broadcasts from other
        // apps are not delivered to it.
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
        // The listener receives the unit before the field is cleared. A later isUnitSet check then
        // fails, so connect will connect again.
        listener.onDisconnection( GinoLEHardwareModule.this, this.unit);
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

            // UUIDs are compared as strings ignoring case, so the contract constants may be in
            // either case.
            DQLog.d(TAG,"Service UUID: {}", gattService.getUuid().toString());


            if(gattService.getUuid().toString().equalsIgnoreCase(GinoContract.PROTO_SERVICE))
            {
                // Loops through available Characteristics.
                for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    String uuidStr = gattCharacteristic.getUuid().toString();
                    DQLog.d(TAG,"Characteristic UUID: {}",uuidStr);

                    if(uuidStr.equalsIgnoreCase(GinoContract.PROTO_IN_CHAR))
                    {
                        DQLog.d(TAG,"Characteristic UUID: {}",uuidStr);

                        // A failed notification setup is reported to the listener, but the loop
                        // continues and still looks for the write characteristics.
                        boolean result = bleService.setCharacteristicNotification(gattCharacteristic, true);

                        if (!result) {
                            DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_IN_CHAR, Unable to start notification {}"
                                    ,uuidStr);
                            listener.onHardwareError( GinoLEHardwareModule.this, unit, new DQError(DQError.E_GENERIC, "Unable to start notification"));

                        } else {
                            DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_IN_CHAR ( {} ), did start notification"
                                    ,uuidStr);
                        }
                    }

                    if(uuidStr.equalsIgnoreCase(GinoContract.PROTO_OUT_CHAR))
                    {
                        DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_OUT_CHAR( {} ), did set local reference"
                                ,uuidStr);
                        writeCharacteristic = gattCharacteristic;
                    }

                    if(uuidStr.equalsIgnoreCase(GinoContract.PROTO_OUT_CHAR2))
                    {
                        DQLog.d(TAG,"Characteristic UUID: GinoLEService.PROTO_OUT_CHAR2( {} ), did set local reference"
                                ,uuidStr);
                        writeBootloaderCharacteristic = gattCharacteristic;
                        // Bootloader writes go without acknowledgement; writeCharacteristic keeps
                        // the write type it was discovered with.
                        writeBootloaderCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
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
        // Runs under the module's lock, and unit may already be null if a disconnection came
        // first.
        listener.onDataReceived( GinoLEHardwareModule.this,unit, bleData );
    }


    /**
     * Sends bytes to the unit through the write characteristic.
     *
     * @param sendBytes the bytes to send.
     * @return true, if successful
     */
    boolean sendToDraleLixUnit(byte[] sendBytes)
    {
        DQLog.d(TAG,"sendToDraleLixUnit");
        // Needs a bound service and discovered services; before that, bleService or
        // writeCharacteristic is null.
        return bleService.sendBle(writeCharacteristic, sendBytes);
    }

    /**
     * Sends bytes to the unit through the bootloader write characteristic.
     *
     * @param sendBytes the bytes to send.
     * @return true, if successful
     */
    boolean sendToDraleLixUnitBootloader(byte[] sendBytes) {

        DQLog.d(TAG,"sendToDraleLixUnitBooloader");

        // Same precondition as sendToDraleLixUnit, using the characteristic captured from
        // PROTO_OUT_CHAR2.
        return bleService.sendBle(writeBootloaderCharacteristic, sendBytes);
    }

    @Override
    public boolean isAvailable()
    {
        try {
            PackageManager pkg = getAppContext().getPackageManager();
            // Reports false both when the device lacks the BLE feature and when no context is
            // available.
            if (!pkg.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return false;
            }
        }catch (DQNullContextException e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

}
