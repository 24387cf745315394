/*
 * Connection states that MqttManager passes to onConnectionStatusChange listeners.
 */
package ixlelin.mqttmgmt

enum class MqttManagerStatus {
    Disconnected,
    Connecting,
    Ready,
}
