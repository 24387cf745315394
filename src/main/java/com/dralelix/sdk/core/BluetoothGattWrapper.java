/*
 * Wraps one Android BluetoothGatt connection so that most GATT requests run one at a time on a
 * private HandlerThread. Public methods such as connect, writeCharacteristic and
 * setCharacteristicNotification only post GattMessages codes to the worker. handleMessage then
 * starts the platform call and, for writes and connection setup, waits on a semaphore until the
 * matching BluetoothGattCallback method releases it. Connection, discovery and data events go to
 * the BLEServiceInterface given to the constructor, mostly as broadcast actions. Closing the gatt
 * clears pending messages, releases waiting semaphores and quits the worker thread.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.dralelix.sdk.utils.BluetoothCompat;
import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.DebugUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public
class BluetoothGattWrapper extends BluetoothGattCallback implements Handler.Callback
{
    /**
     * Filler for a Message's arg2 when only arg1 carries data, as in
     * SET_CHARACTERISTIC_NOTIFICATION.
     */
    private static final int UNUSED = Integer.MIN_VALUE;

    /**
     * Descriptor the SET_CHARACTERISTIC_NOTIFICATION handler looks up and writes with the enable
     * or disable notification value.
     */
    static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString ("00002902-0000-1000-8000-00805f9b34fb");

    // prefix for log msgs:
    private final String TAG = BluetoothGattWrapper.class.getSimpleName() + this;

    /**
     * The current gatt, set by the CONNECT handler and cleared by doClose. Methods copy it into a
     * local before the null check, because doClose runs both from the worker and from the
     * disconnect callback path.
     */
    private BluetoothGatt mBluetoothGatt;

    private BluetoothDevice device;
    private Context         appCtx;

    /**
     * Worker thread whose looper runs handleMessage. Once quitSafely is called in doClose or
     * close, messages posted afterwards are not handled.
     */
    private HandlerThread wrkHandlerThread;
    private Handler       wrkHandler;

    private Lock               lock                         = new ReentrantLock ();
    /**
     * Each semaphore starts with one permit. The worker takes it, starts an asynchronous GATT
     * call, and then tries to take a second permit. That second acquire blocks until the matching
     * callback calls releaseIfNoPermits.
     */
    private BinarySemaphore    writeDescriptorSemaphore     = new BinarySemaphore ("writeDescriptorSemaphore", 1);
    /**
     * Waited on only through tryAcquire timeouts in the CONNECT handler, and released by
     * onConnectionStateChange.
     */
    private BinarySemaphore    connectionSemaphore          = new BinarySemaphore ("connectionSemaphore", 1);
    private BinarySemaphore    writeSemaphore               = new BinarySemaphore ("writeSemaphore", 1);
    private BinarySemaphore    setCharacteristicNotificationSemaphore = new BinarySemaphore ("setCharacteristicNotificationSemaphore", 1);
    /**
     * Released by onMtuChanged.
     */
    private BinarySemaphore    requireMtuNotificationSemaphore = new BinarySemaphore ("requireMtuNotificationSemaphore", 1);
    /**
     * Holds the last status and state from onConnectionStateChange, plus whether a connect was
     * seen. The CONNECT handler reads isConnected after each of its waits.
     */
    private ConnectionState      connectionState              = new ConnectionState ();
    /**
     * Budget of reconnect attempts for status 133. Starting from MAX_RETRY of 3, mayRetry allows a
     * retry while the count is 3, 2 or 1.
     */
    private AtomicInteger      retryCount  = new AtomicInteger (MAX_RETRY);

    private final BLEServiceInterface ginoLEService;

    /**
     * The thread is started before the Handler is built, because the Handler needs its looper.
     * Passing this as the callback routes every message to handleMessage.
     */
    public
    BluetoothGattWrapper (BluetoothDevice device, BLEServiceInterface ginoLEService)
    {
        this.ginoLEService = ginoLEService;
        DebugUtils.debugLogThread (TAG, " ------- new BlueGattWrapper created: " + this);
        wrkHandlerThread = new HandlerThread ("GATT_LE_SERVICE_WRK_THREAD");
        wrkHandlerThread.start ();
        wrkHandler = new Handler (wrkHandlerThread.getLooper (), this);

        this.device = device;
        this.appCtx = ginoLEService.getApplicationContext ();
    }

    public
    BluetoothDevice getDevice ()
    {
        return device;
    }

    public
    String getDeviceAddress ()
    {
        return device.getAddress ();
    }

    /**
     * True while retryCount is above zero. Only onConnectionStateChange checks it, for status 133.
     */
    private
    boolean mayRetry ()
    {
        return retryCount.get () > 0;
    }

    /**
     * Uses up one retry and queues a new CONNECT. For example, a count of 3 becomes 2, and
     * mayRetry still allows more. The CONNECT runs after whatever the worker is handling now.
     */
    void retryConnect ()
    {
        int retriesLeft = retryCount.decrementAndGet ();
        DebugUtils.debugLogThread (TAG, "remaining reconnect retries: " + retriesLeft);
        connect ();
    }

    /**
     * Restores the full budget of MAX_RETRY attempts.
     */
    void resetRetryCount ()
    {
        retryCount.set (MAX_RETRY);
    }

    /**
     * Only queues CONNECT and returns true regardless. The outcome arrives later through
     * onConnectionStateChange and the CONNECTED or DISCONNECTED broadcasts.
     */
    public
    boolean connect ()
    {
        DebugUtils.debugLogThread (TAG, "connectDevice()");

        sendMessage (wrkHandler.obtainMessage (GattMessages.CONNECT));

        return true;
    }

    /**
     * Called from the CONNECT handler on the worker, so DISCOVER_SERVICES runs after that handler
     * returns.
     */
    private
    void discoverServices ()
    {
        DQLog.i (GinoLEService.TAG, "Will start service discovery");
        sendMessage (wrkHandler.obtainMessage (GattMessages.DISCOVER_SERVICES));
    }

    /**
     * Queued behind earlier requests. When the callback later reports success with state
     * DISCONNECTED after a connect, onGattDidDisconnect closes the gatt.
     */
    public
    void disconnect ()
    {
        sendMessage (wrkHandler.obtainMessage (GattMessages.DISCONNECT));
    }

    /**
     * Closes on the calling thread without waiting for queued work, unlike close.
     */
    public
    void immediateClose ()
    {
        doClose ();
    }

    /**
     * issue a bluetoothGatt.close ()
     */
    private
    void doClose ()
    {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null)
        {
            // Pending requests are dropped first, so the worker does not start them against a
            // closed gatt.
            wrkHandler.removeCallbacksAndMessages (null);
            gatt.close ();
            // Wakes a worker blocked in acquire on a write, descriptor, notification or connection
            // semaphore, so it can finish its message and let the looper quit.
            releaseAllSemaphores ();
            // quitSafely lets the message in progress finish but drops later ones. A quit
            // HandlerThread cannot be started again.
            wrkHandlerThread.quitSafely ();
            // Cleared last. Later calls that find null treat the wrapper as closed; close, for
            // example, takes its early return.
            mBluetoothGatt = null;
        }
    }

    public
    void close ()
    {
        // With no gatt there is nothing to close, so nothing is queued; the worker is quit here.
        if (mBluetoothGatt == null)
        {
            DQLog.d (GinoLEService.TAG, "closing a not connected Gatt");
            wrkHandlerThread.quitSafely ();
            return;
        }

        // CLOSE runs after earlier queued requests. onGattDidConnect removes it if a connection
        // completes first.
        sendMessage (wrkHandler.obtainMessage (GattMessages.CLOSE));
    }

    public
    void readCharacteristic (BluetoothGattCharacteristic characteristic)
    {
        // The value arrives in onCharacteristicRead, which broadcasts ACTION_DATA_AVAILABLE only
        // on GATT_SUCCESS.
        sendMessage (wrkHandler.obtainMessage (GattMessages.READ_CHARACTERISTIC, characteristic));
    }

    public
    boolean writeCharacteristic (final BluetoothGattCharacteristic characteristic, byte[] payload)
    {
        // The characteristic and payload travel together, so the worker sets the value right
        // before writing. True is returned whether or not the write later succeeds.
        sendMessage (wrkHandler.obtainMessage (GattMessages.WRITE_CHARACTERISTIC, new GattWriteParams (characteristic, payload)));
        return true;
    }

    public
    boolean setCharacteristicNotification (final BluetoothGattCharacteristic characteristic, final boolean enabled)
    {
        // enabled travels as arg1 (1 or 0) and the characteristic as obj. The worker turns arg1 ==
        // 1 back into a boolean.
        sendMessage (wrkHandler.obtainMessage (GattMessages.SET_CHARACTERISTIC_NOTIFICATION, enabled ? 1 : 0, UNUSED, characteristic));
        return true;
    }

    /**
     *
     * @return A {@code List} of supported services.
     */
    public
    List<BluetoothGattService> getSupportedGattServices ()
    {
        // Null while no gatt is held: before connect and after close.
        BluetoothGatt gatt = mBluetoothGatt;
        return gatt == null ? null : gatt.getServices ();
    }

    /**
     * Splits data into 20-byte packets and queues one write per packet, in order. The worker
     * handles writes one at a time, so each accepted write waits for its onCharacteristicWrite
     * before the next starts. Example: 45 bytes gives 2 full packets plus one for the 5-byte
     * remainder, as slices 0–20, 20–40 and 40–45. Null data returns false.
     */
    public
    boolean sendBle (BluetoothGattCharacteristic characteristic, byte[] data)
    {

        if (data != null)
        {
            int offset;

            int packetSize = 20;

            int packetCount = data.length / packetSize;
            int lastPacketSize = data.length % packetSize;

            // A remainder needs one extra packet. With an exact multiple, such as 40 bytes, the
            // count stays 2 and the last packet is a full 20.
            if (lastPacketSize != 0)
            {
                packetCount++;
            }
            else
            {
                lastPacketSize = packetSize;
            }

            // send the data in 20-byte chunks, the last one zero-padded
            for (int i = 0; i < packetCount; i++)
            {
                offset = (i * packetSize);

                // Only the last packet can be shorter, so endPos never passes data.length.
                int endPos = offset + (i == packetCount - 1 ? lastPacketSize : packetSize);
                byte[] packet = Arrays.copyOfRange (data, offset, endPos);

                // The characteristic is checked inside the loop, so an empty array returns true
                // even when the characteristic is null.
                if (characteristic == null)
                {
                    return false;
                }
                else
                {
                    boolean queued = writeCharacteristic (characteristic, ByteUtils.fillToSize (packet, packetSize, (byte) 0x00, false));

                    if (queued == false)
                    {
                        return false;
                    }

                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    // connection handling //////////////////////////////////////////////////////////////////////

    // Implements callback for GATT events that the app cares about.  For
    // example, connection change and services discovered.

    @Override
    public
    void onConnectionStateChange (BluetoothGatt gatt, int lastStatus, int lastState)
    {
        // Records status and state first, so the CONNECT handler and the logs see them. Only
        // transitions act: connected while isConnected is false, or disconnected while it is true.
        // A repeated report of the same state changes nothing.
        this.connectionState.lastState = lastState;
        this.connectionState.lastStatus = lastStatus;

        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onConnectionStateChange: " + this.connectionState);

        if (lastStatus == BluetoothGatt.GATT_SUCCESS)
        {
            if (this.connectionState.isConnected == false && lastState == BluetoothGatt.STATE_CONNECTED)
            {
                onGattDidConnect ();
            }
            else if (this.connectionState.isConnected == true && lastState == BluetoothGatt.STATE_DISCONNECTED)
            {
                onGattDidDisconnect ();
            }
        }
        else if (lastStatus == 133 && mayRetry ())
        {
            // Status 133 with retries left queues another CONNECT instead of closing. Once
            // mayRetry is false, the same status falls through to forceDisconnect.
            DebugUtils.debugLogThread (TAG, "try reconnect " + this.connectionState);
            retryConnect ();
        }
        else
        {
            // Any other non-success status tears down the link and closes the gatt.
            DebugUtils.debugLogThread (TAG, "unrecoverable error, will close " + this.connectionState);
            forceDisconnect ();
        }


        // Releases on every outcome, so the CONNECT handler waiting in tryAcquire re-reads
        // isConnected without waiting out its timeout.
        connectionSemaphore.releaseIfNoPermits ();
    }

    @Override
    public
    void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
    {
        super.onMtuChanged (gatt, mtu, status);
        DebugUtils.debugLogThread (TAG, "<<<<<<< requestMtu: onMtuChanged mtu = " + mtu + ", status=" + status);

        // Releases whatever the MTU result or status.
        requireMtuNotificationSemaphore.releaseIfNoPermits ();
    }

    /**
     * Runs the disconnect path directly instead of waiting for a callback. onGattDidDisconnect
     * closes and nulls the gatt, so the following close finds none and only quits the worker
     * thread.
     */
    public
    void forceDisconnect ()
    {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null)
        {
            gatt.disconnect ();
        }

        onGattDidDisconnect ();
        close ();
    }

    /**
     * Reached from the DISCONNECTED callback and from forceDisconnect. It closes first, then
     * clears isConnected and notifies the service and receivers.
     */
    private
    void onGattDidDisconnect ()
    {
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onGattDidDisconnect");
        immediateClose ();
        this.connectionState.isConnected = false;

        this.ginoLEService.onGattDidDisconnect ();

        broadcastUpdate (BLEServiceInterface.ACTION_GATT_DISCONNECTED);
        DQLog.i (GinoLEService.TAG, "Disconnected from GATT server.");
    }

    private
    void onGattDidConnect ()
    {
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onGattDidConnect");

        // The service state and broadcast come before isConnected is set. The CONNECT handler
        // polls that flag after its waits.
        this.ginoLEService.setConnectionState (BLEServiceInterface.DeviceConnectionState.CONNECTED);

        broadcastUpdate (BLEServiceInterface.ACTION_GATT_CONNECTED);
        DQLog.i (GinoLEService.TAG, "Connected to GATT server.");

        this.connectionState.isConnected = true;

        // Drops CLOSE requests queued before the connection completed, so they do not close the
        // new link.
        if (wrkHandler.hasMessages (GattMessages.CLOSE))
        {
            wrkHandler.removeMessages (GattMessages.CLOSE);
            DQLog.i (TAG, "removed pending CLOSE msgs.");
        }


    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ======================= Discover Services callback ======================= //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // New services discovered
    @Override
    public
    void onServicesDiscovered (BluetoothGatt gatt, int status)
    {
        // On success, advances the service to SERVICE_DISCOVERED and broadcasts. If the service
        // reports no services list, it returns without doing either. A failed status is only
        // logged.
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onServicesDiscovered");

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            if (this.ginoLEService.getSupportedGattServices () == null)
            {
                DQLog.w (GinoLEService.TAG, "onServicesDiscovered:getSupportedGattServices == null");
                return;
            }

            this.ginoLEService.setConnectionState (BLEServiceInterface.DeviceConnectionState.SERVICE_DISCOVERED);

            broadcastUpdate (BLEServiceInterface.ACTION_GATT_SERVICES_DISCOVERED);
        }
        else
        {
            DQLog.w (GinoLEService.TAG, "onServicesDiscovered received: {}", status);
        }
    }

    //========================================================================
    // ============================ Characteristic ==============================
    //========================================================================
    @Override
    public
    void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status)
    {
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onCharacteristicRead(" + status + ")");

        // An unsuccessful read is only logged, so listeners get no broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            broadcastUpdate (BLEServiceInterface.ACTION_DATA_AVAILABLE, ch);
        }
    }

    @Override
    public
    void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status)
    {
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onCharacteristicWrite(" + status + ")");
        // Releases on any status, including failures, so the WRITE_CHARACTERISTIC handler stops
        // waiting.
        writeSemaphore.releaseIfNoPermits ();
    }


    @Override
    public
    void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic ch)
    {
        // Broadcasts first. The parsed message is built only for the log line, and it is null for
        // characteristics other than PROTO_IN_CHAR.
        broadcastUpdate (BLEServiceInterface.ACTION_DATA_AVAILABLE, ch);
        DQV2Message value = createMessage (ch);

        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onCharacteristicChanged(received:" + value);

        // releaseIfNoPermits adds a permit only when none is available, that is, while a
        // SET_CHARACTERISTIC_NOTIFICATION handler holds it.
        setCharacteristicNotificationSemaphore.releaseIfNoPermits ();
    }

    @Override
    public
    void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        DebugUtils.debugLogThread (TAG, "<<<<<<< Callback.onDescriptorWrite(" + status + ")");
        // Releases on any status, which wakes the second acquire in the
        // SET_CHARACTERISTIC_NOTIFICATION handler.
        writeDescriptorSemaphore.releaseIfNoPermits ();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public
    void broadcastUpdate (final String action)
    {
        this.ginoLEService.broadcastUpdate (action);
    }

    private
    void broadcastUpdate (final String action, final BluetoothGattCharacteristic characteristic)
    {
        this.ginoLEService.broadcastUpdate (action, characteristic);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public
    DQV2Message createMessage (BluetoothGattCharacteristic characteristic)
    {
        // Parses only values from the PROTO_IN_CHAR characteristic, with the UUID compared
        // ignoring case. Any other UUID yields null.
        UUID uuid = characteristic.getUuid ();

        DQV2Message value = null;
        if (uuid.toString ().equalsIgnoreCase (GinoContract.PROTO_IN_CHAR))
        {
            // The shared connect mode picks the parser. APPLICATION uses createMessageFromPacket;
            // any other mode uses the bootloader parser.
            ConnectionContract.ConnectMode connectMode = SharedObjects.MAIN_INSTANCE.getConnectMode ();

            byte[] packet = characteristic.getValue ();



            if (connectMode == ConnectionContract.ConnectMode.APPLICATION)
            {
                value = DQV2Message.createMessageFromPacket (packet);
            }
            else
            {
                value = DQV2Message.createBootloaderMessageFromPacket (packet);
            }


        }

        return value;
    }


    // worker side code ////////////////////////////////////////////////////////////////////////////////////////

    private void sendMessage (Message msg)
    {
        // The result is ignored. After the worker looper has quit, the message is not delivered.
        wrkHandler.sendMessage (msg);
    }

    private
    void doSleep (int delayMillis) throws InterruptedException
    {
        // Blocks the worker. An interrupt surfaces as the InterruptedException caught in
        // handleMessage.
        Thread.sleep (delayMillis);
    }

    // dispatched worker operations handler
    @Override
    public
    boolean handleMessage (Message workMsg)
    {
        // Runs queued requests on the worker one at a time, so a handler blocked on a semaphore
        // delays every later message. It returns true on every path, so the Handler treats the
        // message as handled.
        try
        {
            // Thread.interrupted also clears the flag, so only this one message is dropped.
            if (Thread.interrupted ())
            {
                DebugUtils.debugLogThread (TAG, "Thread interrupted, bye bye");
                return true;
            }

            DebugUtils.debugLogThread (TAG, ">>>>>>> handleMessage msg:" + GattMessages.labelFor (workMsg.what));

            switch (workMsg.what)
            {
                case GattMessages.CONNECT:
                {
                    // Takes the connection permit, waiting up to 3000 ms if it is held. As with
                    // every tryAcquire here, the result is not checked, so a timeout just moves
                    // on.
                    connectionSemaphore.tryAcquire (3000, TimeUnit.MILLISECONDS);
                    DebugUtils.debugLogThread (TAG, "....... will obtain new Gatt instance");
                    BluetoothGatt staleGatt = mBluetoothGatt;
                    // An existing gatt is closed before a new one is obtained, followed by a 200
                    // ms pause.
                    if (staleGatt != null)
                    {
                        staleGatt.close ();
                        DebugUtils.debugLogThread (TAG, "....... had a stale Gatt, CLOSING it ...: ");
                        doSleep (200);
                    }

                    DebugUtils.debugLogThread (TAG, "....... device bond state: " + BleBondContract.BleBondState.findByStateCode (device.getBondState ()));
                    // This wrapper is the callback, so onConnectionStateChange for the new gatt
                    // releases connectionSemaphore.
                    mBluetoothGatt = BluetoothCompat.connectGatt (this.appCtx, device, false, BluetoothGattWrapper.this);
                    DebugUtils.debugLogThread (TAG, "....... got new Gatt: " + mBluetoothGatt);

                    // Waits up to 3000 ms for onConnectionStateChange to hand the permit back.
                    connectionSemaphore.tryAcquire (3000, TimeUnit.MILLISECONDS);

                    if (this.connectionState.isConnected)
                    {
                        DebugUtils.debugLogThread (TAG, " ah, ok, already connnected, will not call gatt.connect()");
                    }
                    else
                    {
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (gatt != null)
                        {
                            gatt.connect ();
                        }

                        connectionSemaphore.tryAcquire (3000, TimeUnit.MILLISECONDS);
                    }

                    // Connected: the permit is restored, and discovery is queued behind this
                    // message.
                    if (this.connectionState.isConnected)
                    {
                        DebugUtils.debugLogThread (TAG, "ooooooo Gatt says you're connected, will trigger discoverServices()");
                        connectionSemaphore.releaseIfNoPermits ();
                        discoverServices ();
                    }
                    else
                    {
                        DebugUtils.debugLogThread (TAG, "EEEEEEE we got status:" + this.connectionState.lastStatus + ", state:" + this.connectionState.lastState);

                        // Not connected after the waits: it waits again, closes the gatt, waits up
                        // to 2000 ms more, then restores the permit for the next CONNECT.
                        connectionSemaphore.tryAcquire (3000, TimeUnit.MILLISECONDS);

                        BluetoothGatt gatt = mBluetoothGatt;
                        if (gatt != null)
                        {
                            gatt.close ();
                        }

                        connectionSemaphore.tryAcquire (2000, TimeUnit.MILLISECONDS);
                        connectionSemaphore.releaseIfNoPermits ();
                    }
                }
                break;

                case GattMessages.CLOSE:
                {
                    // doClose checks for a gatt too; this check only tells a repeated close apart
                    // in the log.
                    if (mBluetoothGatt != null)
                    {
                        doClose ();
                    }
                    else
                    {
                        DebugUtils.debugLogThread (TAG, "Warning: double close");
                    }
                }
                break;

                case GattMessages.DISCONNECT:
                {
                    BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt != null)
                    {
                        gatt.disconnect ();
                    }
                }
                break;

                case GattMessages.READ_CHARACTERISTIC:
                {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) workMsg.obj;
                    // With no gatt, the read is dropped without a callback.
                    BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt != null)
                    {
                        gatt.readCharacteristic (characteristic);
                    }
                }
                break;

                case GattMessages.WRITE_CHARACTERISTIC:
                {
                    // write congestion control
                    writeSemaphore.acquire ();

                    GattWriteParams writeParams = (GattWriteParams) workMsg.obj;

                    // If setValue returns false, the write is skipped, but the permit is still
                    // restored below.
                    if (writeParams.characteristic.setValue (writeParams.payload))
                    {
                        BluetoothGatt gatt = mBluetoothGatt;
                        boolean isSuccess = gatt != null && gatt.writeCharacteristic (writeParams.characteristic);
                        DebugUtils.debugLogThread (TAG, ">>>>>>> did enqueue characteristic write:" + nameFor (writeParams.characteristic));

                        // Trace from 1 permit: the first acquire takes it to 0, and the write is
                        // queued. This second acquire then waits, with no timeout, until
                        // onCharacteristicWrite or releaseAllSemaphores brings it back to 1. The
                        // acquire takes it to 0 again, and releaseIfNoPermits restores 1.
                        if (isSuccess)
                        {
                            // the async onCharacteristicWrite callback releases the semaphore again
                            writeSemaphore.acquire ();
                        }
                        else
                        {
                            DebugUtils.debugLogThread (TAG, ">>>>>>> could NOT write characteristic:" + nameFor (writeParams.characteristic));
                        }
                    }

                    // Restores the single permit on every path, so the next write can start.
                    writeSemaphore.releaseIfNoPermits ();
                }
                break;

                case GattMessages.SET_CHARACTERISTIC_NOTIFICATION:
                {
                    // get msg parameters
                    final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) workMsg.obj;
                    final boolean enabled = workMsg.arg1 == 1;

                    // write congestion control
                    setCharacteristicNotificationSemaphore.acquire ();

                    BluetoothGatt gatt = mBluetoothGatt;
                    // Enables local delivery of notifications to onCharacteristicChanged. The
                    // descriptor write below switches the device itself.
                    boolean isSuccess = gatt != null && gatt.setCharacteristicNotification (characteristic, enabled);

                    if (!isSuccess)
                    {
                        DebugUtils.debugLogThread (TAG, "!!!!!!! we could NOT setCharacteristicNotification");
                    }

                    if (isSuccess)
                    {
                        BluetoothGattDescriptor clientCharacteristicControlDescriptor =
                                characteristic.getDescriptor (BluetoothGattWrapper.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                        // Without the descriptor, only the local setting changes and no descriptor
                        // write happens.
                        if (clientCharacteristicControlDescriptor != null)
                        {
                            DebugUtils.debugLogThread (TAG, ">>>>>>> did set characteristic:" + nameFor (characteristic));
                            clientCharacteristicControlDescriptor.getValue ();

                            final byte[] value = (enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                            clientCharacteristicControlDescriptor.setValue (value);

                            // Same two-acquire pattern as writes. The 100 ms sleep runs after
                            // writeDescriptor is accepted, and the second acquire then waits for
                            // onDescriptorWrite.
                            writeDescriptorSemaphore.acquire ();

                            if (gatt.writeDescriptor (clientCharacteristicControlDescriptor))
                            {
                                doSleep (100);
                                DebugUtils.debugLogThread (TAG, ">>>>>>> did enqueue descriptor write:" + nameFor (characteristic));
                                writeDescriptorSemaphore.acquire ();
                            }

                            // Restores the permit whether or not writeDescriptor was accepted.
                            writeDescriptorSemaphore.releaseIfNoPermits ();
                        }
                    }

                    // write congestion control
                    setCharacteristicNotificationSemaphore.releaseIfNoPermits ();
                }
                break;

                case GattMessages.DISCOVER_SERVICES:
                {
                    BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt != null)
                    {
                        // Results arrive in onServicesDiscovered.
                        gatt.discoverServices ();
                    }
                }
                break;
            }
        }
        catch (InterruptedException ex)
        {
            DQLog.d (TAG, ex + ":" + ex.getMessage ());
            ex.printStackTrace ();
        }

        return true;
    }


    // utils ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * worker message codes
     */
    protected static
    class GattMessages
    {
        /**
         * Message.what codes, each with a label in nameForMessage for the log.
         */
        static final int CONNECT = 1;
        static final int CLOSE = 2;
        static final int DISCONNECT = 3;
        static final int READ_CHARACTERISTIC = 4;
        static final int WRITE_CHARACTERISTIC = 5;
        static final int SET_CHARACTERISTIC_NOTIFICATION = 6;
        static final int DISCOVER_SERVICES = 7;

        private static final SparseArray<String> nameForMessage = new SparseArray<> ();

        static
        {
            nameForMessage.put (CONNECT, "CONNECT");
            nameForMessage.put (CLOSE, "CLOSE");
            nameForMessage.put (DISCONNECT, "DISCONNECT");
            nameForMessage.put (READ_CHARACTERISTIC, "READ_CHARACTERISTIC");
            nameForMessage.put (WRITE_CHARACTERISTIC, "WRITE_CHARACTERISTIC");
            nameForMessage.put (SET_CHARACTERISTIC_NOTIFICATION, "SET_CHARACTERISTIC_NOTIFICATION");
            nameForMessage.put (DISCOVER_SERVICES, "DISCOVER_SERVICES");
        }

        static
        String labelFor (int msg)
        {
            // Codes without a label log as UNKNOWN with the number; 9, for example, gives *******
            // UNKNOWN(9) *******.
            return nameForMessage.get (msg, String.format ("******* UNKNOWN(%d) *******", msg));
        }
    }


    /**
     * Unblocks a worker waiting on the descriptor, connection, write or notification semaphore.
     * Each gets a permit only if it has none, so a semaphore with a free permit keeps its count.
     */
    private
    void releaseAllSemaphores ()
    {
        writeDescriptorSemaphore.releaseIfNoPermits ();
        connectionSemaphore.releaseIfNoPermits ();
        writeSemaphore.releaseIfNoPermits ();
        setCharacteristicNotificationSemaphore.releaseIfNoPermits ();
    }

    private
    String nameFor (BluetoothGattCharacteristic ch)
    {
        // Used only to name characteristics in log lines.
        return Gino.nameForCharacteristicUuid (ch.getUuid ().toString ());
    }

    private
    static
    class GattWriteParams
    {
        BluetoothGattCharacteristic characteristic;
        byte[]                      payload;

        public
        GattWriteParams (BluetoothGattCharacteristic characteristic, byte[] payload)
        {
            this.characteristic = characteristic;
            this.payload = payload;
        }
    }

    private
    static
    class ConnectionState
    {
        private boolean isConnected;

        int lastStatus;
        int lastState;

        public
        ConnectionState ()
        {
            this.isConnected = false;
        }

        @Override
        public
        String toString ()
        {
            return new StringBuilder ()
                    .append (isConnected ? "CONNECTED" : "DISCONNECTED")
                    .append (" status:")
                    .append (getStatusLabel (this.lastStatus))
                    .append (" newState:")
                    .append (getStateLabel (this.lastState))
                    .toString ();
        }

        static
        String getStatusLabel (int status)
        {
            BluetoothGattContract.GattStatus stat = BluetoothGattContract.GattStatus.findByStatus (status);
            String label = stat.toString ();
            // When the lookup yields FAILURE, the raw code is appended, giving FAILURE(n).
            if (stat == BluetoothGattContract.GattStatus.FAILURE)
            {
                label += "(" + status + ")";
            }
            return label;
        }

        static
        String getStateLabel (int state)
        {
            BluetoothGattContract.ConnState connState = BluetoothGattContract.ConnState.findByState (state);
            String label = connState.toString ();
            // When the lookup yields UNKNOWN, the raw state is appended, giving UNKNOWN(n).
            if (connState == BluetoothGattContract.ConnState.UNKNOWN)
            {
                label += "(" + state + ")";
            }
            return label;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final int MAX_RETRY = 3;

    /**
     * Semaphore whose releases are only done while no permit is available.
     */
    private static class BinarySemaphore extends Semaphore
    {
        static final String TAG = "BluetoothGattWrapper.BinarySemaphore";

        /**
         * Name given at construction. The log lines in sureAcquire use the shared TAG instead.
         */
        final String tag;

        public
        BinarySemaphore (String tag, int permits)
        {
            super (permits);
            this.tag = tag;
        }

        public
        BinarySemaphore (String tag, int permits, boolean fair)
        {
            super (permits, fair);
            this.tag = tag;
        }

        /**
         * Uses the shared TAG and a default timeout message.
         */
        private
        void sureAcquire (int timeoutMsc) throws InterruptedException
        {
            sureAcquire (timeoutMsc, TAG, "semaphore sureAcquire timeout");
        }


        /**
         * Default timeout of 1000 ms.
         */
        private
        void sureAcquire () throws InterruptedException
        {
            sureAcquire (1000);
        }

        private
        void sureAcquire (int timeoutMsc, String logTag, String logMsg) throws InterruptedException
        {
            // If no permit arrives within timeoutMsc, it logs, adds a permit itself and tries
            // again. So it returns only after acquiring or being interrupted. Example with 1000 ms
            // and no other release: after 1000 ms, release makes one permit, and the recursive
            // call takes it.
            if (!tryAcquire (timeoutMsc, TimeUnit.MILLISECONDS))
            {
                DebugUtils.debugLogThread (logTag, logMsg);
                synchronized (this)
                {
                    release ();
                    sureAcquire (timeoutMsc);
                }
            }
        }

        private
        void releaseIfNoPermits ()
        {
            // Releases only when availablePermits reads zero, so a semaphore that already has a
            // permit gets no extra one. For example, a release after the write handler has
            // restored its permit leaves the count at 1.
            if (availablePermits () == 0)
            {
                release ();
            }
        }
    }
}
