package ixlelin.mqttmgmt

/**
 * Passed to MqttManager.init; every connection, subscription and delivery result reaches this
 * listener.
 */
interface MqttCallbacks {
    /**
     * Here we receive the messages streamed from the iot
     */
    fun onMessageReceived(message: String, topic: String);

    /**
     * Here we receive the result of a susbcription.
     * True means subscription was successful and the client will send messages starting from now.
     */
    fun onSubscriptionResult(success: Boolean, topic: String);

    /**
     * After sending a message, we receive an ack delivery
     */
    fun onDelivery(id: Int, success: Boolean);

    /**
     * Receive connection status change events
     */
    fun onConnectionStatusChange(status: MqttManagerStatus);
}
