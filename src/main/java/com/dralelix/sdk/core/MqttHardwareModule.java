/*
 * Connects a unit to an MQTT broker through the Paho Android client and relays traffic between
 * that unit's topics and the module listener. connect marks the unit as connecting and starts an
 * asynchronous broker connection guarded by a ten-second timeout. The action listener's onSuccess
 * then promotes the unit to connectedUnit and reports the connection, while onFailure reports an
 * error and clears all state. Once connected, property subscriptions deliver incoming messages
 * through messageArrived as topic-prefixed byte arrays, and writeData publishes commands. Only one
 * client and one connected unit exist at a time, so connecting another unit first drops the
 * current one.
 */
package com.dralelix.sdk.core;

import android.os.Handler;

import com.dralelix.sdk.utils.DQLog;

import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttHardwareModule extends HardwareModule implements MqttCallback, IMqttActionListener {

    private static final String TAG = "MqttHardwareModule";

    /**
     * connectingUnit is set as soon as connect accepts a unit, and connectedUnit only once the
     * broker confirms. Both are cleared on a completed disconnect and on a failed connect or
     * disconnect.
     */
    private DQUnit connectingUnit = null, connectedUnit = null;
    private DQConnectivityType connectivityType = DQConnectivityType.Mqtt;
    private MqttAndroidClient mClient;

    private Handler connectionHandler = new Handler();
    // Gives up the pending connection if the broker does not answer in time
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            // disconnect ignores its argument, so this only asks the broker client to disconnect;
            // the outcome arrives later through onSuccess or onFailure.
            disconnect(connectingUnit);
        }
    };

    //region Internals
    private boolean connectToBroker() {

        try {

            // The client of a unit still connected is disconnected, and that unit with it, before
            // the next unit's client takes its place.
            if (mClient != null && mClient.isConnected()) {
                mClient.disconnect();
                mClient.unregisterResources();
                listener.onDisconnection(this, connectedUnit);
                connectedUnit = null;
            }
            // A new client with a freshly generated client id is built for each attempt, so
            // nothing from the previous client is reused.
            mClient = new MqttAndroidClient(SharedObjects.MAIN_INSTANCE.getAppCtx(), "tcp://mqtt-broker.example:1883", MqttClient.generateClientId());
            MqttConnectOptions options = new MqttConnectOptions();

            options.setUserName("YOUR_MQTT_USERNAME");
            options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
            // Clean session with a 10 second keep-alive: the broker keeps no subscriptions across
            // connections, so properties must be subscribed again after every connect.
            options.setCleanSession(true);
            options.setKeepAliveInterval(10);

            mClient.setCallback(this);

            // The CONNECT_ACTION user context is what onSuccess and onFailure switch on to tell
            // this result apart from subscribe or disconnect results.
            mClient.connect(options, CONNECT_ACTION, this);

            // Replaces the timeout of an earlier attempt that is still pending.
            connectionHandler.removeCallbacks(connectionRunnable);
            // 10000 ms: if onSuccess has not cancelled the runnable within ten seconds, it
            // disconnects.
            connectionHandler.postDelayed(connectionRunnable, 10000);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    private boolean disconnectFromBroker() {

        if (mClient == null)
            return false;

        try {

            mClient.disconnect(DISCONNECT_ACTION, this);
            return true;

        } catch (MqttException e) {
            e.printStackTrace();
         return false;
        }

    }

    private static final String CONNECT_ACTION = "connect";
    private static final String DISCONNECT_ACTION = "disconnect";

    //endregion

    //region Public

    boolean subscribeToProperties(String[] properties) {

        if (mClient == null || connectedUnit == null || !mClient.isConnected())
            return false;

        // Topics take the form "<objectId>/<property>" at QoS 0; for objectId "u1" and properties
        // {"temp"}, the single topic is "u1/temp". A true result only means the request was sent;
        // the broker's answer comes to onSuccess or onFailure.
        final String pivot = connectedUnit.objectId + "/";
        final String[] topics = new String[properties.length];
        final int[] qos = new int[properties.length];

        for (int i = 0; i < properties.length; i++) {
            topics[i] = pivot + properties[i];
            qos[i] = 0;
        }

        try {

            mClient.subscribe(topics, qos, SUBSCRIBE_ACTION, this);
            return true;

        } catch (MqttException e) {
            DQLog.e(TAG, "Subscribe error: " + e.getMessage());
            listener.onHardwareError(this,connectedUnit, new DQError(DQError.E_GENERIC, e.getMessage()));
        }

        return false;

    }
    /**
     * Publishes each entry to "<objectId>/<key>/command" with the value lower-cased, at QoS 1 and
     * not retained; for example, key "led" with value "ON" sends "on" to "u1/led/command". The
     * first failing publish returns false, and entries already published stay sent.
     */
    boolean writeData(DQUnit unit, Map<String, String> dataPair) {

        if (dataPair == null) {
            DQLog.e(TAG, "Trying to write something null");
            return false;
        }

        if (unit != connectedUnit) {
            DQLog.e(TAG, "Trying to write to a unit different to the connected");
            return false;
        }

        for (String key : dataPair.keySet()) {

            final String propertyValue = dataPair.get(key);

            try {
                mClient.publish(unit.objectId + "/" + key + "/command", propertyValue.toLowerCase().getBytes(), 1, false);
            } catch (MqttException e) {
                e.printStackTrace();
                return false;
            }

        }

        return true;

    }

    private static final String UNSUBSCRIBE_ACTION = "unsubscribe";
    private static final String SUBSCRIBE_ACTION = "subscribe";

    boolean unsubscribeToProperties(String[] properties) {

        if (mClient == null || connectedUnit == null || !mClient.isConnected())
            return false;

        final String pivot = connectedUnit.objectId + "/";
        final String[] topics = new String[properties.length];

        for (int i = 0; i < properties.length; i++)
            topics[i] = pivot + properties[i];


        try {

            mClient.unsubscribe(topics, UNSUBSCRIBE_ACTION, this);
            return true;

        } catch (MqttException e) {
            DQLog.e(TAG, "Unubscribe error: " + e.getMessage());
            listener.onHardwareError(this,connectedUnit, new DQError(DQError.E_GENERIC, e.getMessage()));
        }

        return false;

    }
    //endregion

    //region HM

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean connect(DQUnit unit) {

        // Reference comparison: asking again for the unit already connecting or connected returns
        // false rather than starting a second attempt.
        if (connectingUnit == unit || connectedUnit == unit)
            return false;

        boolean canConnect = false;

        // The unit qualifies only if at least one of its hardware identifiers is an
        // MqttIdentifier.
        for (HardwareIdentifier hid : unit.hardwareIdentifiers)
            if (hid instanceof MqttIdentifier) {
                canConnect = true;
                break;
            }

        if (!canConnect)
            return false;

        connectingUnit = unit;

        connectingUnit.crypter = new NullCrypter();

        return connectToBroker();

    }

    @Override
    public boolean disconnect(DQUnit unit) {
        return disconnectFromBroker();
    }

    @Override
    public boolean sendData(DQUnit unit, byte[] data) {
        return false;
    }

    @Override
    public boolean sendBootloaderData(DQUnit unit, byte[] data) {
        return false;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_GPRS;
    }

    //endregion

    //region Callbacks
    @Override
    public void connectionLost(Throwable cause) {

        DQLog.d(TAG, "connectionLost");

        if(connectedUnit != null)
            disconnect(connectedUnit);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        DQLog.d(TAG, "messageArrived");

        // Only two-segment topics for the connected unit pass. "u1/temp" with payload "21" is
        // forwarded as the bytes of "u1/temp/21", while three-segment command topics are dropped.
        final String[] topicsParts = topic.split("/");

        if (topicsParts.length != 2 || !topicsParts[0].equals(connectedUnit.objectId))
            return;

        // Forwarded data is "<topic>/" followed by the raw payload
        byte[] topicBytes = (topic + "/").getBytes();
        byte[] formattedData = new byte[topicBytes.length + message.getPayload().length];

        System.arraycopy(topicBytes, 0, formattedData, 0, topicBytes.length);
        System.arraycopy(message.getPayload(), 0, formattedData, topicBytes.length, message.getPayload().length);

        listener.onDataReceived(this, connectedUnit, formattedData);

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        DQLog.d(TAG, "deliveryComplete");
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {

        DQLog.d(TAG, "onSuccess");

        final String action = (String) asyncActionToken.getUserContext();

        switch (action) {

            case CONNECT_ACTION:
                connectionHandler.removeCallbacks(connectionRunnable);
                // Cancelling the timeout first stops the pending runnable from disconnecting the
                // unit that is just being reported as connected.
                connectedUnit = connectingUnit;
                listener.onConnection(this, connectedUnit);
                break;

            case DISCONNECT_ACTION:
                // The reported unit is connectedUnit, which may be null when the timeout cut off
                // an attempt that never connected.
                listener.onDisconnection(this, connectedUnit);
                connectedUnit = null;
                connectingUnit = null;
                mClient = null;
                break;

        }

    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

        // A failed subscribe or unsubscribe leaves the connection as it is.
        final Object action = asyncActionToken.getUserContext();
        if (SUBSCRIBE_ACTION.equals(action) || UNSUBSCRIBE_ACTION.equals(action)) {
            listener.onHardwareError(this, connectedUnit, new DQError(exception.getMessage()));
            return;
        }

        // A failed connect or disconnect is reported against connectingUnit and drops the client,
        // so the next connect builds a new one.
        listener.onHardwareError(this,connectingUnit, new DQError(exception.getMessage()));

        connectingUnit = null;
        connectedUnit = null;
        mClient = null;

    }
    //endregion

}
