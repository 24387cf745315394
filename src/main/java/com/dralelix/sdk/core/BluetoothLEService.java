package com.dralelix.sdk.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bound service that owns one GATT connection at a time. Outgoing writes are queued and sent one
 * by one by a worker thread, which waits for each write callback before sending the next.
 */
public class BluetoothLEService extends Service {

    private static String TAG = BluetoothLEService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothGatt mBluetoothGatt;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Defines the state of the BluetoothGatt connection
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICE_DISCOVERED = 3;

    /**
     * Defines the state default state of the BluetoothGatt connection
     */
    public static Integer mConnectionState = STATE_DISCONNECTED;

    /**
     * valid states to be provided to Intent result receiver
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.dralelix.sdk.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.dralelix.sdk.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.dralelix.sdk.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.dralelix.sdk.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.dralelix.sdk.EXTRA_DATA";
    public final static String AUTH_DATA =
            "com.dralelix.sdk.AUTH_DATA";

    /**
     * DraleLix Protocol Characteristics
     */

    //bits incoming from devices
    public static String PROTO_IN_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935A";

    //bits outgoing from devices
    public static String PROTO_OUT_CHAR = "85279D3F-55E7-4963-8F34-09C40F0D935B";

    public static String PROTO_SERVICE = "88FE7F19-B739-4029-909B-38A74465DD7B";

    /**
     * GSS Characteristics
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String mBluetoothDeviceAddress;

    /**
     * Connection states move DISCONNECTED -> CONNECTING (connect) -> CONNECTED ->
     * SERVICE_DISCOVERED. Any disconnect goes back to DISCONNECTED and releases the GATT.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_CONNECTED;
                }
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                DQLog.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                boolean success = mBluetoothGatt.discoverServices();
                DQLog.i(TAG, "Attempting to start service discovery: {}", success);


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_DISCONNECTED;
                }
                intentAction = ACTION_GATT_DISCONNECTED;
                // close() stops the sender thread and sets mBluetoothGatt to null, so the next
                // connect() builds a new GATT through connectGatt. A link that a later connect()
                // replaced releases only its own GATT.
                if (gatt != mBluetoothGatt) gatt.close(); else close();
                //set mBluetoothDeviceAddress to NULL, so we can do a new connect call (with a different mac address for example)
                mBluetoothDeviceAddress = null;
                DQLog.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {


            // On failure only a warning is logged and the state stays STATE_CONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_SERVICE_DISCOVERED;
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                DQLog.w(TAG, "onServicesDiscovered received: {}",status);


            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful reads are broadcast, and broadcastUpdate drops any
                // characteristic other than PROTO_IN_CHAR.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Wakes the sender thread blocked in lock.wait() so the next queued write can go out.
            // A failed write does this too, so it does not stall the writes after it.
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            DQLog.d(TAG, "onCharacteristicChanged");
            // Notifications from the peripheral go through the same PROTO_IN_CHAR filter as reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Pairs each queued write with its onCharacteristicWrite callback.
     */
    private Object lock = new Object();
    /**
     * Unbounded queue, so offer only fails once Integer.MAX_VALUE writes are pending. Items left
     * here when the sender thread stops are taken by the next thread that connect() starts.
     */
    private LinkedBlockingQueue<QueueObject> bleQueue = new LinkedBlockingQueue<QueueObject>();
    Thread sendDataThread;

    /**
     * One pending write: target characteristic and bytes.
     */
    private class QueueObject {
        BluetoothGattCharacteristic writeCharacteristic;
        byte[] dataToWrite;
        QueueObject(BluetoothGattCharacteristic writeCharacteristic, byte[]dataToWrite) {
            this.writeCharacteristic = writeCharacteristic;
            this.dataToWrite = dataToWrite;
        }

        BluetoothGattCharacteristic getWriteCharacteristic(){
            return this.writeCharacteristic;
        }
        byte[] getDataToWrite(){
            return this.dataToWrite;
        }
    }

    /**
     * Runs until interrupted by disconnect(), close() or the next connect(). An item is skipped when
     * either of its fields is null.
     */
    Runnable sendDataRunnable = new Runnable() {

        @Override
        public void run() {
            QueueObject field = null;
            BluetoothGattCharacteristic characteristic = null;
            byte[] data = null;

            try {
                while (true) {
                    field = bleQueue.take();
                    characteristic = field.getWriteCharacteristic();
                    data = field.getDataToWrite();
                    if ((characteristic != null) && (data != null)) {

                        // The write is issued while holding the lock, and the callback must take
                        // the same lock to notify. So the notify cannot arrive before wait() has
                        // released the lock. A write that is refused gets no callback to wait for.
                        synchronized (lock) {
                            if (writeCharacteristic(characteristic, data))
                                lock.wait(); //wait for the callback
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt, from disconnect() or close(), is the only way this loop ends.
                e.printStackTrace();
            }
        }
    };

    /**
     * Gives in-process clients direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Returns false if there is no app context, no BLE feature, no BluetoothManager, no adapter,
     * or the adapter is disabled. The manager is cached, but the adapter is fetched again on each
     * call.
     */
    private boolean initializeBluetooth() {
        Context context = null;

        try {
            context = SharedObjects.MAIN_INSTANCE.getAppCtx();
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DQLog.e(TAG, "Bluetooth LE not supported.");
            return false;
        }

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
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

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(BluetoothDevice device) {
        // Initialization runs only while no adapter is held. Once one is obtained, later calls
        // skip the enabled check.
        if ((mBluetoothAdapter == null) && !initializeBluetooth()) {
            return false;
        }

        if ((device == null) || (device.getAddress() == null)) {
            DQLog.w(TAG, "BluetoothAdapter not initialized or wrong devices.");
            return false;
        } else {
            // A new sender thread is started on every call that gets this far, including
            // reconnects to the same device and attempts that then fail. The previous one stops.
            if (sendDataThread != null)
                sendDataThread.interrupt();
            sendDataThread = new Thread(sendDataRunnable,
                    "DraleLix BLE Send Data");
            sendDataThread.start();
        }

        // Previously connected device.  Try to reconnect.
        if ((mBluetoothDeviceAddress != null)
                && device.getAddress().equals(mBluetoothDeviceAddress)
                && (mBluetoothGatt != null)) {
            DQLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                synchronized (mConnectionState) {
                    mConnectionState = STATE_CONNECTING;
                }
                return true;
            } else {
                return false;
            }
        }
        // autoConnect is false, so a direct connection is attempted right away.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = device.getAddress();
        DQLog.d(TAG, "Trying to create a new connection.");
        synchronized (mConnectionState) {
            mConnectionState = STATE_CONNECTING;
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public synchronized void disconnect() {
        // The outcome arrives in onConnectionStateChange, which then calls close().
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Stop the sender before disconnecting so no queued write goes to a closing link.
        if (sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public synchronized void close() {
        // Safe to call repeatedly. The disconnect callback also calls it.
        if (mBluetoothGatt == null) {
            return;
        }
        if (sendDataThread != null) {
            sendDataThread.interrupt();
            sendDataThread = null;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.readCharacteristic(characteristic);

    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to write to.
     * @param data           The data to be written into the characteristic
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

        // Null data or no open GATT means nothing is written and false is returned.
        if ((data != null) && mBluetoothGatt != null) {
            characteristic.setValue(data);
            return mBluetoothGatt.writeCharacteristic(characteristic);
        }

        return false;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public boolean setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {

        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            DQLog.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // This only enables the local callback. The peripheral starts sending once the descriptor
        // write below reaches it.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        // 0x2902 is the standard Client Characteristic Configuration descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

        if (descriptor == null) {
            return false;
        } else {
            descriptor
                    .setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The result of writeDescriptor is not checked. Returning true only means a descriptor
            // was found.
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        return true;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before the first connect and after close().
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        Intent intent;
        intent = new Intent(action);

        // Case-insensitive because UUID.toString() is lowercase while PROTO_IN_CHAR is uppercase.
        // Any other characteristic is never broadcast.
        if (characteristic.getUuid().toString().equalsIgnoreCase(PROTO_IN_CHAR)) {
            final byte[] data = characteristic.getValue();
            intent.putExtra(EXTRA_DATA, data);
            intent.setPackage(getPackageName());
        }  else {
            intent = null;
        }

        if (intent != null)
            sendBroadcast(intent);
    }

    /**
     * Only enqueues the write. The sender thread started by connect() performs it later.
     */
    public boolean writeData(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        return bleQueue.offer( new QueueObject(characteristic, data) );
    }
}
