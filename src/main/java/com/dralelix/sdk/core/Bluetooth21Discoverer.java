/*
 * Finds DraleLix units over classic Bluetooth by running the adapter's inquiry and listening for
 * ACTION_FOUND broadcasts. startDiscovering gets the app context, checks the adapter, registers
 * the receiver and starts the inquiry. The receiver turns each matching device name into a serial
 * and reports it to the DiscovererListener. stopDiscovering cancels the inquiry and unregisters
 * the receiver through the applicationContext that start stored, so stop depends on a prior start
 * to reach the receiver.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Discoverer for units reachable over classic Bluetooth (2.1).
 */
class Bluetooth21Discoverer extends Discoverer {
    private BluetoothAdapter mBluetoothAdapter;
    private Context applicationContext;
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_2_1;
    private static final String DQIO_NAME_PREFIX = "DQIO";
    private static final int DQIO_NAME_LEN = 20;

    Bluetooth21Discoverer(DiscovererListener listener) {
        super(listener);
        // Taken once at construction; on a device without Bluetooth it is null, so start reports
        // E_UNSUPPORTED and stop returns at once.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void startDiscovering() {
        try {
            // The context is fetched before the adapter checks. If it is missing, the error is
            // reported with code E_GENERIC.
            applicationContext = SharedObjects.MAIN_INSTANCE.getAppCtx();

            if (mBluetoothAdapter == null) {
                listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth"));
                return;
            }

            if (!mBluetoothAdapter.isEnabled()) {
                listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth not active"));
                return;
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            applicationContext.registerReceiver(mReceiver, filter);

            // If the inquiry cannot begin, an error is reported but the receiver stays registered.
            boolean wasStarted = mBluetoothAdapter.startDiscovery();
            if (!wasStarted)
                listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Bluetooth discoverer can't start"));

        } catch (DQNullContextException e) {
            listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Bluetooth discoverer can't obtaing application context"));
        }
    }

    @Override
    public void stopDiscovering() {
        if (mBluetoothAdapter == null)
            return;

        if (mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
        // The receiver that startDiscovering registered stops reporting units.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, such as on a second stop, and that exception is ignored here.
            if (applicationContext != null)
                applicationContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_BT21;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:

                        BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only device names of exactly 20 characters that start with DQIO are
                        // accepted; a device with a null name is skipped.
                        if (dev != null && dev.getName() != null
                                && dev.getName().startsWith(DQIO_NAME_PREFIX)
                                && dev.getName().length() == DQIO_NAME_LEN) {

                            try {
                                // Removing the four-character prefix leaves the 16-character
                                // serial, so DQIO0123456789ABCDEF gives 0123456789ABCDEF.
                                String serialNumber = dev.getName().substring(4);
                                listener.onDQUnitDiscovered(serialNumber, new BluetoothClassicIdentifier(dev));
                            } catch (Exception e) {
                                listener.onDiscoveryError(new DQError(e.getMessage()));
                            }
                        }
                        break;
                    // The filter registers only ACTION_FOUND, so any other action is reported as
                    // E_UNSUPPORTED.
                    default:
                        listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth discoverer received an action it can't handle!"));
                        break;
                }
            } catch (IllegalStateException ise) {
                listener.onDiscoveryError(new DQError(ise.getMessage()));
            } catch (Exception e) {
                listener.onDiscoveryError(new DQError("Fatal exception"));
            }
        }
    };
}
