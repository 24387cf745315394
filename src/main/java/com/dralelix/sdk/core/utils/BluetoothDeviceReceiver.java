/*
 * Receives Android Bluetooth device broadcasts and forwards each one to the matching method of a
 * weakly held delegate. registerReceiver registers this receiver once per action and records a
 * method reference for that action. onReceive looks up the handler by the intent's action, takes
 * the device from the intent and invokes the handler. A single unregisterReceiver call removes
 * this receiver for every action it was registered for.
 */
package com.dralelix.sdk.core.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BluetoothDeviceReceiver extends BroadcastReceiver {
  private static final String TAG = "BluetoothDeviceReceiver";
  /**
   * Maps each intent action to the delegate method it triggers. register fills it and nothing
   * clears it, so actions stay mapped after unregistering.
   */
  private Map<String, DelegateMethod> handlers = new HashMap<>();
  private WeakReference<Delegate> delegateRef;

  BluetoothDeviceReceiver(Delegate delegate) {
    delegateRef = new WeakReference<>(delegate);
  }

  public void registerReceiver(Context context) {
    register(context, BluetoothDevice.ACTION_FOUND, BluetoothDeviceReceiver.Delegate::onDeviceFound);
    register(context, BluetoothDevice.ACTION_CLASS_CHANGED, BluetoothDeviceReceiver.Delegate::onDeviceClassChanged);
    register(context, BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDeviceReceiver.Delegate::onDeviceAclConnected);
    register(context, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, BluetoothDeviceReceiver.Delegate::onDeviceAclDisconnectRequested);
    register(context, BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDeviceReceiver.Delegate::onDeviceAclDisconnected);
    register(context, BluetoothDevice.ACTION_NAME_CHANGED, BluetoothDeviceReceiver.Delegate::onDeviceNameChanged);
    register(context, BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDeviceReceiver.Delegate::onDeviceBondStateChanged);
  }

  public void unregisterReceiver(Context context) {
    context.unregisterReceiver(this);
  }

  public interface Delegate {
    void onDeviceFound(BluetoothDevice device, Intent intent);

    void onDeviceClassChanged(BluetoothDevice device, Intent intent);

    void onDeviceAclConnected(BluetoothDevice device, Intent intent);

    void onDeviceAclDisconnectRequested(BluetoothDevice device, Intent intent);

    void onDeviceAclDisconnected(BluetoothDevice device, Intent intent);

    void onDeviceNameChanged(BluetoothDevice device, Intent intent);

    void onDeviceBondStateChanged(BluetoothDevice device, Intent intent);
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts are dropped once the delegate has been collected, rather than forwarded to
    // nothing.
    Delegate delegate = delegateRef.get();
    if (delegate == null) {
      Log.d(TAG, "delegate is gone");
      return;
    }
    final String actionName = intent.getAction();
    // Guards against intents without an action and against actions that were never passed to
    // register.
    if(actionName == null || !handlers.containsKey(actionName)) {
      Log.d(TAG, "unregistered or null action: " + actionName);
      return;
    }

    DelegateMethod method = handlers.get(actionName);
    // The device is null when the intent carries no EXTRA_DEVICE, so handlers must check it, as
    // BleBondingHelper's handlers do.
    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    method.consume(delegate, device, intent);
    Log.d(TAG, "handled action:  " + actionName + ", device:" + device);
  }

  /**
   * Registers this receiver with a filter for just this action and records the handler that
   * onReceive will look up for it.
   */
  void register(Context context, String action, DelegateMethod consumer) {
    context.registerReceiver(this,
        new IntentFilter(action));
    handlers.put(action, consumer);
  }

  /**
   * Lets a single method reference per action call the right delegate method with the shared
   * delegate, device and intent arguments.
   */
  private interface DelegateMethod {
    void consume(Delegate instance, BluetoothDevice device, Intent intent);
  }
}
