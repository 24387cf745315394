/*
 * Sends SDK callbacks back to Dart by invoking methods on the shared channel. Connection status
 * goes as a string and each received message goes as a topic/message map.
 */
package ag.xfarm.sdf_telemetry_sdk

import io.flutter.plugin.common.MethodChannel
import ixlelin.SdfSdkCallbacks
import ixlelin.mqttmgmt.MqttManagerStatus
import ixlelin.mqttmgmt.MqttResponseWrapper

class OperationReceiver(private val channel: MethodChannel) : SdfSdkCallbacks {

    override fun onMqttConnectionStatusChange(newStatus: MqttManagerStatus) {
        channel.invokeMethod("mqttConnectionStatusChange", newStatus.serialize())
    }

    override fun onMqttMessageReceived(response: MqttResponseWrapper) {
        channel.invokeMethod("mqttMessageReceived", response.serialize())
    }
}
