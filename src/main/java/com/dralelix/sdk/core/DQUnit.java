/*
 * Holds the state of one hardware unit, identified by its serial: its hardware and driver modules,
 * its identifiers, the id of its owning object and its protocol manager. It passes connect and
 * disconnect on to the hardware module.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.LinkedHashSet;
import java.util.Set;

public class DQUnit {

    private static final String TAG = "DQUnit";
    String serial = null;
    HardwareModule hardwareModule;
    boolean connected = false;
    Crypter crypter = null;
    DriverModule driverModule;
    Set<HardwareIdentifier> hardwareIdentifiers = null;
    String objectId = null;
    DQV2ProtocolManager protocolManager;

    private DQUnit() {
        crypter = new NullCrypter();
    }

    /**
     * Chains to the private constructor, so every unit starts with a NullCrypter. The protocol
     * manager receives this unit while the unit is still being built.
     */
    DQUnit(final String serial) {
        this();
        this.serial = serial;
        this.hardwareIdentifiers = new LinkedHashSet<>();
        protocolManager = new DQV2ProtocolManager(this);
    }

    synchronized boolean isReady() {
        return hardwareModule != null && driverModule != null && objectId != null;
    }

    /**
     * Returns false without calling the module when the unit is already connected or has no
     * hardware module; otherwise it returns the module's result. The connected flag is not changed
     * here.
     */
    boolean connect() {
        if (connected) {
            return false;
        }

        DQLog.d(TAG, "DQUnit ({}) calling connect on its hw module", this.serial);
        if (hardwareModule != null) {
            return hardwareModule.connect(this);
        }
        return false;
    }

    /**
     * Mirrors connect: returns false when the unit is not connected or has no module.
     */
    boolean disconnect() {
        if (!connected) {
            return false;
        }

        DQLog.d(TAG, "DQUnit ({}) calling disconnect on its hw module", this.serial);
        if (hardwareModule != null) {
            return hardwareModule.disconnect(this);
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Two units are equal when their serials match, whatever their other fields hold.
        return (obj instanceof DQUnit) && ((DQUnit) obj).serial.equals(serial);
    }

    /**
     * Provides the set of the DQUnit hardware identifiers.
     *
     * @return A set of {@link HardwareIdentifier}.
     */
    public Set<HardwareIdentifier> getHardwareIdentifiers() {
        return hardwareIdentifiers;
    }

}
