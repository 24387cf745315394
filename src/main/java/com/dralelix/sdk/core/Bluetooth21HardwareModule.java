/*
 * Connects to a unit over a classic Bluetooth RFCOMM socket, runs a challenge–response handshake,
 * and then passes decrypted-side traffic to the listener. connect() starts a ConnectThread, which
 * opens the socket and hands it to connected(). connected() starts a ConnectedThread whose read
 * loop feeds every chunk into receivedData(). Until isAuthenticated is set, receivedData()
 * collects a challenge of at least 128 bytes and answers it, then collects an acknowledgement of
 * at least 16 bytes; after that, chunks go straight to listener.onDataReceived. Errors go through
 * manageError() and teardown through disconnect(), and both threads share the unit, flag and
 * buffer fields.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

class Bluetooth21HardwareModule extends HardwareModule {
    private final static String TAG = "Bluetooth21HardwareModule";

    /**
     * Unit being set up; it becomes connectedUnit and is cleared once the acknowledgement is
     * accepted.
     */
    private DQUnit connectingUnit;
    private DQUnit connectedUnit;

    /**
     * isAuthenticated and responseSent split receivedData() into three phases: collecting the
     * challenge, collecting the acknowledgement, and passing data through.
     */
    private boolean isAuthenticated = false;
    private boolean responseSent = false;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * Accumulates challenge bytes across chunks and is replaced by connect() and after a password
     * is computed.
     */
    Vector<Byte> authBuffer = new Vector<>(128);
    Vector<Byte> authAckBuffer = new Vector<>(16);

    /**
     * Owns the open socket and its streams and reads from it on its own thread until stopped or
     * failed.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * Cleared by stopReading() so the read loop ends after the current read instead of
         * reporting the closed stream as a read error.
         */
        volatile boolean reading = true;

        /**
         * When stream retrieval fails, both streams stay null and run() reports the failure and
         * disconnects rather than starting the loop.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                tmpIn = null;
                tmpOut = null;
                manageError(e.getMessage());
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            if (mmInStream == null || mmOutStream == null) {
                manageError("Unable to open Streams");
                disconnect(connectingUnit);
                return;
            }
            byte[] buffer = new byte[1024]; // buffer store for the stream
            int bytes; // bytes returned from read()

            // Chunks are copied out because the same 1024-byte buffer is reused on every read, so
            // at most 1024 bytes arrive per receivedData() call.
            while (reading) {
                try {
                    bytes = mmInStream.read(buffer);
                    // -1 is the end of the stream: the unit closed the link, which is a failed read.
                    if (bytes < 0)
                        throw new IOException("Connection closed by the unit");
                    byte[] data_chunk = new byte[bytes];
                    System.arraycopy(buffer, 0, data_chunk, 0, bytes);

                    receivedData(data_chunk);
                } catch (IOException e) {
                    DQLog.e(TAG, "Error while reading data from unit: {}", e.getLocalizedMessage());
                    // A read failure caused by stopReading() closing the stream is only logged;
                    // any other failure is also reported as an error.
                    if (reading)
                        manageError(e.getMessage());
                    break;
                }
            }
        }

        public boolean write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                return true;
            } catch (Exception e) {
                manageError(e.getMessage());
            }
            return false;
        }

        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                } else {
                    manageError("ConnectedThread socket not created");
                }
            } catch (IOException e) {
                manageError(e.getMessage());
            }
        }

        /**
         * The flag is cleared before the streams are closed, so the blocked read that the close
         * ends is seen as a deliberate stop.
         */
        public void stopReading() {
            reading = false;

            try {
                if (mmInStream != null) {
                    mmInStream.close();
                }

                if (mmOutStream != null) {
                    mmOutStream.close();
                }
            } catch (IOException e) {
                manageError(e.getMessage());
            }
        }
    }

    /**
     * Opens the socket on its own thread, since connect() on it blocks, and passes it to
     * connected() on success.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;

            BluetoothSocket tmp = null;

            try {
                // Insecure RFCOMM socket to the service record with this UUID; on failure mmSocket
                // stays null and run() reports it.
                tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                DQLog.i(TAG, "Bt 2.1 Socket created");
            } catch (Exception e) {
                DQLog.i(TAG, "Bt 2.1 Socket creation error");
                manageError(e.getMessage());
            }
            mmSocket = tmp;
        }

        public void run() {
            if (mmSocket == null) {
                manageError("ConnectThread socket not created");
                disconnect(connectingUnit);
                return;
            }

            try {
                mmSocket.connect();
                DQLog.i(TAG, "Bt 2.1 Socket connected");
            } catch (Exception e) {
                // The failed socket is closed before the error is reported and the unit
                // disconnected.
                try {
                    DQLog.i(TAG, "Bt 2.1 Socket connection error: {}", e.getLocalizedMessage());
                    mmSocket.close();
                } catch (Exception ee) {
                    manageError(ee.getMessage());
                }
                manageError(e.getMessage());
                disconnect(connectingUnit);
                return;
            }

            // Cleared first because connected() cancels any non-null connectThread, which would
            // close the socket that has just connected.
            connectThread = null;
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                } else {
                    manageError("ConnectThread socket not created");
                }
            } catch (IOException e) {
                manageError(e.getMessage());
            }
        }
    }

    @Override
    public synchronized boolean connect(DQUnit unit) {
        DQLog.i(TAG, "connect");
        if (unit == null) {
            DQLog.e(TAG, "Connect  method called on a null DraleLix Unit!");
            return false;
        }
        if (unit.connected) {
            DQLog.i(TAG, "Called connect to a unit that is already connected (serial: {})", unit.serial);
            return false;
        }
        for (HardwareIdentifier hw : unit.hardwareIdentifiers) {
            if (hw instanceof BluetoothClassicIdentifier && hw.getDeviceIdentifier() instanceof BluetoothDevice) {
                BluetoothDevice device = (BluetoothDevice) hw.getDeviceIdentifier();
                connectingUnit = unit;

                if (connectThread != null) {
                    connectThread.cancel();
                    connectThread = null;
                }
                // stopReading() comes before cancel() so the old read loop ends without reporting
                // an error.
                if (connectedThread != null) {
                    connectedThread.stopReading();
                    connectedThread.cancel();
                    connectedThread = null;
                }
                isAuthenticated = false;
                responseSent = false;
                connectThread = new ConnectThread(device);
                connectThread.start();
                // Fresh buffers so bytes from an earlier attempt can't be mixed into the new
                // challenge.
                authBuffer = new Vector<>(128);
                authAckBuffer = new Vector<>(16);

                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean disconnect(DQUnit unit) {
        DQLog.i(TAG, "disconnect");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.stopReading();
            connectedThread.cancel();
            connectedThread = null;
        }
        isAuthenticated = false;
        responseSent = false;
        connectedUnit = null;
        listener.onDisconnection(this, unit);
        return true;
    }

    @Override
    public boolean sendData(DQUnit unit, byte[] data) {
        if (connectedThread == null) return false;
        return connectedThread.write(data);
    }

    @Override
    public boolean sendBootloaderData(DQUnit unit, byte[] data) {
        // Bootloader transfers are not supported on this connection type.
        return false;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_BT21;
    }

    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_2_1;

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    private void connected(BluetoothSocket socket, BluetoothDevice device) {
        DQLog.i(TAG, "connected");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    private void receivedData(byte[] chunk) {
        DQLog.d(TAG, "receivedData " + StringUtils.bytesToHex(chunk));
        // The password is computed from everything collected, not exactly 128 bytes: chunks of 100
        // and 60 bytes give a 160-byte array.
        if (!isAuthenticated) {
            byte[] computedPassword = null;
            if (!responseSent) {
                for (byte b : chunk) {
                    authBuffer.add(b);
                }
                if (authBuffer.size() >= 128) {
                    Vector<byte[]> responses = null;
                    Object[] bytes = authBuffer.toArray();

                    byte[] primitiveAuthBuffer = new byte[authBuffer.size()];

                    for (int i = 0; i < authBuffer.size(); i++)
                        primitiveAuthBuffer[i] = (byte) bytes[i];

                    // element 0: password to send back, elements 1 and 2: crypter keys
                    responses = (Vector<byte[]>) AuthenticationV1.SHARED.computePassword(primitiveAuthBuffer);

                    // When no password comes back, authBuffer is kept and the computation repeats
                    // on the next chunk with the larger buffer.
                    if (responses != null) {
                        computedPassword = responses.elementAt(0);
                    }

                    if (computedPassword != null) {
                        authBuffer = new Vector<>(128);

                        // The answer is written on the socket whose reader delivered this chunk;
                        // the keys are attached to the unit so the acknowledgement can be checked
                        // with them.
                        connectedThread.write(computedPassword);
                        responseSent = true;

                        connectingUnit.crypter = new DraleLixBLECrypter(responses.elementAt(1), responses.elementAt(2));
                    }
                }
            } else {
                for (byte b : chunk) {
                    authAckBuffer.add(b);
                }
                // The acknowledgement is checked once 16 or more bytes have accumulated, using the
                // crypter stored when the password was sent.
                if (authAckBuffer.size() >= 16) {
                    if (chunk != null) {
                        if (connectingUnit != null && connectingUnit.crypter != null) {
                            byte[] authBytes = ByteUtils.getPrimitiveArray(authAckBuffer);

                            if (AuthenticationV1.SHARED.isAuthAck(authBytes, connectingUnit.crypter)) {
                                DQLog.d(TAG, "Auth ack received, Connected!");

                                isAuthenticated = true;
                                connectedUnit = connectingUnit;
                                connectingUnit = null;
                                listener.onConnection(this, connectedUnit);

                            } else {
                                DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(chunk));
                            }
                        }
                    }

                    // Cleared whether or not the check passed, so a rejected acknowledgement is
                    // dropped and the next 16 bytes are tried afresh.
                    authAckBuffer = new Vector<>(16);
                }
            }
        } else {
            // Once authenticated, each chunk is forwarded unchanged as it was read.
            listener.onDataReceived(this, connectedUnit, chunk);
        }
    }

    /**
     * The message is not passed on: the listener gets the same generic error each time.
     */
    private void manageError(String message) {
        DQLog.i(TAG, "manageError");
        // Before authentication succeeds, errors are charged to the unit being connected, and
        // after it to the connected one.
        DQUnit unit = isAuthenticated ? connectedUnit : connectingUnit;
        listener.onHardwareError(this, unit, new DQError("Driver Manage Error"));
    }

    @Override
    public boolean isAvailable() {
        try {
            if (!SharedObjects.MAIN_INSTANCE.getAppCtx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
                return false;
        } catch (DQNullContextException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
