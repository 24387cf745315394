/*
 * Drives Bluetooth bonding for one device and reports progress to a delegate. bond checks the
 * device's current bond state and either reports it at once or starts bonding. Bond-state and ACL
 * broadcasts arrive through a BluetoothDeviceReceiver that attach registers and detach
 * unregisters, and they report bonded, bonding or failed for that device only. On API levels above
 * O a bonding failure is held until the link drops; on O and below it is reported as soon as the
 * bond state becomes BOND_NONE.
 */
package com.dralelix.sdk.core.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dralelix.sdk.core.BleBondContract;

import java.lang.ref.WeakReference;

public class BleBondingHelper implements BluetoothDeviceReceiver.Delegate {
  static final String TAG = "BleBondingHelper";
  private BluetoothDeviceReceiver bluetoothDeviceReceiver = new BluetoothDeviceReceiver(this);

  public interface Delegate {
    void onBleBonding(BluetoothDevice device);
    void onBleBonded(BluetoothDevice device);
    void onBleBondNone(Error error);
  }
  /**
   * Held weakly; the bond-state handler stops early once the delegate has been collected.
   */
  WeakReference<Delegate> delegateRef;
  public BleBondingHelper(Delegate delegate) {
    delegateRef = new WeakReference<>(delegate);
  }
  /**
   * The device being bonded. Broadcasts for any other device are ignored, and after reset clears
   * it, all broadcasts are ignored because equals against null fails.
   */
  BluetoothDevice device;
  /**
   * Failure from the latest BOND_NONE broadcast. It is cleared when bonding or bonded is reported,
   * or once it has been delivered on disconnect.
   */
  private Error bondingError;

  /**
   * For BOND_NONE nothing is reported here; the outcome arrives later through
   * onDeviceBondStateChanged after createBond changes the state.
   */
  public void bond(BluetoothDevice device) {
    this.device = device;
    if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
      delegateRef.get().onBleBonding(this.device);
      Log.d(TAG, "BluetoothDevice BOND_BONDING onBleBonding()");
    } else if(device.getBondState() == BluetoothDevice.BOND_NONE) {
      device.createBond();
      Log.d(TAG, "BluetoothDevice BOND_NONE, createBond()");
    } else if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
      delegateRef.get().onBleBonded(this.device);
      Log.d(TAG, "BluetoothDevice BOND_BONDED onBleBonded()");
    }
  }

  public void reset() {
    this.device = null;
  }

  public void attach(Context context) {
    bluetoothDeviceReceiver.registerReceiver(context);
  }

  public void detach(Context context) {
    bluetoothDeviceReceiver.unregisterReceiver(context);
  }

  private void clearBondingError() {
    this.bondingError = null;
  }

  @Override
  public void onDeviceFound(BluetoothDevice device, Intent intent) {
  }

  @Override
  public void onDeviceClassChanged(BluetoothDevice device, Intent intent) {
  }

  @Override
  public void onDeviceAclConnected(BluetoothDevice device, Intent intent) {
  }

  @Override
  public void onDeviceAclDisconnectRequested(BluetoothDevice device, Intent intent) {

  }

  @Override
  public void onDeviceAclDisconnected(BluetoothDevice device, Intent intent) {
    // Limited to the tracked device on API levels above O; on O and below the failure was already
    // reported by the bond-state handler, so it is not reported a second time here.
    if (device != null && device.equals(this.device) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      final String actionName = intent.getAction();
      if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(actionName)) {
        Log.d(TAG, "BluetoothDevice ACTION_ACL_DISCONNECTED " + intent);
        // on newer versions the bonding failure is reported once the link is dropped
        if(bondingError != null) {
          delegateRef.get().onBleBondNone(bondingError);
          // Cleared after delivery so a later disconnect of the same device does not report the
          // same failure again.
          clearBondingError();
        }
      }
    }
  }

  @Override
  public void onDeviceNameChanged(BluetoothDevice device, Intent intent) {

  }

  @Override
  public void onDeviceBondStateChanged(BluetoothDevice device, Intent intent) {
    if (device == null) {
      return;
    }
    if (device.equals(this.device)) {
      final int previousBondStatus = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
      // -1 stands in when the extra is absent and matches none of the bond states checked below,
      // so nothing is reported.
      final int currentBondStatus = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
      if(!this.device.getAddress().equals(device.getAddress())) {
        return;
      }
      if (delegateRef.get() == null) {
        return;
      }
      if (currentBondStatus == BluetoothDevice.BOND_BONDED) {
        Log.d(TAG, "device just bonded");
        delegateRef.get().onBleBonded(device);
        clearBondingError();
      } else if (currentBondStatus == BluetoothDevice.BOND_BONDING) {
        delegateRef.get().onBleBonding(device);
        Log.d(TAG, "device not bonded yet, ... bonding");
        clearBondingError();
      } else if (currentBondStatus == BluetoothDevice.BOND_NONE) {

        // The reason extra defaults to 0 when missing and is converted by findByReason; its string
        // form becomes the stored error message.
        BleBondContract.UnboundReason reason = BleBondContract.UnboundReason.findByReason(intent.getIntExtra("android.bluetooth.device.extra.REASON", 0));
        Log.d(TAG, "device did not bond,  reason: " + reason);
        bondingError = new Error(reason.toString());
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
          delegateRef.get().onBleBondNone(bondingError);
        }
      }
    }
  }


}
