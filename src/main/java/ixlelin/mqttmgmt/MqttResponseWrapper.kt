/*
 * Immutable pairing of an MQTT topic with its message string.
 */
package ixlelin.mqttmgmt

data class MqttResponseWrapper(
    val topic: String,
    val message: String,
)
