/*
 * Fans every GinoManagerListener callback out to each listener in a shared collection, passing the
 * arguments unchanged. The collection is kept by reference, so listeners that the owner adds or
 * removes later take part from the next event on. Each callback first copies the collection into a
 * new list and iterates that copy, which lets a listener add or remove listeners while being
 * notified. Delivery is synchronous on the calling thread and follows the collection's iteration
 * order. An exception thrown by one listener propagates and skips the listeners after it.
 */
package com.dralelix.sdk.core;

import android.util.Pair;

import com.dralelix.sdk.core.gino.BootloaderState;
import com.dralelix.sdk.core.gino.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  A wrapping class used to forward events to {@link GinoManagerListener} instances.
 *
 *  @see GinoManagerListener
 */

public class GinoWrappingListener implements GinoManagerListener {

    /**
     * Not copied on construction; each event sees whatever the collection holds at that moment.
     */
    Collection<GinoManagerListener>         listeners;
    /**
     * A null collection is accepted here, but the first event then throws NullPointerException
     * when the ArrayList copy is made.
     */
    public GinoWrappingListener(Collection<GinoManagerListener> listeners){

        this.listeners = listeners;

    }

    @Override
    public void onGinoManagerInit(int status) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoManagerInit(status);

    }

    /**
     * A fresh snapshot per event keeps iteration valid while listeners change the original. If the
     * first listener removes the second during onGinoDiscovered, the second still gets this event
     * from the copy and is left out only from the next one.
     */
    private Iterator<GinoManagerListener> getListenerIterator(){

        ArrayList<GinoManagerListener> copyOfListeners = new ArrayList<GinoManagerListener>(listeners);
        return copyOfListeners.iterator();
    }

    @Override
    public void onGinoDiscovered(Gino gino) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoDiscovered(gino);

    }

    @Override
    public void onConnectionEstablishedForGino(Gino gino) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onConnectionEstablishedForGino(gino);

    }

    @Override
    public void onConnectionFailedForGino(Gino gino, DQError error) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onConnectionFailedForGino(gino,error);

    }

    @Override
    public void onDisconnectionFromGino(Gino gino) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onDisconnectionFromGino(gino);

    }

    /**
     * Raw byte form of the update; the Map form and the Pair list form below are separate
     * overloads, each forwarded to its matching overload on the listeners.
     */
    @Override
    public void onGinoReceivedUpdates(Gino gino,byte[] data) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedUpdates(gino,data);

    }


    @Override
    public void onGinoReceivedUnitInfo(Gino gino, String unitInfo) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedUnitInfo(gino, unitInfo);

    }


    /**
     * The same BootloaderState reference is handed to every listener.
     */
    @Override
    public void onGinoReceivedBootloaderState(Gino gino, BootloaderState bootloaderState) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedBootloaderState(gino, bootloaderState);

    }

    @Override
    public void onGinoReceivedUpdates(Gino gino,Map<String, List<DQData>> dqData) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedUpdates(gino, dqData);

    }

    @Override
    public void onGinoReceivedUpdates(Gino gino, List<Pair<String, DQData>> couples) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedUpdates(gino, couples);

    }

    @Override
    public void onGinoReceivedDataOfSize(Gino gino, int size, Date date) {
        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedDataOfSize(gino, size, date);
    }

    @Override
    public void onErrorOccurred(DQError error) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onErrorOccurred(error);

    }

    @Override
    public void onGinoReceivedApplicationVersion(Gino gino, Version appVersion, Version libVersion) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedApplicationVersion(gino, appVersion, libVersion);

    }

    @Override
    public void onGinoReceivedBootloaderVersion(Gino gino, Version bootloaderVersion) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReceivedBootloaderVersion(gino, bootloaderVersion);

    }

    /**
     * Firmware-write callbacks carry no Gino, unlike the connection and data events.
     */
    @Override
    public void onGinoFirmwareWritten() {
        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoFirmwareWritten();
    }

    @Override
    public void     onWriteCompletedWithError(Error error){
        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onWriteCompletedWithError(error);
    }

    /**
     * Progress counts are relayed as given, with no ratio or bounds check applied here.
     */
    @Override
    public void onGinoWriteProgress(int bytesWritten, int totalBytes) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoWriteProgress(bytesWritten, totalBytes);

    }

    /**
     * Each listener receives the same Gino and result; nothing is kept between events.
     */
    @Override
    public void onGinoReset(Gino gino, boolean result) {

        Iterator<GinoManagerListener> listenerIterator = getListenerIterator();
        while (listenerIterator.hasNext()) listenerIterator.next().onGinoReset(gino,result);

    }


}
