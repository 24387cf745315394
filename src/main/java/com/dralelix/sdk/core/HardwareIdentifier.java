package com.dralelix.sdk.core;

/**
 * Identifies the device behind a DQUnit for one kind of hardware module. Two identifiers of the
 * same class are equal when their device identifiers are, so a DQUnit keeps one entry per device.
 */
public abstract class HardwareIdentifier {

    private final Object deviceIdentifier;

    HardwareIdentifier(Object deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public Object getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
                && deviceIdentifier.equals(((HardwareIdentifier) obj).deviceIdentifier);
    }

    @Override
    public int hashCode() {
        return deviceIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + deviceIdentifier + ")";
    }
}
