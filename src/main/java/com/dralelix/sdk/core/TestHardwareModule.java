/*
 * Simulates a hardware link for testing. Connect and disconnect return at once and report later
 * from a Timer thread after a random delay, setting the unit's connected flag just before
 * notifying the listener captured at call time. Sends are only logged.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

class TestHardwareModule extends HardwareModule {
    private static final String TAG = "TestHardwareModule";

    /**
     * Returns false only if the unit is already connected. The delay is 1000 to 8999 ms; for
     * example, Math.random() of 0.5 gives 0.5*8000+1000 = 6000 ms. Until the task runs, connected
     * stays false, so another call also schedules a connection.
     */
    public boolean connect(final DQUnit finalDQUnit) {
        if(finalDQUnit.connected) return false;
        final HardwareModuleListener moduleListener = this.listener;
        final TestHardwareModule finalHwModule = this;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                DQLog.d(TAG,"Module connected for DQUnit "+finalDQUnit.serial);
                finalDQUnit.connected = true;
                moduleListener.onConnection(finalHwModule, finalDQUnit);
            }
        }, (int) ((Math.random() * 8000) + 1000));
        return true;
    }

    public boolean disconnect(final DQUnit finalDQUnit) {
        if(!finalDQUnit.connected) return false;
        final HardwareModuleListener moduleListener = this.listener;
        final TestHardwareModule finalHwModule = this;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                finalDQUnit.connected = false;
                DQLog.d(TAG,"Module disconnected for DQUnit "+finalDQUnit.serial);
                moduleListener.onDisconnection(finalHwModule, finalDQUnit);
            }
        }, (int) ((Math.random() * 4000) + 1000));
        return true;
    }

    public boolean sendData(DQUnit unit, byte[] data) {
        DQLog.d(TAG,"Sending data: "+ StringUtils.bytesToHex(data));
        return false;
    }

    /**
     * Waits 1000 to 4999 ms and then calls the unit's own module disconnect, which adds its own
     * 1000 to 4999 ms. onDisconnection therefore comes 2000 to 9998 ms later, or never if the unit
     * is not connected by then.
     */
    public static void simulateDQUnitOutOfRange(final DQUnit dqUnit){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                DQLog.d(TAG,"Disconnecting DQUnit "+dqUnit.serial);
                dqUnit.hardwareModule.disconnect(dqUnit);
            }
        }, (int) ((Math.random() * 4000) + 1000));
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_TEST;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean sendBootloaderData(DQUnit dqUnit, byte[] payload) {
        return false;
    }
}
