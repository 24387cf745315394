/*
 * Bridges the "sdf_telemetry_sdk" method channel to the SdfPlatformSdk singleton. Each Dart call
 * is matched by method name, its arguments are unpacked, and the SDK result is answered through
 * the serialize extensions. Attaching creates the channel and the callback receiver, so sdkInit
 * only works after attachment. Sessions returned by startSession are remembered so that later
 * session calls can find them by id.
 */
package ag.xfarm.sdf_telemetry_sdk

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import ixlelin.SdfPlatformSdk
import ixlelin.iotmgmt.IotSession

private const val DEBUG = false
private val TAG = "SdfTelemetrySdkPlugin"

class SdfTelemetrySdkPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private lateinit var operationReceiver: OperationReceiver
    /**
     * Holds the sessions created through startSession; session:addParameters looks them up here by
     * the uuid that was sent to Dart.
     */
    private val activeSessions: MutableList<IotSession> = mutableListOf()
    /**
     * The channel name must match the Dart side, and the receiver is built on this same channel so
     * SDK callbacks come back through it.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sdf_telemetry_sdk")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        operationReceiver = OperationReceiver(channel)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "sdkInit") {
            // These arguments are taken with !!; only an environment string that is not recognized
            // gets a structured error reply.
            val platformEnabled: Boolean = call.argument("platformEnabled")!!
            // Read as Number because the Flutter codec can deliver a Dart int as either Integer or
            // Long.
            val transferRate: Int = call.argument<Number>("transferRate")!!.toInt()
            val currentUser: String = call.argument("currentUser")!!
            val environmentArg: String = call.argument("environment")!!
            val environment = deserializeSdfPlatformSdkEnvironment(environmentArg)
            if (environment == null) {
                result.error("invalidArgs", "Missing arg environment", null)
                return
            }

            val operation = SdfPlatformSdk.sdkInit(
                applicationContext,
                platformEnabled,
                transferRate,
                currentUser,
                environment,
                operationReceiver
            )
            // The reply is a map such as {errorCode: "noError", status: "success"}.
            result.success(operation.serialize())
        } else if (call.method == "isInitializationDone") {
            result.success(SdfPlatformSdk.isInitializationDone)
        } else if (call.method == "resetAndLogout") {
            SdfPlatformSdk.resetAndLogout()
            result.success(null)
        } else if (call.method == "connectAndSubscribeToPlatform") {
            val mqttHost: String = call.argument("mqttHost")!!
            val mqttHostPort: Int = call.argument("mqttHostPort")!!
            val mqttClientId: String = call.argument("mqttClientId")!!
            val mqttUsername: String = call.argument("mqttUsername")!!
            val mqttPass: String = call.argument("mqttPass")!!
            val subscriptionTopics: ArrayList<String> = call.argument("subscriptionTopics")!!
            val telemetryPublishTopic: String = call.argument("telemetryPublishTopic")!!
            val operation = SdfPlatformSdk.connectAndSubscribeToPlatform(
                mqttHost,
                mqttHostPort,
                mqttClientId,
                mqttUsername,
                mqttPass,
                subscriptionTopics,
                telemetryPublishTopic
            )
            result.success(operation.serialize())
        } else if (call.method == "disconnectFromPlatform") {
            SdfPlatformSdk.disconnectFromPlatform()
            result.success(null)
        } else if (call.method == "getMqttConnectionStatus") {
            result.success(SdfPlatformSdk.mqttConnectionStatus.serialize())
        } else if (call.method == "startSession") {
            val vin: String = call.argument("vin")!!
            val protocolVersion: String = call.argument("protocolVersion")!!
            val session = SdfPlatformSdk.startSession(vin, protocolVersion)
            // A null session is turned into an error reply whose details suggest calling sdkInit
            // first.
            if (session == null) {
                result.error("sessionNotCreated", "The session was not created", "Maybe you need to call sdkInit first?")
                return
            }
            activeSessions.add(session)
            result.success(session.serialize())
        } else if (call.method == "session:addParameters") {
            val sessionId: String = call.argument("sessionId")!!
            // Ids are compared as strings because Dart only holds the uuid string from
            // IotSession.serialize.
            val session = activeSessions.firstOrNull { it.id.toString() == sessionId }
            if (session == null) {
                // An unknown session id answers false rather than an error, so Dart can tell it
                // apart from a successful add.
                result.success(false)
                return
            }

            // Read as Number so either Integer or Long is accepted before widening to Long.
            val timestamp: Long = call.argument<Number>("timestamp")!!.toLong()
            val parameters: HashMap<String, Any?> = call.argument("parameters")!!

            // The position is optional; an absent map or one missing any coordinate passes null.
            val gps = deserializeIotPosition(call.argument<HashMap<String, Double>>("gpsPosition"))

            session.addParameters(
               parameters.filterValues { it != null }.map { it.key to it.value as Any }.toMutableList(),
               timestamp,
               gps
            )
            result.success(true)
         } else {
            // Any method name not matched above is reported as not implemented, not as an error.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops further Dart calls from reaching this plugin after
        // detachment.
        channel.setMethodCallHandler(null)
    }
}
