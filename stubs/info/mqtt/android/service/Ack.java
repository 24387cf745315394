// Stand-in for info.mqtt.android.service.Ack (that Android MQTT library is not served): how
// received messages are acknowledged. This stand-in acknowledges every message on arrival.
package info.mqtt.android.service;

public enum Ack {
    AUTO_ACK,
    MANUAL_ACK
}
