/*
 * Client hooks: SdfPlatformSdk forwards MQTT status changes and received messages here.
 */
package ixlelin

import ixlelin.mqttmgmt.MqttManagerStatus
import ixlelin.mqttmgmt.MqttResponseWrapper

interface SdfSdkCallbacks {
    fun onMqttConnectionStatusChange(newStatus : MqttManagerStatus)
    fun onMqttMessageReceived(response: MqttResponseWrapper)
}
