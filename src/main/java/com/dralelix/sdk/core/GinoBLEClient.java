/*
 * Connects to one Bluetooth LE device through a BluetoothGattWrapper and forwards GATT operations
 * to it. connectDevice lazily sets up the app context, manager and adapter, reuses the wrapper
 * when the same address is connected again, and marks the shared connection state CONNECTING.
 * Characteristic reads, writes, notifications and service lookups delegate to the wrapper, while
 * broadcastUpdate turns events into Android broadcasts on the stored context. close drops the
 * wrapper so the next connectDevice builds a new one.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;

@Deprecated
public class GinoBLEClient implements BLEServiceInterface {
    public final static String AUTH_DATA = "com.dralelix.sdk.AUTH_DATA";
    static String TAG = "GinoBLEClient";
    /**
     * Static, so all instances share one connection state.
     */
    private static BLEServiceInterface.DeviceConnectionState mConnectionState = BLEServiceInterface.DeviceConnectionState
            .DISCONNECTED;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connectDevice and cleared by close; most operations return early while it is null.
     */
    private BluetoothGattWrapper gattWrapper;
    /**
     * Address the current wrapper was created for, compared by hasValidGattWrapper to decide
     * whether to reuse it.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set by initializeBluetooth; broadcastUpdate uses it, so a connectDevice call must have set
     * it first.
     */
    private Context appCtx;

    @Override
    public Context getApplicationContext() {
        return appCtx;
    }

    @Override
    public synchronized void setConnectionState(BLEServiceInterface.DeviceConnectionState state) {
        GinoBLEClient.mConnectionState = state;
    }

    @Override
    public BLEServiceInterface.DeviceConnectionState getConnectionState() {
        return mConnectionState;
    }

    private boolean initializeBluetooth() {
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        try {
            // A failure to get the context ends setup with false and leaves the adapter null, so
            // the next connectDevice runs setup again.
            appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (Error error) {
            error.printStackTrace();
            return false;
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }
        if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            return false;
        }

        // The manager is cached after the first lookup, while the adapter and its enabled state
        // are fetched on every setup call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                DQLog.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            DQLog.e(TAG, "Bluetooth not enabled.");
            return false;
        }

        return true;
    }

    @Override
    public boolean connectDevice(BluetoothDevice device) {
        synchronized (this) {
            // Setup runs only while no adapter is stored.
            if (mBluetoothAdapter == null && !initializeBluetooth()) {
                return false;
            }

            if (device == null || device.getAddress() == null) {
                DQLog.w(TAG, "BluetoothAdapter not initialized or wrong devices.");
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if (hasValidGattWrapper(device)) {
                DQLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            } else {
                DQLog.d(TAG, "Trying to create a new connection.");
                mBluetoothDeviceAddress = device.getAddress();
                gattWrapper = new BluetoothGattWrapper(device, this);
            }

            // A failed connect returns false without changing the connection state; a wrapper
            // created above stays stored for the next attempt.
            if (!gattWrapper.connect()) {
                return false;
            }

            synchronized (this) {
                setConnectionState(BLEServiceInterface.DeviceConnectionState.CONNECTING);
            }
            return true;
        }
    }

    private boolean hasValidGattWrapper(BluetoothDevice device) {
        // Reuse requires the requested device's address, the remembered address and the wrapper's
        // own address to match.
        return (mBluetoothDeviceAddress != null && device.getAddress().equals(mBluetoothDeviceAddress)
                && gattWrapper != null && gattWrapper.getDeviceAddress().equals(mBluetoothDeviceAddress));
    }

    @Override
    public synchronized void disconnectDevice() {
        DQLog.w(TAG, "Will disconnectDevice");
        if (mBluetoothAdapter == null || gattWrapper == null) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Only asks the wrapper to disconnect; the wrapper and address stay, so connectDevice to
        // the same device can reuse them until close is called.
        gattWrapper.disconnect();
    }

    @Override
    public void onGattDidDisconnect() {
    }

    @Override
    public synchronized void close() {
        if (gattWrapper == null) {
            return;
        }
        gattWrapper.close();
        // Clearing the address as well makes hasValidGattWrapper false, so the next connectDevice
        // creates a new wrapper.
        mBluetoothDeviceAddress = null;
        gattWrapper = null;
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || gattWrapper == null) {
            DQLog.w(GinoLEService.TAG, "BluetoothAdapter not initialized");
            return;
        }
        gattWrapper.readCharacteristic(characteristic);
    }

    @Override
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        // This checks only the data and the wrapper, not the adapter as the other delegates do.
        if (data == null || gattWrapper == null) {
            return false;
        }
        return gattWrapper.writeCharacteristic(characteristic, data);
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || gattWrapper == null) {
            DQLog.w(GinoLEService.TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return gattWrapper.setCharacteristicNotification(characteristic, enabled);
    }

    @Override
    public List<BluetoothGattService> getSupportedGattServices() {
        if (gattWrapper == null) {
            // Returns null rather than an empty list when there is no wrapper.
            return null;
        }

        return gattWrapper.getSupportedGattServices();
    }

    @Override
    public void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        appCtx.sendBroadcast(intent);
    }

    @Override
    public void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent;

        // Only data from the protocol input characteristic is broadcast
        if (characteristic.getUuid().toString().equalsIgnoreCase(GinoContract.PROTO_IN_CHAR)) {
            // The characteristic's current value goes into an ACTION_DATA_AVAILABLE intent under
            // EXTRA_DATA; the action argument is not used for this intent.
            final byte[] data = characteristic.getValue();
            intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, data);
        } else {
            intent = null;
        }
        if (intent != null) {
            appCtx.sendBroadcast(intent);
        }
    }

    @Override
    public boolean sendBle(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Requires a wrapper created by connectDevice and not yet closed.
        return gattWrapper.sendBle(characteristic, data);
    }
}
