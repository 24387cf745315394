/*
 * Connects to the broker only when discovery starts and, once connected, subscribes to every
 * two-level topic so that each unit publishing there can be seen. Connection and subscribe
 * failures go to listener.onDiscoveryError. Each message's topic passes through onUnitTopic, which
 * reports a serial only the first time the current run sees it. The client and the set of reported
 * serials are shared between the start, stop and paho callbacks, and all three touch them only
 * while holding this object's monitor. stopDiscovering must run before a new start can connect
 * again.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds units on the broker that MqttHardwareModule uses. Units publish their properties on
 * "<objectId>/<property>" (the topics MqttHardwareModule subscribes to), and the object id is the
 * unit's serial, so while discovering this subscribes to "+/+" and reports the first topic level
 * of each message as a unit, once per discovery run, with an MqttIdentifier.
 * The paho classes are used only once discovery starts; SharedObjects builds this discoverer even
 * without them.
 */
class MqttDiscoverer extends Discoverer {
    private static final String TAG = "MqttDiscoverer";
    private static final String UNITS_TOPIC = "+/+";

    private MqttAndroidClient client;
    private final Set<String> reportedSerials = new HashSet<>();

    MqttDiscoverer(DiscovererListener listener) {
        super(listener);
    }

    @Override
    public synchronized void startDiscovering() {
        // While a client exists, a second start does nothing; only stopDiscovering sets client
        // back to null.
        if (client != null) return;
        // Emptying the set here lets every run report each unit again, once.
        reportedSerials.clear();
        try {
            client = new MqttAndroidClient(SharedObjects.MAIN_INSTANCE.getAppCtx(), "tcp://mqtt-broker.example:1883", MqttClient.generateClientId());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("YOUR_MQTT_USERNAME");
            options.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
            // With a clean session the broker keeps no subscription between connections, so
            // onSuccess must subscribe again on every run.
            options.setCleanSession(true);
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    DQLog.w(TAG, "connectionLost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onUnitTopic(topic);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // onSuccess subscribes with the client that made this connection, even if
            // stopDiscovering or a later start has since replaced the field.
            final MqttAndroidClient connectingClient = client;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // QoS 0: messages are delivered at most once, which is enough because only
                        // the topic is used.
                        connectingClient.subscribe(UNITS_TOPIC, 0);
                    } catch (MqttException e) {
                        listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT subscribe failed: " + e.getMessage()));
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT connection failed: " + exception.getMessage()));
                }
            });
        } catch (DQNullContextException | MqttException e) {
            // Reset so that a later start can try again instead of returning early.
            client = null;
            listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "MQTT discovery failed: " + e.getMessage()));
        }
    }

    private synchronized void onUnitTopic(String topic) {
        String[] parts = topic.split("/");
        // "ABC1/temp" gives two parts and reports ABC1; "ABC1/a/b" gives three and is skipped.
        // split drops trailing empty strings, so "ABC1/" gives one part and is skipped. add
        // returns false for a serial already reported in this run.
        if (parts.length != 2 || !reportedSerials.add(parts[0])) return;
        DQLog.d(TAG, "found unit {}", parts[0]);
        listener.onDQUnitDiscovered(parts[0], new MqttIdentifier(parts[0]));
    }

    @Override
    public synchronized void stopDiscovering() {
        if (client == null) return;
        try {
            client.disconnect();
        } catch (MqttException e) {
            DQLog.w(TAG, "disconnect failed: {}", e.getMessage());
        }
        // Cleared even when disconnect throws, so the next start builds a fresh client.
        client = null;
    }

    @Override
    public DQConnectivityType getDQConnectivityType() {
        return DQConnectivityType.Mqtt;
    }

    @Override
    public Integer getIdentifier() {
        return Defs.HWID_GPRS;
    }
}
