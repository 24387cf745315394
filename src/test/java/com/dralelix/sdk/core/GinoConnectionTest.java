/*
 * Takes a simulated GinoDevice through a connection lifecycle: connect with the matching key,
 * disconnect and reconnect, fail with another key, then connect in bootloader mode. Each step
 * waits for the listener event the manager reports before checking state, because the connection
 * work completes outside the calling step.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GinoConnectionTest {
    @Test
    public void connectsWithTheRightKeyOnlyAndAgainAfterADisconnection() {
        GinoBench bench = new GinoBench();
        GinoDevice device = GinoBench.device("Gino A", 0x1A2B, 1, GinoBench.KEY);
        Gino gino = bench.connect(device, ConnectionContract.ConnectMode.APPLICATION);
        assertTrue(gino.isConnected());
        bench.manager.disconnectFrom(gino);
        bench.events.await("onDisconnectionFromGino");
        assertFalse(gino.isConnected());
        bench.manager.connectToGino(gino, ConnectionContract.ConnectMode.APPLICATION);
        bench.events.await("onConnectionEstablishedForGino");
        bench.manager.disconnectFrom(gino);
        bench.events.await("onDisconnectionFromGino");

        // This key differs from GinoBench.KEY, so the connection is expected to fail and the Gino
        // to stay disconnected.
        GinoDevice stranger = GinoBench.device("Gino B", 0x2B3C, 1, "the key of another developer");
        Gino other = bench.discover(stranger, ConnectionContract.Advertisement.APPLICATION);
        bench.manager.connectToGino(other, ConnectionContract.ConnectMode.APPLICATION);
        bench.events.await("onConnectionFailedForGino");
        assertFalse(other.isConnected());

        // bootloader is set before connecting in BOOTLOADER mode, so that the device presents
        // itself the way that mode expects.
        device.bootloader = true;
        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);

        // The Gino drops the link, then the system reports its bond: nothing is left to connect.
        device.disconnect();
        bench.events.await("onDisconnectionFromGino");
        // The address ends in 1A2B, the id the device was built with, so the bond broadcast
        // concerns this same Gino. The 100 ms pass lets the receiver run, and the later BOOTLOADER
        // connection must still succeed.
        bench.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:1A:2B"))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Events.pass(Duration.ofMillis(100));

        // The service, destroyed while connected, closes the GATT connection.
        bench.connect(device, ConnectionContract.ConnectMode.BOOTLOADER);
        assertTrue(device.linked());
        // destroyService is static, so it acts on the running service, not on this device. The 300
        // ms pass gives the shutdown time to close the link that linked() reports.
        GinoDevice.destroyService();
        Events.pass(Duration.ofMillis(300));
        assertFalse(device.linked());
    }
}
