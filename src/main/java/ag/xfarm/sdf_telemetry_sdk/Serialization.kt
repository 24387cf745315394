/*
 * Encodes SDK enums and objects as strings and maps that the Flutter codec can carry to Dart. Enum
 * constants become lower camel-case strings, and the operation, session and message types become
 * small keyed maps. The plugin and the callback receiver use these encodings for replies and
 * events.
 */
package ag.xfarm.sdf_telemetry_sdk

import ixlelin.SdfPlatformSdkOperation
import ixlelin.SdfPlatformSdkOperationErrorCode
import ixlelin.SdfPlatformSdkOperationStatus
import ixlelin.iotmgmt.IotSession
import ixlelin.mqttmgmt.MqttManagerStatus
import ixlelin.mqttmgmt.MqttResponseWrapper

/**
 * For example, an operation with Busy and Error encodes as {errorCode: "busy", status: "error"}.
 */
fun SdfPlatformSdkOperation.serialize(): Map<String, Any> {
    return mapOf(
        "errorCode" to this.operationErrorCode.serialize(),
        "status" to this.operationStatus.serialize(),
    )
}

/**
 * The when has no else branch, so a new status constant in the SDK stops this from compiling until
 * it is mapped.
 */
private fun SdfPlatformSdkOperationStatus.serialize(): String {
    return when (this) {
        SdfPlatformSdkOperationStatus.Success -> "success"
        SdfPlatformSdkOperationStatus.Error -> "error"
        SdfPlatformSdkOperationStatus.NotImplementedYet -> "notImplementedYet"
    }
}

fun SdfPlatformSdkOperationErrorCode.serialize(): String {
    return when (this) {
        SdfPlatformSdkOperationErrorCode.NoError -> "noError"
        SdfPlatformSdkOperationErrorCode.Busy -> "busy"
        SdfPlatformSdkOperationErrorCode.NotInit -> "notInit"
        SdfPlatformSdkOperationErrorCode.InitializationAlreadyDone -> "initializationAlreadyDone"
    }
}

/**
 * The uuid string is what Dart sends back as sessionId for session:addParameters.
 */
fun IotSession.serialize(): Map<String, Any> {
    return mapOf(
        "uuid" to this.id.toString(),
        "startTime" to this.startTime
    )
}

fun MqttManagerStatus.serialize(): String {
    return when (this) {
        MqttManagerStatus.Disconnected -> "disconnected"
        MqttManagerStatus.Connecting -> "connecting"
        MqttManagerStatus.Ready -> "ready"
    }
}

fun MqttResponseWrapper.serialize(): Map<String, Any> {
    return mapOf(
        "message" to this.message,
        "topic" to this.topic
    )
}
