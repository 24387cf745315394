/*
 * Wraps one shared MqttAndroidClient in a singleton that connects, subscribes, publishes and
 * forwards events to a single MqttCallbacks listener. init must run first, because it stores the
 * broker address, the credentials and the lateinit callback that every result path calls. connect
 * creates the client when none exists. receiveMessages must then be called on that client to
 * install the handler for incoming messages, lost connections and delivery completions.
 * connectionLost and a successful disconnect close the client and set it to null, so the next
 * connect builds a new client and receiveMessages has to be called again.
 */
package ixlelin.mqttmgmt

import android.content.Context

import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient

import java.nio.charset.Charset
import java.util.HashMap

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

import timber.log.Timber

object MqttManager {
    /**
     * Set true only by a successful connect, and false on connect failure, lost connection or
     * disconnect.
     */
    internal var isConnected: Boolean = false;
    private var serverURI: String = "";
    private var username: String = ""
    private var password: String = ""
    internal var mqttConnectionToken: IMqttToken? = null
    private var clientId: String = ""
    internal var mqttAndroidClient: MqttAndroidClient? = null
    private var enableSendCommand: Boolean = false
    private var enableSubscribeCommand: Boolean = false
    /**
     * Assigned by init; any callback path reached before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var callback: MqttCallbacks
    /**
     * Pending sendMessageWithAck publishes, keyed by delivery token; deliveryComplete removes each
     * entry and reports its id, while failed publishes are never stored.
     */
    var idAndToken: HashMap<IMqttDeliveryToken, Int> = hashMapOf();

    /**
     * Setup all parameters of the mqtt connection
     */
    internal fun init(serverURI: String, clientId: String, username: String, password: String, port: Int, callbackListener: MqttCallbacks) {
        this.serverURI = "${serverURI}:${port}" ;
        this.clientId = clientId;
        this.username = username;
        this.password = password;
        this.enableSendCommand = enableSendCommand;
        this.enableSubscribeCommand = enableSubscribeCommand;
        this.callback = callbackListener;
        Timber.d("Mqtt - init complete")
    }

    /**
     * Establish connection only. Setup the observers.
     */
    internal fun connect(applicationContext: Context, retries: Int = 0) {

        // Does nothing when a client exists and is connected; otherwise it connects the existing
        // client or a new one.
        if (mqttAndroidClient == null || (mqttAndroidClient != null && !mqttAndroidClient!!.isConnected)) {
            Timber.d("Mqtt - connection request");
            if (mqttAndroidClient == null) {
                // The client is built once and reused by later retries until connectionLost or
                // disconnect clears it.
                mqttAndroidClient = MqttAndroidClient(applicationContext, serverURI, clientId, Ack.AUTO_ACK);
            }
            try {
                val mqttConnectOptions = MqttConnectOptions()
                mqttConnectOptions.userName = username
                mqttConnectOptions.password = password.toCharArray()
                mqttConnectOptions.isAutomaticReconnect = true
                // With a clean session the broker keeps no subscriptions between connections, so
                // topics have to be subscribed again after a new connection.
                mqttConnectOptions.isCleanSession = true
                mqttConnectionToken = mqttAndroidClient?.connect(mqttConnectOptions);
                // Connect is asynchronous, and its result arrives through this listener, which
                // sets isConnected and reports Ready or Disconnected.
                mqttConnectionToken?.actionCallback = object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        Timber.d("Connection success ")
                        isConnected = true;
                        callback.onConnectionStatusChange(MqttManagerStatus.Ready);
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                        isConnected = false;
                        Timber.d("Connection failure")
                        // retries starts at 0 and grows by one per attempt, so one run allows at
                        // most five retries (six attempts); each failed attempt still reports
                        // Disconnected.
                        if (retries < 5) {
                            connect(applicationContext, retries + 1)
                        }
                        callback.onConnectionStatusChange(MqttManagerStatus.Disconnected)
                        exception.printStackTrace()
                    }
                }
            } catch (e: MqttException) {
                e.printStackTrace()
                // The same retry limit applies when connect throws synchronously.
                if (retries < 5) {
                    connect(applicationContext, retries + 1)
                }
                callback.onConnectionStatusChange(MqttManagerStatus.Disconnected)
            }
        }
    }

    internal fun subscribeToTopic(topic: String) {
        try {
            // Uses QoS 0; if no client exists the call does nothing and no subscription result is
            // reported.
            mqttAndroidClient?.subscribe(topic, 0, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Timber.d("Mqtt - Successfully susbscribed to %s", topic);
                    callback.onSubscriptionResult(true, topic);
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    callback.onSubscriptionResult(false, topic);
                    Timber.i("Failed to susbscribe to %s because of %s", topic, exception.toString());
                }
            })
        } catch (e: MqttException) {
            callback.onSubscriptionResult(false, topic);
            Timber.e("Failed to susbscribe to %s because of %s Mqtt Exception", topic, e.toString());
        }
    }

    fun unSubscribe(topic: String) {
        try {
            Timber.d("unsubscribing from %s", topic);
            // No result is reported to the callback, unlike subscribeToTopic.
            mqttAndroidClient?.unsubscribe(topic);
        } catch (e: MqttException) {
            Timber.e("Failed to unsubscribe from %s because of %s Mqtt Exception", topic, e.toString());
        }
    }

    /**
     * Perform actual client disconnection
     */
    fun disconnect() {
        // Without a client nothing happens; on failure the listener does nothing, so the client
        // and isConnected stay as they were.
        val disconnectToken = mqttAndroidClient?.disconnect()
        disconnectToken?.actionCallback = object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                Timber.d("onDisconnection successful - mqtt level");
                isConnected = false;
                callback.onConnectionStatusChange(MqttManagerStatus.Disconnected);
                // Closing and clearing the client makes the next connect create a fresh one.
                mqttAndroidClient?.close();
                mqttAndroidClient = null
                mqttConnectionToken = null
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {}
        }
    }

    /**
     * Receive messages from MQTT service and forward them to the callback.
     */
    fun receiveMessages() {
        Timber.i("starting to receive messages...");
        try {
            // Replaces any callback set earlier on this client; with no client the call does
            // nothing.
            mqttAndroidClient?.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    Timber.d("CONNECTION LOST!!!");
                    isConnected = false;
                    callback.onConnectionStatusChange(MqttManagerStatus.Disconnected);
                    // As after disconnect, the client is discarded, so receiveMessages must be
                    // called again on the one that connect creates.
                    mqttAndroidClient?.close()
                    mqttAndroidClient = null
                    mqttConnectionToken = null
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    try {
                        // The payload is decoded as UTF-8. Any exception here, including one
                        // thrown by onMessageReceived, is caught and only the topic is logged, so
                        // the message is dropped.
                        val jsonStr = String(message.payload, Charset.forName("UTF-8"))
                        Timber.d(jsonStr)
                        callback.onMessageReceived(jsonStr, topic);
                    } catch (e: Exception) {
                        Timber.e(topic)
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken) {
                    Timber.d("message deliveryComplete with token%s", token)
                    // Removing the entry means each token is reported at most once; tokens from
                    // sendMessage are not in the map and produce no onDelivery call.
                    val id = idAndToken.remove(token);
                    Timber.d("found ID: %s", id);
                    if (id != null) {
                        callback.onDelivery(id, true);
                    }
                }
            })
        } catch (e: Exception) {
            Timber.e("EXCEPTION! %s", e);
        }
    }

    /**
     * Sending messages with simple ACKs.
     */
    fun sendMessageWithAck(
            topic: String,
            data: String,
            id: Int) {
        try {
            val message = MqttMessage(data.toByteArray(Charset.forName("UTF-8")));
            // Uses QoS 0 and no retain flag, so the broker sends no acknowledgement;
            // deliveryComplete only marks that the client has sent the message.
            message.qos = 0;
            message.isRetained = false;
            val token: IMqttDeliveryToken? = mqttAndroidClient?.publish(topic, message);
            Timber.d("publishing token: %s", token);
            // A null token means there was no client, so failure is reported at once; otherwise
            // the id waits in idAndToken until deliveryComplete.
            if (token != null) {
                idAndToken[token] = id;
            } else {
                callback.onDelivery(id, false);
            }
        } catch (e: Exception) {
            // Any exception, such as an MqttException from publish, reports this id as failed.
            callback.onDelivery(id, false);
        }
    }

    /**
     * Publishes without tracking: the caller gets the token, or null when there is no client or
     * publishing throws.
     */
    fun sendMessage(
            topic: String,
            data: String): IMqttDeliveryToken? {
        try {
            val message = MqttMessage(data.toByteArray(Charset.forName("UTF-8")));
            message.qos = 0;
            message.isRetained = false;
            return mqttAndroidClient?.publish(topic, message);
        } catch (e: Exception) {}
        return null;
    }

}
