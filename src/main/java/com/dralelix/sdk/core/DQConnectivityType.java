package com.dralelix.sdk.core;

/**
 * The transports the SDK can use. Discoverers and hardware modules of a type whose isEnabled is
 * false are skipped. The flag is process-wide.
 */
public enum DQConnectivityType {
    Bluetooth_LE,
    Bluetooth_2_1,
    Mqtt;

    public boolean isEnabled = true;
}
