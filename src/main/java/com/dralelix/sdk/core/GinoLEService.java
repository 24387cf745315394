package com.dralelix.sdk.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.sdk.core.utils.BleBondingHelper;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.DebugUtils;

import java.util.List;

/**
 * Background service for managing the BLE connection. Clients bind to this
 * service, which in turn provides access to the Bluetooth gatt interface
 * used to perform the actual communication. This is encapsulated within the
 * {@link BluetoothGattWrapper}
 */
public class GinoLEService extends Service
    implements BLEServiceInterface, BleBondingHelper.Delegate {
  static String TAG = "GinoLEService";
  public static final String AUTH_DATA = "com.dralelix.sdk.AUTH_DATA";

  private BluetoothManager mBluetoothManager;
  private BluetoothAdapter mBluetoothAdapter;
  private String mBluetoothDeviceAddress;
  private BluetoothGattWrapper gattWrapper;
  private BleBondingHelper bondingHelper;

  public static final String ACTION_CLEANOUT = "com.dralelix.sdk.core.GinoLEService.ACTION_CLEANOUT";

  private BLEServiceInterface.DeviceConnectionState mDeviceConnectionState = BLEServiceInterface.DeviceConnectionState.DISCONNECTED;

  /**
   * Created once per service instance, so every bound client reaches the same service.
   */
  private final IBinder mBinder = new LocalBinder();

  // Binder handed to clients, giving access to this service
  public class LocalBinder extends Binder implements BLEServiceInterface.LocalBinder {
    /**
     * Returns the instance of the backing GinoLEService
     */
    @Override
    public BLEServiceInterface getService() {
      return GinoLEService.this;
    }
  }

  /**
   * Forces a disconnect when the Bluetooth adapter is switched off while a
   * connection is active.
   */
  private final BroadcastReceiver mBtAdapterReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      BluetoothAdapter mBt = BluetoothAdapter.getDefaultAdapter();
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // The intermediate TURNING_OFF state is ignored. Only the final OFF state forces a
        // disconnect, and every other state falls through to the log line.
        if (mBt.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
          return;
        } else if (mBt.getState() == BluetoothAdapter.STATE_OFF) {
          if (getConnectionState() != DeviceConnectionState.DISCONNECTED) {
            if (gattWrapper != null) {
              DQLog.d(TAG, "Adapter turned off silently, will disconnect" + action);
              gattWrapper.forceDisconnect();
            }
          }
          return;
        }
      }
      DQLog.d(TAG, "BluetoothAdapter:" + action);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    bondingHelper = new BleBondingHelper(this);
    bondingHelper.attach(this);

    DebugUtils.debugLogThread(TAG, "GinoLEService on created " + this);
    // The receiver is registered on the application context, so onDestroy must unregister it on
    // that same context.
    getApplicationContext().registerReceiver(mBtAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts the service. Only the cleanout action triggers
    // any work here.
    if (intent != null) {
      if (ACTION_CLEANOUT.equals(intent.getAction())) {
        cleanout();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * When binding to the service, we return the local binder giving access
   * to this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onDestroy() {
    bondingHelper.detach(this);
    getApplicationContext().unregisterReceiver(mBtAdapterReceiver);
    if (gattWrapper != null) {
      gattWrapper.close();
    }
    close();
    super.onDestroy();
  }

  @Override
  public synchronized void setConnectionState(BLEServiceInterface
                                                  .DeviceConnectionState state) {
    mDeviceConnectionState = state;
  }

  @Override
  public BLEServiceInterface.DeviceConnectionState getConnectionState() {
    return mDeviceConnectionState;
  }

  /**
   * Returns false when no context is available, BLE is unsupported, the manager or adapter is
   * missing, or Bluetooth is off. The manager is cached, but the adapter is fetched again on every
   * call.
   */
  private boolean initializeBluetooth() {
    Context ctx;
    try {
      ctx = SharedObjects.MAIN_INSTANCE.getAppCtx();
    } catch (Error err) {
      err.printStackTrace();
      return false;
    } catch (DQNullContextException e) {
      e.printStackTrace();
      return false;
    }

    if (!ctx.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_BLUETOOTH_LE)) {
      DQLog.e(TAG, "Bluetooth LE not supported.");
      return false;
    }
    if (mBluetoothManager == null) {
      mBluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);

      if (mBluetoothManager == null) {
        DQLog.e(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }

    mBluetoothAdapter = mBluetoothManager.getAdapter();
    if (mBluetoothAdapter == null) {
      DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    if (!mBluetoothAdapter.isEnabled()) {
      DQLog.e(TAG, "Bluetooth not enabled.");
      return false;
    }

    return true;
  }

  @Override
  public synchronized boolean connectDevice(BluetoothDevice device) {
    DQLog.d(TAG, "GinoLEService connectDevice called >>>>>>> " + this);
    // Initialisation runs only while no adapter is cached. Once one is cached, later calls skip
    // the enabled and feature checks.
    if (mBluetoothAdapter == null) {
      if (!initializeBluetooth()) {
        return false;
      }
    }

    if (device == null || device.getAddress() == null) {
      DQLog.w(TAG, "BluetoothAdapter not initialized or wrong devices.");
      return false;
    }
    DQLog.d(TAG, "Creating a new mBluetoothGatt");
    mBluetoothDeviceAddress = device.getAddress();
    // The wrapper of this device is reused; another device gets a fresh one.
    if (!hasValidGattWrapper(device)) {
      gattWrapper = new BluetoothGattWrapper(device, this);
    }

    // The connection is started once bonding completes (see onBleBonded)
    bondingHelper.bond(device);
    return true;
  }

  private boolean hasValidGattWrapper(BluetoothDevice btDevice) {
    return mBluetoothDeviceAddress != null
        && btDevice.getAddress().equals(mBluetoothDeviceAddress)
        && gattWrapper != null
        && gattWrapper.getDeviceAddress().equals(mBluetoothDeviceAddress);
  }

  @Override
  public synchronized void disconnectDevice() {
    DQLog.w(TAG, "Will disconnectDevice");

    if (mBluetoothAdapter == null || gattWrapper == null) {
      DQLog.w(TAG, "BluetoothAdapter not initialized");
      return;
    }
    // The bonding helper is reset before the wrapper disconnects, so it stops driving a connection
    // that is being closed.
    bondingHelper.reset();
    gattWrapper.disconnect();
  }

  /**
   * After using a given Bluetooth devices, the app must call this method to
   * ensure resources are released properly.
   */
  @Override
  public synchronized void close() {
    // Only the references are dropped here. The wrapper itself is not closed by this method.
    mBluetoothDeviceAddress = null;
    gattWrapper = null;
  }

  /**
   * Request a read on a given {@code BluetoothGattCharacteristic}.
   * <p>
   * The Read result is reported asynchronously through the
   * {@code BluetoothGattCallback#onCharacteristicRead(BluetoothGatt,
   * BluetoothGattCharacteristic, int)}
   * callback.
   *
   * @param characteristic The characteristic to read from.
   */
  @Override
  public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    // With no adapter or wrapper the read is dropped and no callback follows.
    if (mBluetoothAdapter == null || gattWrapper == null) {
      DQLog.w(TAG, "BluetoothAdapter not initialized");
      return;
    }
    gattWrapper.readCharacteristic(characteristic);
  }

  @Override
  public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
    // Unlike the other GATT calls, this checks the payload and the wrapper but not the adapter. A
    // null payload returns false.
    if (data != null && gattWrapper != null) {
      return gattWrapper.writeCharacteristic(characteristic, data);
    } else {
      return false;
    }
  }

  /**
   * Enables or disables notification on a give characteristic.
   *
   * @param characteristic Characteristic to act on.
   * @param enabled        If true, enable notification. False otherwise.
   */
  @Override
  public boolean setCharacteristicNotification(
      BluetoothGattCharacteristic characteristic, boolean enabled) {
    if (mBluetoothAdapter == null || gattWrapper == null) {
      DQLog.w(TAG, "BluetoothAdapter not initialized");
      return false;
    }

    return gattWrapper.setCharacteristicNotification(characteristic, enabled);
  }

  /**
   * Retrieves a list of supported GATT services on the connected device. This
   * should be
   * invoked only after {@code BluetoothGatt#discoverServices()} completes
   * successfully.
   *
   * @return A {@code List} of supported services.
   */
  @Override
  public List<BluetoothGattService> getSupportedGattServices() {
    // Returns null rather than an empty list when no wrapper exists.
    if (gattWrapper == null) {
      return null;
    }
    return gattWrapper.getSupportedGattServices();
  }

  /**
   * Broadcast action notifications via the Broadcast Service
   *
   * @param action
   */
  @Override
  public void broadcastUpdate(final String action) {
    final Intent intent = new Intent(action);
    // Limits delivery to receivers in this app's own package.
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  @Override
  public void broadcastUpdate(final String action,
                              final BluetoothGattCharacteristic characteristic) {
    Intent intent = null;

    String uuidString = characteristic.getUuid().toString();

    // Only data from the incoming protocol characteristic is forwarded
    if (uuidString.equalsIgnoreCase(GinoContract.PROTO_IN_CHAR)) {
      final byte[] data = characteristic.getValue();
      intent = new Intent(ACTION_DATA_AVAILABLE);
      intent.putExtra(EXTRA_DATA, data);
    }
    // Notifications from any other characteristic produce no broadcast.
    if (intent != null) {
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
    }
  }

  @Override
  public boolean sendBle(BluetoothGattCharacteristic characteristic, byte[] msg) {
    return gattWrapper != null && gattWrapper.sendBle(characteristic, msg);
  }

  @Override
  public void onBleBonded(BluetoothDevice device) {
    // 强行发起连接
    if (gattWrapper != null && gattWrapper.connect()) {
      // The state moves to CONNECTING only when connect() accepted the request. A refused connect
      // leaves the state unchanged.
      synchronized (GinoLEService.this) {
        Log.d(TAG, "Bonded: " + device);
        setConnectionState(DeviceConnectionState.CONNECTING);
      }
    }
  }

  @Override
  public void onBleBonding(BluetoothDevice device) {
    Log.d(TAG, "Bonding device: " + device);
  }

  @Override
  public void onBleBondNone(Error error) {
    Log.d(TAG, "Bonding error: " + error);
    // Error is a Throwable and therefore Serializable, which lets it travel as an intent extra.
    Intent intent = new Intent(ACTION_GENERIC_ERROR);
    intent.putExtra(EXTRA_ERROR, error);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);

    // On API 26 and below a failed bond also tears the link down through disconnectDevice(), which
    // resets the bonding helper. On later versions the wrapper is left as it is and only the error
    // is broadcast.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
      disconnectDevice();
    }
  }

  private void cleanout() {
    if (gattWrapper != null) {
      DQLog.d(TAG, "Manager required the Gatt to be cleaned out");
      gattWrapper.forceDisconnect();
    } else {
      DQLog.d(TAG, "Manager requires cleanout but Gatt already gone");
    }
  }

  @Override
  public void onGattDidDisconnect() {
    // The state is reset before the references are dropped. close() clears the wrapper so the next
    // connectDevice() creates a new one.
    setConnectionState(DeviceConnectionState.DISCONNECTED);
    close();
  }
}
