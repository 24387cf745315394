/*
 * Runs a challenge-response handshake over raw byte chunks before passing data on to the listener.
 * connect resets the handshake state and remembers the unit. receivedData then collects 128 bytes
 * of challenge, sends the computed response and installs a crypter on the connecting unit, then
 * collects 16 bytes to check for the auth ack. On success the unit becomes connectedUnit,
 * subclasses are told through onAuthenticationSucceded, and later chunks go to the listener.
 * readPropertyById and getPayloadFromPacket use connectedUnit's crypter, so they need a completed
 * handshake.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Vector;

public abstract class GenericDQHardwareModule extends HardwareModule {
    private final static String TAG = "GenericDQHardwareModule";

    private DQUnit connectingUnit;
    private DQUnit connectedUnit;
    private boolean isAuthenticated = false;
    /**
     * False while the 128-byte challenge is still being collected; true once the response is sent
     * and the 16-byte ack is awaited.
     */
    private boolean responseSent = false;

    private Vector<Byte> authBuffer = new Vector<>(128);
    private Vector<Byte> authAckBuffer = new Vector<>(16);

    public abstract void onAuthenticationSucceded(DQUnit unit);

    @Override
    public boolean connect(DQUnit unit) {
        // Stored before the null and already-connected checks, so a rejected call still replaces
        // connectingUnit.
        connectingUnit = unit;
        if (unit == null) {
            DQLog.e(TAG, "Connect  method called on a null DraleLix Unit!");
            return false;
        }
        if (unit.connected) {
            DQLog.i(TAG, "Called connect to a unit that is already connected (serial: {})", unit.serial);
            return false;
        }
        // Channel auth init
        authBuffer = new Vector<>(128);
        authAckBuffer = new Vector<>(16);
        isAuthenticated = false;
        responseSent = false;


        return true;
    }

    @Override
    public boolean disconnect(DQUnit unit) {
        // The unit argument is not consulted; this clears the state of the module's single
        // connection.
        isAuthenticated = false;
        responseSent = false;
        connectedUnit = null;
        return true;
    }

    public void receivedData(byte[] raw) {
        DQLog.d(TAG, "receivedData {}", StringUtils.bytesToHex(raw));
        mReceiveData(raw);
    }

    private void mReceiveData(byte[] data) {
        if (!isAuthenticated) {
            if (!responseSent) {
                // Auth response not sent yet. Fill auth response buffer
                for (Byte b : data) {
                    authBuffer.add(b);
                }

                // Chunks may overshoot, so the challenge is the whole buffer and can be longer
                // than 128 bytes; if no response is computed the buffer is kept and the next chunk
                // retries with the longer buffer.
                if (authBuffer.size() >= 128) {
                    Object[] vec = authBuffer.toArray();
                    byte[] challenge = new byte[authBuffer.size()];
                    for (int i = 0; i < authBuffer.size(); i++) {
                        challenge[i] = (byte) vec[i];
                    }
                    Vector<byte[]> authVector = AuthenticationV1.SHARED.computePassword(challenge);

                    byte[] authData = null;
                    if (authVector != null) {
                        // Element 0 is the response to send; elements 1 and 2 build the crypter
                        // used for the ack check and for later packets.
                        authData = authVector.elementAt(0);
                    }
                    if (authData != null) {
                        authBuffer = new Vector<>(128);
                        sendData(connectingUnit, authData);
                        responseSent = true;
                        connectingUnit.crypter = new DraleLixBLECrypter(authVector.elementAt(1), authVector.elementAt(2));

                    }
                }
            } else {
                // Auth response has already been sent, waiting for auth ack
                for (Byte b : data) {
                    authAckBuffer.add(b);
                }

                if (authAckBuffer.size() >= 16) {
                    if (data != null && connectingUnit != null && connectingUnit.crypter != null) {
                        byte[] ack = ByteUtils.getPrimitiveArray(authAckBuffer);
                        // Check if the data contains an auth ack.
                        if (AuthenticationV1.SHARED.isAuthAck(ack, connectingUnit.crypter)) {
                            DQLog.d(TAG, "Auth ack received, Connected!");
                            isAuthenticated = true;
                            connectedUnit = connectingUnit;
                            connectingUnit = null;
                            onAuthenticationSucceded(connectedUnit);
                        } else {
                            DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(data));
                        }

                    }
                    // The ack buffer is cleared whether or not the ack matched, so a wrong ack is
                    // dropped and the next 16 bytes are checked afresh.
                    authAckBuffer = new Vector<>(16);
                }

            }
        } else {
            // After authentication every chunk goes to the listener as received, with
            // connectedUnit as its unit.
            listener.onDataReceived(this, connectedUnit, data);
        }
    }

    /**
     * Read property by the given id
     *
     * @param propertyId the id of the property to read
     */
    public void readPropertyById(int propertyId) {
        short[] ids = new short[1];
        ids[0] = (short) propertyId;

        Vector<Byte> packet = DraleLixIOProtocolParser.getCommandMessageForMultipleIDs(
                ids, DraleLixIOProtocolParser.READ,
                connectedUnit.crypter, false);
        sendData(connectedUnit, ByteUtils.getPrimitiveArray(packet));
    }

    /**
     * Decrypt packet
     *
     * @param packet packet to decrypt
     * @return payload of the packet
     */
    public byte[] getPayloadFromPacket(byte[] packet) {
        return DraleLixIOProtocolParser.getPlainBodyFromPacket(packet, connectedUnit.crypter);
    }


}
