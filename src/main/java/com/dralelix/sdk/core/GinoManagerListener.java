package com.dralelix.sdk.core;

import android.util.Pair;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.Version;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface abstracts all the callbacks of GinoManager.
 * onGinoWriteProgress is invoked on a worker thread.
 */
public interface GinoManagerListener {

    /**
     * Called when the initialization of GinoManager completes.
     * @param error 0 on success, 1 if initialization failed
     */
    void onGinoManagerInit(int error);

    /**
     * New Gino is discovered
     *
     * @param gino the gino just discovered
     */
    void onGinoDiscovered(Gino gino);

    /**
     * Gino connected
     *
     * @param gino the connected gino
     */
    void onConnectionEstablishedForGino(Gino gino);

    /**
     * Gino disconnected
     *
     * @param gino the formerly connected gino
     */
    void onDisconnectionFromGino(Gino gino);

    /**
     * An error occurred in connecting to a gino
     *
     * @param gino  the gino which which the connection failed
     * @param error the error of connection
     */
    void onConnectionFailedForGino(Gino gino, DQError error);

    /**
     * A connected gino sent updated values
     *
     * @param gino    the gino sending updates
     * @param updates the updated values
     */
    void onGinoReceivedUpdates(Gino gino, Map<String, List<DQData>> updates);

    /**
     * Raw bytes, delivered only while a connected gino is valid. The same bytes then go to the
     * command helpers.
     */
    void onGinoReceivedUpdates(Gino gino, byte[] updates);

    /**
     * Pairs keep their received order and any repeated names. Delivered only while a connected
     * gino is valid.
     */
    void onGinoReceivedUpdates(Gino gino, List<Pair<String, DQData>> updates);

    /**
     * Delivered only while a connected gino is valid.
     */
    void onGinoReceivedDataOfSize(Gino connectedGino, int numberOfBytes, Date theDate);
    /**
     * An error occurred during SDK usage or discovery.
     *
     * @param error the error occurred
     */
    void onErrorOccurred(DQError error);

    /**
     * Write procedure (firmware) has ended
     */
    void onGinoFirmwareWritten();

    /**
     * Write procedure (firmware) with error
     *
     * @param error the error occurred in write
     */
    void onWriteCompletedWithError(Error error);


    /**
     * Called on GinoManager's single worker thread, in report order. Exceptions thrown here are
     * ignored.
     */
    void onGinoWriteProgress(int bytesWritten, int totalBytes);


    /**
     * mGino is the gino held as connected when the reset reply arrives.
     */
    void onGinoReset( Gino mGino, boolean success);


    void onGinoReceivedApplicationVersion(Gino gino, Version appVersion, Version libVersion);

    void onGinoReceivedUnitInfo(Gino connectedGino, String s);

    void onGinoReceivedBootloaderVersion(Gino connectedGino, Version bootloaderVersion);

    void onGinoReceivedBootloaderState(Gino connectedGino, BootloaderState bootloaderState);

}
