/*
 * Connects the SDK to a unit over Bluetooth LE by binding a local BLE service, listening to its
 * GATT broadcasts and running a challenge-response handshake before any data is passed upward.
 * connect() either binds the service, whose connection callback registers the receiver, arms a
 * timeout and starts the link, or, when the service is already bound, arms the timeout and
 * connects directly. Broadcasts go to gattServicesDiscovered, which enables notifications and
 * picks the write characteristic, and to gattDataReceived, which collects 128 challenge bytes,
 * sends the computed response, waits for an ack and then forwards data to the listener. A unit
 * moves from connectingUnit to connectedUnit only on that ack; otherwise the timeout on a
 * dedicated handler thread disconnects.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

class BluetoothLEHardwareModule extends HardwareModule {
    private static final String TAG = "BluetoothLEHardwareModule";
    /**
     * Static, so it is shared by every instance; only the service callbacks set it, and connect()
     * reads it to choose between binding the service and reusing bleService.
     */
    private static boolean isBLEServiceRunning = false;

    private BluetoothLEService bleService = null;
    private BluetoothDevice connectingDevice = null;
    private DQUnit connectingUnit = null;

    private DQUnit connectedUnit = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Together with responseSent this marks the handshake phase: both false means collecting the
     * challenge, only responseSent true means awaiting the ack, and isAuthenticated true means
     * data is forwarded; gattDisconnected resets both.
     */
    private boolean isAuthenticated = false;
    private boolean responseSent = false;

    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;

    /**
     * Gathers challenge bytes across several notifications until at least 128 have arrived;
     * connect() and each handshake step replace it with an empty vector.
     */
    Vector<Byte> authBuffer = new Vector<>();

    private HandlerThread mHandlerThread;
    private Handler mConnectionHandler;

    /**
     * The timeout runnable is posted to this thread's looper, so it runs off the thread that
     * delivers the broadcasts.
     */
    BluetoothLEHardwareModule() {
        mHandlerThread = new HandlerThread("com,dralelix.sdk.core.BluetoothLEHardwareModule.mHandlerThread");
        mHandlerThread.start();
        mConnectionHandler = new Handler(mHandlerThread.getLooper());
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            isBLEServiceRunning = true;
            // The cast holds because the binding is to BluetoothLEService within the same process.
            bleService = ((BluetoothLEService.LocalBinder) service).getService();
            try {
                // The receiver is registered before the link is started so the connected and
                // discovery broadcasts for it are caught; on a missing context this returns
                // without arming the timeout or connecting.
                registerGattUpdateReceiver(SharedObjects.MAIN_INSTANCE.getAppCtx());
            } catch (DQNullContextException e) {
                e.printStackTrace();
                return;
            }

            // Arms the 10 s timeout before connecting. If no auth ack arrives within that time,
            // connectionRunnable drops the link. An auth ack cancels it, and each arming replaces
            // an earlier attempt's timeout.
            mConnectionHandler.removeCallbacks(connectionRunnable);
            mConnectionHandler.postDelayed(connectionRunnable, 1000 * 10);
            bleService.connect(connectingDevice);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            try {
                // Removes the receiver that onServiceConnected registered.
                SharedObjects.MAIN_INSTANCE.getAppCtx().unregisterReceiver(mGattUpdateReceiver);

            } catch (DQNullContextException e) {
                e.printStackTrace();
            }

            isBLEServiceRunning = false;
            bleService = null;
        }

    };

    @Override
    public synchronized boolean connect(DQUnit unitToConnect) {
        // Reference comparison: asking for the unit that is already connected returns false and
        // changes nothing.
        if (connectedUnit == unitToConnect)
            return false;
        DQLog.i(TAG, "connect");
        // Drops any current link first; its disconnect broadcast reaches gattDisconnected later.
        if (isBLEServiceRunning)
            bleService.disconnect();

        // A fresh buffer for the new challenge; the capacity of 128 matches the threshold in
        // gattDataReceived.
        authBuffer = new Vector<>(128);
        BluetoothLEIdentifier bleId;
        // The first BLE identifier whose device identifier is a BluetoothDevice decides the
        // result; if none matches, false is returned without reporting an error.
        for (HardwareIdentifier hwId : unitToConnect.hardwareIdentifiers) {
            if (hwId instanceof BluetoothLEIdentifier) {
                bleId = (BluetoothLEIdentifier) hwId;

                if (bleId.getDeviceIdentifier() instanceof BluetoothDevice) {
                    if (!isBLEServiceRunning) {
                        Context context;
                        try {
                            context = SharedObjects.MAIN_INSTANCE.getAppCtx();
                        } catch (DQNullContextException e) {
                            e.printStackTrace();
                            listener.onHardwareError(this, unitToConnect, new DQError(DQError.E_GENERIC, "Context error"));
                            return false;
                        }

                        // A true result only means binding has begun; the device and unit are
                        // stored so onServiceConnected can connect to them later.
                        if (context.bindService(new Intent(context, BluetoothLEService.class), mServiceConnection, Context.BIND_AUTO_CREATE)) {
                            connectingDevice = (BluetoothDevice) bleId.getDeviceIdentifier();
                            connectingUnit = unitToConnect;

                            return true;
                        } else {
                            DQLog.e(TAG, "Unable to start BLE service");
                            listener.onHardwareError(this, unitToConnect, new DQError(DQError.E_GENERIC, "Unable to start BLE service"));
                            return false;
                        }
                    } else {
                        // Service already bound: the same timeout arming and connect as in
                        // onServiceConnected, done here at once.
                        connectingDevice = (BluetoothDevice) bleId.getDeviceIdentifier();
                        connectingUnit = unitToConnect;
                        mConnectionHandler.removeCallbacks(connectionRunnable);
                        mConnectionHandler.postDelayed(connectionRunnable, 1000 * 10);
                        return bleService.connect(connectingDevice);

                    }
                }

            }
        }

        return false;
    }

    /**
     * Timeout target: on firing it tears down whatever link the service holds.
     */
    private Runnable connectionRunnable = new Runnable() {

        @Override
         public void run() {

            disconnect(connectingUnit);
        }
    };

    @Override
    public synchronized boolean disconnect(DQUnit unitToDisconnect) {
        if (isBLEServiceRunning) {
            bleService.disconnect();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean sendData(DQUnit draleLixUnit, byte[] data) {
        // The unit argument is not used; data goes over the one link this module holds.
        return sendToDraleLixUnit(data);
    }

    boolean sendToDraleLixUnit(byte[] data) {
        DQLog.d(TAG, "sendToDraleLixUnit");

        if (data == null)
            return false;
        // Every write is exactly 16 bytes.
        int MTU = 16;

        // Split into MTU-sized blocks; the last block is zero-padded to MTU
        int blocks = data.length / MTU;
        // Example: 40 bytes gives 2 full blocks plus remainder 8, so 3 blocks of 16, 16 and 8; 32
        // bytes gives remainder 0, so lastBlockSize becomes 16 and 2 full blocks are sent; an
        // empty array gives 0 blocks and returns true having written nothing.
        int lastBlockSize = data.length % MTU;
        if (lastBlockSize != 0)
            blocks++;
        else
            lastBlockSize = MTU;

        for (int i = 0; i < blocks; i++) {

            byte[] blockData = Arrays.copyOfRange(data, i * MTU, i * MTU + ((i == blocks - 1) ? lastBlockSize : MTU));
            // writeCharacteristic is set only by gattServicesDiscovered, so sending before
            // discovery returns false.
            BluetoothGattCharacteristic char_data = writeCharacteristic;

            if (char_data == null) {

                return false;
            }
            blockData = ByteUtils.fillToSize(blockData, MTU, (byte) 0, false);
            // Writing stops at the first failed block; blocks already written stay sent and the
            // caller only sees false.
            if (!bleService.writeData(char_data, blockData)) {
                return false;
            }


        }
        return true;

    }

    @Override
    public boolean sendBootloaderData(DQUnit draleLixUnit, byte[] data) {
        // Bootloader transfer is not offered over this link; it always returns false.
        return false;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_BLE;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the four actions in makeGattUpdateIntentFilter maps to one handler; any
            // other action is ignored.
            final String action = intent.getAction();
            if (BluetoothLEService.ACTION_GATT_CONNECTED.equals(action)) {
                gattConnected();
            } else if (BluetoothLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                gattDisconnected();
            } else if (BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                gattServicesDiscovered(bleService.getSupportedGattServices());
            } else if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Each notification payload from the service arrives as this extra and goes
                // straight into the handshake or data path.
                final byte[] data = intent.getByteArrayExtra(BluetoothLEService.EXTRA_DATA);
                gattDataReceived(data);
            }
        }
    };

    private void registerGattUpdateReceiver(Context context) {
        // The flag overload exists from API 33; below it ContextCompat guards the receiver with the
        // app's own permission. Either way broadcasts from other apps stay out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The actions added here must match those onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLEService.ACTION_DATA_AVAILABLE);

        return intentFilter;
    }

    private void gattConnected() {
        // No state changes here; the handshake begins when challenge data arrives on the notifying
        // characteristic.
        DQLog.d(TAG, "gattConnected");
    }

    private void gattDisconnected() {
        DQLog.d(TAG, "gattDisconnected");

        // Returning to the first phase makes the next link start by collecting a fresh challenge.
        isAuthenticated = false;
        responseSent = false;

        // connectedUnit is still null if the link dropped before authentication finished. When it
        // is set, the dropped link is the connected unit's, and a unit that connect() started
        // meanwhile stays the one connecting.
        listener.onDisconnection(this, connectedUnit);
        if (connectedUnit == null)
            connectingUnit = null;
        connectedUnit = null;
    }

    private void gattServicesDiscovered(List<BluetoothGattService> supportedGattServices) {
        DQLog.d(TAG, "gattServicesDiscovered");
        for (BluetoothGattService service : supportedGattServices) {
            DQLog.d(TAG, "Service UUID: {}", service.getUuid().toString());
            // Only characteristics of the protocol service are examined, matched by UUID string
            // without regard to case.
            if (service.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_SERVICE)) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    DQLog.d(TAG, "Characteristic UUID: {}", characteristic.getUuid().toString());
                    if (characteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_IN_CHAR)) {
                        // A failure to enable notifications is reported, but the loop continues,
                        // so the write characteristic can still be found.
                        if (!bleService.setCharacteristicNotification(characteristic, true))
                            listener.onHardwareError(this, connectingUnit, new DQError(DQError.E_GENERIC, "Unable to start notification"));
                    }

                    // This characteristic becomes the target for every write in
                    // sendToDraleLixUnit.
                    if (characteristic.getUuid().toString().equalsIgnoreCase(BluetoothLEService.PROTO_OUT_CHAR))
                        writeCharacteristic = characteristic;
                }
            }
        }

    }

    /**
     * Synchronized with connect and disconnect so the handshake fields change under the same lock.
     */
    private synchronized void gattDataReceived(byte[] data) {
        DQLog.d(TAG, "gattDataReceived");

        if (!isAuthenticated) {
            if (!responseSent) {
                for (byte b : data)
                    authBuffer.add(b);

                // The check is at least 128, not exactly: 120 bytes followed by a 16-byte
                // notification passes all 136 bytes on.
                if (authBuffer.size() < 128) {
                    return;
                }

                // Vector holds boxed Bytes, so they are unboxed one by one into the array
                // computePassword takes.
                Object[] bytes = authBuffer.toArray();
                byte[] receivedBytes = new byte[bytes.length];
                for (int i = 0; i < bytes.length; ++i)
                    receivedBytes[i] = (Byte) bytes[i];

                @SuppressWarnings("unchecked")
                Vector<byte[]> results = (Vector<byte[]>) AuthenticationV1.SHARED.computePassword(receivedBytes);
                // Element 0 is the response written back; elements 1 and 2 build the crypter used
                // to check the ack.
                if (results != null && results.size() == 3) {

                    byte[] formatedData = results.elementAt(0);
                    if (formatedData != null) {
                        authBuffer = new Vector<>();

                        // Only a fully written response moves to the ack phase; attaching the
                        // crypter to connectingUnit lets isAuthAck verify the reply.
                        if (sendToDraleLixUnit(formatedData)) {
                            responseSent = true;
                            connectingUnit.crypter = new DraleLixBLECrypter(results.elementAt(1), results.elementAt(2));
                        } else {
                            listener.onHardwareError(this, connectingUnit, new DQError(DQError.E_GENERIC, "Connection Failed"));
                            connectingUnit = null;
                        }
                    }
                } else {
                    DQLog.wtf(TAG, "Authentication - compute password failed! bytes received (size {} ) {}", receivedBytes.length, Arrays.toString(receivedBytes));
                    authBuffer = new Vector<>();
                    listener.onHardwareError(this, connectingUnit, new DQError(DQError.E_GENERIC, "Connection Failed"));
                    connectingUnit = null;
                    return;
                }
            } else {
                // Ack phase: a payload that is not the ack is logged and ignored, and waiting
                // continues until the ack or the timeout.
                if (data != null && connectingUnit != null && connectingUnit.crypter != null) {
                    if (AuthenticationV1.SHARED.isAuthAck(data, connectingUnit.crypter)) {
                        DQLog.d(TAG, "Auth ack received, Connected!");

                        // The timeout is cancelled before promotion so it cannot drop a link that
                        // has just authenticated.
                        mConnectionHandler.removeCallbacks(connectionRunnable);

                        isAuthenticated = true;


                        // The unit becomes the connected unit only here, and the listener is told
                        // after the state is updated.
                        connectedUnit = connectingUnit;
                        connectingUnit = null;
                        listener.onConnection(this, connectedUnit);
                    } else
                        DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(data));
                }
            }
            return;
        } else {
            // After authentication every payload is passed to the listener as received, tagged
            // with the connected unit.
            listener.onDataReceived(this, connectedUnit, data);
        }
    }

    @Override
    public boolean isAvailable() {
        boolean bleFeature = false;
        try {
            // Availability rests only on the device reporting the BLE system feature; a missing
            // app context counts as unavailable.
            bleFeature = SharedObjects.MAIN_INSTANCE.getAppCtx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }

        if (!bleFeature)
            return false;

        return true;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

}
