// Stand-in for info.mqtt.android.service.MqttAndroidClient (that Android MQTT library is not
// served): hands each call on to paho's MqttAsyncClient in this process instead of through a bound
// service and, like the Android client, delivers every callback on the main thread. Only the
// members that the telemetry SDK calls are here.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;
    /** The token handed out for each publish, so deliveryComplete reports the same object. */
    private final Map<IMqttToken, Token> deliveries = new ConcurrentHashMap<>();

    /**
     * The context and ackType are ignored in this stub. The library's client binds to its
     * MqttService through the context, and with MANUAL_ACK it keeps each arrived message until
     * acknowledgeMessage is called. Here paho's client runs in this process, and every message is
     * acknowledged as with AUTO_ACK.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        Token token = new Token(null);
        return token.of(client.connect(options, null, token.relay));
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        Token token = new Token(callback);
        return token.of(client.subscribe(topic, qos, userContext, token.relay));
    }

    public IMqttToken unsubscribe(String topic) throws MqttException {
        Token token = new Token(null);
        return token.of(client.unsubscribe(topic, null, token.relay));
    }

    public IMqttToken disconnect() throws MqttException {
        Token token = new Token(null);
        return token.of(client.disconnect(null, token.relay));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        Token token = new Token(null);
        token.of(client.publish(topic, message, null, token.relay));
        deliveries.put(token.inner, token);
        return token;
    }

    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            // The Android client closes through its service, which logs a failure and throws
            // nothing to the caller.
            Log.w("MqttAndroidClient", "close failed", e);
        }
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken delivered) {
                mainHandler.post(() -> {
                    Token token = deliveries.remove(delivered);
                    callback.deliveryComplete(token != null ? token : delivered);
                });
            }
        });
    }

    /**
     * The token the caller gets: paho completes the inner token, and the outcome reaches the
     * listener set here, on the main thread, whenever the caller sets it.
     */
    private class Token implements IMqttDeliveryToken {
        private volatile IMqttActionListener callback;
        private volatile IMqttToken inner;
        final IMqttActionListener relay = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onSuccess(Token.this);
                    }
                });
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onFailure(Token.this, exception);
                    }
                });
            }
        };

        Token(IMqttActionListener callback) {
            this.callback = callback;
        }

        Token of(IMqttToken inner) {
            this.inner = inner;
            return this;
        }

        @Override
        public void waitForCompletion() throws MqttException {
            inner.waitForCompletion();
        }

        @Override
        public void waitForCompletion(long timeout) throws MqttException {
            inner.waitForCompletion(timeout);
        }

        @Override
        public boolean isComplete() {
            return inner.isComplete();
        }

        @Override
        public MqttException getException() {
            return inner.getException();
        }

        @Override
        public void setActionCallback(IMqttActionListener listener) {
            callback = listener;
        }

        @Override
        public IMqttActionListener getActionCallback() {
            return callback;
        }

        @Override
        public IMqttAsyncClient getClient() {
            return inner.getClient();
        }

        @Override
        public String[] getTopics() {
            return inner.getTopics();
        }

        @Override
        public void setUserContext(Object userContext) {
            inner.setUserContext(userContext);
        }

        @Override
        public Object getUserContext() {
            return inner.getUserContext();
        }

        @Override
        public int getMessageId() {
            return inner.getMessageId();
        }

        @Override
        public int[] getGrantedQos() {
            return inner.getGrantedQos();
        }

        @Override
        public boolean getSessionPresent() {
            return inner.getSessionPresent();
        }

        @Override
        public MqttWireMessage getResponse() {
            return inner.getResponse();
        }

        @Override
        public MqttMessage getMessage() throws MqttException {
            return ((IMqttDeliveryToken) inner).getMessage();
        }
    }
}
