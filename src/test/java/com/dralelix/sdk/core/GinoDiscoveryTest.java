/*
 * Checks scanning against simulated devices: the company filter, the advertisement type, a fresh
 * timeout after a scan is restarted, and a malformed record that must raise no event. Each device
 * advertises only after 100 ms have passed following startDiscovery, so the started scan can
 * register its callback first.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.example.ginodevice.GinoDevice;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GinoDiscoveryTest {
    @Test
    public void discoversApplicationAndBootloaderAdvertsOfTheRequestedCompanies() {
        GinoBench bench = new GinoBench();
        // The third argument is the company: 1 and 2 are expected to be discoverable, 9 never is.
        GinoDevice relab = GinoBench.device("Gino R", 0x11, 1, GinoBench.KEY);
        GinoDevice sdf = GinoBench.device("Gino S", 0x22, 2, GinoBench.KEY);
        GinoDevice unsupported = GinoBench.device("Other", 0x33, 9, GinoBench.KEY);

        // The trailing 2 limits this scan to company 2. Of three adverts, only Gino S is reported,
        // and its serial is the device id 0x22 written in hex.
        bench.manager.startDiscovery(ConnectionContract.Advertisement.APPLICATION, 2);
        Events.pass(Duration.ofMillis(100));
        relab.advertise();
        unsupported.advertise();
        sdf.advertise();
        assertEquals("22", ((Gino) bench.events.await("onGinoDiscovered")[1]).getSerial());

        // A later discovery without a company filter takes every supported company again.
        relab.bootloader = true;
        // Only Gino R now advertises in bootloader mode. Gino S still sends an application advert,
        // which this BOOTLOADER scan skips, so exactly two discoveries happen in all.
        bench.manager.startDiscovery(ConnectionContract.Advertisement.BOOTLOADER);
        Events.pass(Duration.ofMillis(100));
        sdf.advertise();
        relab.advertise();
        assertEquals("11", ((Gino) bench.events.await("onGinoDiscovered")[1]).getSerial());
        Events.pass(Duration.ofMillis(300));
        assertEquals(2, Collections.frequency(bench.events.names(), "onGinoDiscovered"));

        // A scan stopped by hand and started again runs its own 30 s; a short legacy record is left out.
        bench.manager.startDiscovery(ConnectionContract.Advertisement.APPLICATION);
        // 20 s of the first scan plus 15 s of the restarted one is 35 s, more than one 30 s
        // window. So Gino S is only found if stopDiscovery and the new start gave the scan a fresh
        // timer.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        bench.manager.stopDiscovery();
        bench.manager.startDiscovery(ConnectionContract.Advertisement.APPLICATION);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        byte[] record = new byte[31];
        record[21] = 0x1E;
        record[22] = 0x21;
        ScanResult shortRecord = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"),
                ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, record)), -50, 0);
        // The record is handed directly to every callback registered with the shadow scanner. The
        // next onGinoDiscovered must then be Gino S, so this record raised no event.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, shortRecord);
        }
        sdf.advertise();
        assertEquals("22", ((Gino) bench.events.await("onGinoDiscovered")[1]).getSerial());
    }
}
