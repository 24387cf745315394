package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulated discoverer, the counterpart of TestHardwareModule: each start reports the unit
 * TEST_SERIAL once, after a random delay of 1 to 9 s, on a Timer thread. Like TestHardwareModule
 * it has no connectivity type, so DQManager.startDiscovering never starts it.
 */
class TestDiscoverer extends Discoverer {
    private static final String TAG = "TestDiscoverer";
    static final String TEST_SERIAL = "TEST0001";

    private Timer timer;

    TestDiscoverer(DiscovererListener listener) {
        super(listener);
    }

    @Override
    public synchronized void startDiscovering() {
        stopDiscovering();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DQLog.d(TAG, "Simulated discovery of DQUnit " + TEST_SERIAL);
                listener.onDQUnitDiscovered(TEST_SERIAL, new HardwareIdentifier(TEST_SERIAL) {});
            }
        }, (int) ((Math.random() * 8000) + 1000));
    }

    @Override
    public synchronized void stopDiscovering() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return null;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_TEST;
    }
}
