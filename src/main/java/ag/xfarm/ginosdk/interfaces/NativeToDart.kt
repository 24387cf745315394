/*
 * Forwards events from the native Gino layer to Dart by invoking named methods on a Flutter
 * MethodChannel. Each method posts its invocation to a handler on the main looper. Callers can
 * report events from any thread, while the channel is only used on the platform thread and calls
 * reach Dart in the order they were posted. Events with several values are packed into
 * string-keyed maps, and nullable values are sent as null rather than left out. No reply from Dart
 * is awaited.
 */
package ag.xfarm.ginosdk.interfaces

import android.os.Handler
import android.os.Looper
import com.dralelix.sdk.core.DQData
import com.dralelix.sdk.core.DQError
import com.dralelix.sdk.core.Gino
import com.dralelix.sdk.core.gino.Version
import io.flutter.plugin.common.MethodChannel

/**
 * Channel to invoke callbacks for Dart.
 */
class NativeToDart(private val channel: MethodChannel) {
    /**
     * Flutter channels must be invoked on the platform thread, so every call goes through this
     * handler; each method therefore returns before Dart is actually called.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun onInitialized(success: Boolean) {
        handler.post {
            channel.invokeMethod(
                "onInitialized",
                success
            )
        }
    }

    fun onGinoDiscovered(gino: Gino) {
        handler.post {
            channel.invokeMethod(
                "onGinoDiscovered",
                gino.serialize()
            )
        }
    }

    fun onGinoConnectionSuccess(gino: Gino) {
        handler.post {
            channel.invokeMethod(
                "onGinoConnectionSuccess",
                gino.serialize()
            )
        }
    }

    /**
     * The map always carries both keys; when no Gino is known, Dart gets "gino" with a null value.
     */
    fun onGinoConnectionFailed(gino: Gino?, error: DQError) {
        handler.post {
            channel.invokeMethod(
                "onGinoConnectionFailed",
                mapOf(
                    "gino" to gino?.serialize(),
                    "error" to error.serialize()
                )
            )
        }
    }

    fun onGinoDisconnected(gino: Gino) {
        handler.post {
            channel.invokeMethod(
                "onGinoDisconnected",
                gino.serialize()
            )
        }
    }

    /**
     * All three values may be null, and Dart still receives a map with exactly these three keys.
     */
    fun onGinoReceivedApplicationVersion(gino: Gino?, appVersion: Version?, libVersion: Version?) {
        handler.post {
            channel.invokeMethod(
                "onGinoReceivedApplicationVersion",
                mapOf(
                    "gino" to gino?.serialize(),
                    "appVersion" to appVersion?.serialize(),
                    "libVersion" to libVersion?.serialize(),
                )
            )
        }
    }

    fun onGinoReceivedBootloaderVersion(gino: Gino?, version: Version?) {
        handler.post {
            channel.invokeMethod(
                "onGinoReceivedBootloaderVersion",
                mapOf(
                    "gino" to gino?.serialize(),
                    "version" to version?.serialize()
                )
            )
        }
    }

    /**
     * Completion carries no payload, so the argument is null.
     */
    fun onGinoFirmwareWritten() {
        handler.post {
            channel.invokeMethod(
                "onGinoFirmwareWritten",
                null
            )
        }
    }

    /**
     * Only the message text crosses the channel; a null error and an error without a message both
     * arrive as null.
     */
    fun onWriteCompletedWithError(error: Error?) {
        handler.post {
            channel.invokeMethod(
                "onWriteCompletedWithError",
                error?.message
            )
        }
    }

    /**
     * The value is widened to a double and passed through without clamping or range checks.
     */
    fun onGinoWriteProgress(percentage: Float) {
        handler.post {
            channel.invokeMethod(
                "onGinoWriteProgress",
                percentage.toDouble()
            )
        }
    }

    /**
     * The map from property name to its samples is sent in its serialized form in one call.
     */
    fun onDataReceived(properties: Map<String, List<DQData>>) {
        handler.post {
            channel.invokeMethod(
                "onDataReceived",
                properties.serialize()
            )
        }
    }

    fun onGinoLog(message: String) {
        handler.post {
            channel.invokeMethod(
                "onGinoLog",
                message
            )
        }
    }
}
