/*
 * Keeps the SDK's global state and exposes a stateful API over IotManager and DbManager. sdkInit
 * must succeed first: it stores the context, environment, user and listener, and sets initDone,
 * which startSession and connectAndSubscribeToPlatform check. Connecting sets the status to
 * Connecting, passes the object itself to IotManager as the MQTT callback target, and then starts
 * the connection. Status changes and incoming messages come back through the MqttCallbacks
 * overrides and are forwarded to the optional client listener. resetAndLogout disconnects if
 * needed and clears initDone, so sdkInit can be called again.
 */
package ixlelin

import android.content.Context
import ixlelin.dbmgmt.DbManager
import ixlelin.iotmgmt.IotManager
import ixlelin.iotmgmt.IotSession
import ixlelin.mqttmgmt.MqttCallbacks
import ixlelin.mqttmgmt.MqttManagerStatus
import ixlelin.mqttmgmt.MqttResponseWrapper
import timber.log.Timber

object SdfPlatformSdk : MqttCallbacks {
    /**
     * To get the SDK Version
     */
    val sdkVersionName: String
        get() = "BuildConfig.VERSION_NAME"

    // init related variables
    private lateinit var applicationContext: Context
    /**
     * Assigned only in sdkInit; reading it before then throws, so callers check initDone first.
     */
    internal lateinit var environment: SdfPlatformSdkEnvironment
    private var initDone = false
    val isInitializationDone: Boolean
            get() = initDone

    /**
     * Stored by sdkInit and cleared by resetAndLogout; only this object can change it.
     */
    internal var platformEnabled = false
        private set

    /**
     * Listener for MQTT callbacks
     */
    private var sdkListener: SdfSdkCallbacks? = null

    /**
     * Mqtt connection status
     */
    private var connectionStatus = MqttManagerStatus.Disconnected
    /**
     * Changes only through onConnectionStatusChange, which skips repeated values.
     */
    val mqttConnectionStatus: MqttManagerStatus
        get() = connectionStatus

    /**
     * Telemetry transfer rate in seconds
     */
    internal var transferRateSec = 60

    /**
     * Update the client class to receive callbacks - e.g. connectionStatusChanged and messageReceived
     */
    fun updateSdkListener(sdkCallbacks: SdfSdkCallbacks?) {
        // Passing null drops every later status and message callback.
        sdkListener = sdkCallbacks
    }

    /**
     * Start a session for the given vehicle; null if the SDK is not initialized
     */
    fun startSession(vin: String, versionData: String): IotSession? {
        return when {
            // initDone guarantees that the lateinit currentUser and environment are assigned, so
            // reading them here cannot throw.
            initDone -> IotSession(currentUser, vin, environment, versionData)
            else -> null
        }
    }

    /**
     * Connect and subscribe to IOT platform
     */
    fun connectAndSubscribeToPlatform(
        mqttHost: String,
        mqttHostPort: Int,
        mqttClientId: String,
        mqttUsername: String,
        mqttPass: String,
        subscriptionTopics: ArrayList<String>,
        telemetryPublishTopic: String
    ) : SdfPlatformSdkOperation {
        var host = mqttHost
        when {
            // Only Disconnected accepts a connect; Connecting, Ready or any other state returns
            // Busy.
            initDone -> when (connectionStatus) {
                MqttManagerStatus.Disconnected -> {
                    // Set before connecting, so a second call made meanwhile is refused with Busy.
                    onConnectionStatusChange(MqttManagerStatus.Connecting)

                    // edge cases check, just in case the user inputs "https", which is mapped to the "ssl" protocol
                    if (mqttHost.startsWith("https://")) {
                        host = mqttHost.replace("https://", "ssl://")
                    } else if(!mqttHost.startsWith("ssl://")){
                        host = "ssl://$mqttHost"
                    }
                    // sending and listening for commands are always enabled
                    IotManager.initMqtt(currentUser, host, mqttClientId, mqttUsername, mqttPass, mqttHostPort,
                        enableSendCommand = true,
                        enableSubscribeCommand = true,
                        subscriptionTopics,
                        telemetryPublishTopic,
                        this
                    )
                    Timber.d("SDK - connecting...")
                    // Uses the context stored by sdkInit; Success here means only that the request
                    // was made, not that the connection is up.
                    IotManager.connectMqtt(applicationContext)
                    return SdfPlatformSdkOperation(SdfPlatformSdkOperationStatus.Success,
                        SdfPlatformSdkOperationErrorCode.NoError)
                }
                else -> {
                    Timber.d("SDK - attempt to connect refused - already connecting or connected!")
                    return SdfPlatformSdkOperation(SdfPlatformSdkOperationStatus.Error,
                        SdfPlatformSdkOperationErrorCode.Busy)
                }
            }
            else -> {
                Timber.e("SDK - not initialized!")
                return SdfPlatformSdkOperation(SdfPlatformSdkOperationStatus.Error,
                    SdfPlatformSdkOperationErrorCode.NotInit)
            }
        }
    }

    fun disconnectFromPlatform() {
        // This method does not change connectionStatus; it changes only when
        // onConnectionStatusChange is called.
        if (connectionStatus == MqttManagerStatus.Ready ||
            connectionStatus == MqttManagerStatus.Connecting) {
            Timber.d("Sdk: requesting disconnection from MQTT platform")
            IotManager.disconnectMqtt()
        } else {
            Timber.i("tried disconnecting - but already disconnected.")
        }
    }

    fun resetAndLogout() {
        Timber.d("SDK reset")

        // Other non-Disconnected states reach disconnectFromPlatform but only log there.
        if (connectionStatus != MqttManagerStatus.Disconnected) {
            disconnectFromPlatform()
        }

        // The environment, context and listener are kept; sdkInit overwrites them on re-init.
        currentUser = ""
        platformEnabled = false
        transferRateSec = 60
        // Cleared last, which lets sdkInit run again.
        initDone = false
    }

    internal lateinit var currentUser: String
        private set

    fun sdkInit(
        applicationContext: Context,
        platformEnabled: Boolean,
        transferRateSec: Int,
        currentUser: String,
        env: SdfPlatformSdkEnvironment,
        callback: SdfSdkCallbacks
    ): SdfPlatformSdkOperation {
        // A repeated init without a reset changes nothing and returns InitializationAlreadyDone.
        return if (!initDone) {
            this.applicationContext = applicationContext
            environment = env
            this.transferRateSec = transferRateSec
            this.currentUser = currentUser
            this.platformEnabled = platformEnabled
            sdkListener = callback
            // Runs on every successful init, including each re-init after a reset.
            DbManager.initDB(this.applicationContext)

            Timber.d("SDK initalized: " + env + " " + transferRateSec + " " + currentUser + " " + platformEnabled)
            // Set only after every field is assigned, so guarded callers never see a partial init.
            initDone = true
            SdfPlatformSdkOperation(
                SdfPlatformSdkOperationStatus.Success,
                SdfPlatformSdkOperationErrorCode.NoError
            )
        }
        else {
            Timber.d("Can't initialize. Init already done. Please perform a RESET and then you'll be able to re-init.")
            SdfPlatformSdkOperation(
                SdfPlatformSdkOperationStatus.Error,
                SdfPlatformSdkOperationErrorCode.InitializationAlreadyDone
            )
        }
    }

    override fun onConnectionStatusChange(status: MqttManagerStatus) {
        Timber.i("Sdk Connection Status: %s", status)
        // Repeats are filtered, so Connecting reported twice reaches the listener once.
        if (status != connectionStatus) {
            connectionStatus = status
            sdkListener?.onMqttConnectionStatusChange(status)
        }
    }

    /**
     * Subscription and delivery results are ignored.
     */
    override fun onSubscriptionResult(success: Boolean, topic: String) {
    }
    override fun onDelivery(id: Int, success: Boolean) {
    }

    override fun onMessageReceived(message: String, topic: String) {
        // Each message is wrapped with its topic and passed to the listener, if one is set.
        sdkListener?.onMqttMessageReceived(MqttResponseWrapper(topic = topic, message = message))
    }
}
