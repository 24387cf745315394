package com.dralelix.sdk.core;

/**
 * A unit reached through the MQTT broker; getDeviceIdentifier() returns the unit's serial.
 */
public class MqttIdentifier extends HardwareIdentifier {

    MqttIdentifier(String serial) {
        super(serial);
    }
}
