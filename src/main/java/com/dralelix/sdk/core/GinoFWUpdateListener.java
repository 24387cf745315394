/*
 * Runs the reconnect-and-flash sequence for one Gino by reacting to manager callbacks. A
 * successful reset disconnects the unit, and the disconnect starts discovery of bootloader
 * advertisements with a ten second timeout. When the same serial is discovered, the timeout is
 * cancelled, and after one second discovery stops and a BOOTLOADER connection is opened. One
 * second after a matching connection, the firmware bytes are written. The listener removes itself
 * from the manager on a connection failure, a write error, a failed reset, the discovery timeout
 * or a finished firmware write.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.Version;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GinoFWUpdateListener implements GinoManagerListener {

    protected final static String TAG = "GinoOTA";
    private Gino ginoFwUpdate;
    private byte[] firmwareFwUpdate;
    private GinoManager ginoManager;
    /**
     * Milliseconds that bootloader discovery may run after a disconnect before the session is
     * dropped.
     */
    private final int DISCOVERY_TIMEOUT = 10000;

    /**
     * Only set in onDisconnectionFromGino. onGinoDiscovered relies on it already being set.
     */
    Handler handlerDiscoveryTimeout;

    public GinoFWUpdateListener(Gino ginoFwUpdate, byte[] firmwareFwUpdate, GinoManager ginoManager) {
        this.ginoFwUpdate = ginoFwUpdate;
        this.firmwareFwUpdate = firmwareFwUpdate;
        this.ginoManager = ginoManager;
    }

    @Override
    public void onConnectionFailedForGino(Gino gino, DQError error) {
        ginoManager.removeGinoManagerListener(this);
    }

    @Override
    public void onWriteCompletedWithError(Error err) {
        ginoManager.removeGinoManagerListener(this);
    }

    @Override
    public void onGinoReceivedUnitInfo(Gino gino, String jsonContent) {

    }

    @Override
    public void onGinoReceivedUpdates(Gino gino, List<Pair<String, DQData>> updates) {

    }

    @Override
    public void onGinoReceivedUpdates(Gino gino, Map<String, List<DQData>> updates) {

    }

    @Override
    public void onGinoManagerInit(int state) {

    }

    @Override
    public void onGinoDiscovered(Gino newGino) {
        // check if trying to connect only to the already acquired gino and ignore others
        if (newGino.getSerial().equals(ginoFwUpdate.getSerial())) {
            // Cancelling every pending callback stops the timeout runnable, so the listener is not
            // removed while the connection is being set up.
            handlerDiscoveryTimeout.removeCallbacksAndMessages(null);
            // Stopping discovery and connecting are delayed by one second and run on the main
            // looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // stop discovery and connect
                    ginoManager.stopDiscovery();
                    ginoManager.connectToGino(newGino, ConnectionContract.ConnectMode.BOOTLOADER);
                }
            }, 1000);
        }
    }

    @Override
    public void onConnectionEstablishedForGino(Gino gino) {
        Log.d(TAG, "onConnectionEstablishedForGino" + gino);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // check if trying to connect only to the already acquired gino and ignore others
                if (gino.getSerial().equals(ginoFwUpdate.getSerial())) {
                    // The firmware goes through this listener's own Gino, chosen by serial match,
                    // not through the callback's argument.
                    ginoFwUpdate.getDqObject().writeFirmware(GinoContract.StandardProperties.SDKToGino.name, firmwareFwUpdate);
                }
            }
        }, 1000);
    }

    @Override
    public void onDisconnectionFromGino(Gino gino) {
        Log.d(TAG, "onDisconnectionFromGino" + gino);

        // Only bootloader advertisements are scanned for, so onGinoDiscovered sees the unit only
        // when it is in that mode.
        ginoManager.startDiscovery(ConnectionContract.Advertisement.BOOTLOADER);
        handlerDiscoveryTimeout = new Handler(Looper.getMainLooper());
        handlerDiscoveryTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the timeout fires, discovery stops and the listener detaches, so later
                // callbacks from the manager no longer reach it.
                ginoManager.stopDiscovery();
                ginoManager.removeGinoManagerListener(GinoFWUpdateListener.this);
            }
        }, DISCOVERY_TIMEOUT);
    }

    @Override
    public void onGinoFirmwareWritten() {
        // A finished write is the last step, so the session ends here.
        ginoManager.removeGinoManagerListener(this);
    }

    @Override
    public void onErrorOccurred(DQError error) {

    }

    @Override
    public void onGinoReset(Gino gino, boolean success) {
        Log.d(TAG, "onGinoReset"+gino);
        // A successful reset leads to a disconnect, which starts rediscovery. A failed reset ends
        // the session.
        if (success) {
            ginoManager.disconnectFrom(gino);
        } else {
            ginoManager.removeGinoManagerListener(this);
        }
    }

    @Override
    public void onGinoReceivedApplicationVersion(Gino gino, Version appVersion, Version libVersion) {

    }

    @Override
    public void onGinoReceivedBootloaderVersion(Gino gino, Version version) {

    }

    @Override
    public void onGinoReceivedBootloaderState(Gino gino, BootloaderState bootloaderState) {

    }

    @Override
    public void onGinoReceivedUpdates(Gino gino, byte[] dataBlob) {

    }

    @Override
    public void onGinoWriteProgress(int bytesWritten, int totalBytes) {
        Log.d("","");
    }

    @Override
    public void onGinoReceivedDataOfSize(Gino gino, int numberOfBytes, Date date) {

    }
}
