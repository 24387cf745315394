/*
 * Callback contract an app implements to receive SDK events and supply its application context.
 * DQManager posts most of these calls to its own background thread one at a time;
 * onFirmwareWritten, onWriteProgress and onWriteCompletedWithError arrive on whichever thread
 * calls the manager.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.util.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DQManagerListener {

	public abstract void onFirmwareWritten();

	/* DISCOVERY */

	public abstract void onNewObjectDiscovered(DQObject obj);

	public abstract void onDiscoveryError(DQError e);

	/* MANAGEMENT */

	public abstract Context provideApplicationContext();

	/* INTERACTION */

	public abstract void onObjectConnected(DQObject obj);

	public abstract void onObjectDisconnected(DQObject obj);

	public abstract void onObjectConnectionFail(DQObject obj, DQError e);

	public abstract void onObjectPropertiesUpdated(DQObject obj);

	/**
	 * The four onDataReceived overloads carry per-property lists, an ordered sequence of pairs, a
	 * queue size with a timestamp, or raw bytes, each forwarded as received.
	 */
	public abstract void onDataReceived(DQObject obj,
			Map<DQProperty, List<DQData>> propertiesUpdate);

	public abstract void onDataReceived(DQObject obj,
			List<Pair<DQProperty, DQData>> updateSequence);

	public abstract void onDataReceived(DQObject obj, int bytesToQueue, Date lastUpdate);

	public abstract void onDataReceived(DQObject obj, byte[] rawPayload);

	public abstract void onWriteRequestACKed(DQObject obj,
			Map<? extends DQProperty, ? extends DQData> cache);

	/**
	 * Called for every acknowledged request whose type is not WRITE, with that type and the
	 * command's properties.
	 */
	public abstract void onCommandRequestACKed(DQObject obj,
			DQRequestType requestType,
			Collection<? extends DQProperty> properties);

	public abstract void onWriteRequestACKError(DQObject obj,
			Map<? extends DQProperty, ? extends DQData> cache, DQError e);

	public abstract void onCommandRequestACKError(DQObject obj,
			DQRequestType requestType,
			Collection<? extends DQProperty> properties, DQError e);
	
	/**
	 * Also called right after onObjectDisconnected when a disconnect carries an error.
	 */
	public abstract void onErrorOccurred(DQError e);

	void onWriteCompletedWithError(Error ex);

	void onWriteProgress(int progress, int max);
}
