// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served). Calls travel as
// MethodCall objects, with no codec: the host implements both directions.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of the calls that Dart sends on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the platform side to Dart. */
    void send(String channel, MethodCall call);
}
