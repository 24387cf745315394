/*
 * Connects a Flutter engine to the native side. On engine attach it opens the "ginosdk" method
 * channel, wraps it in NativeToDart for calls back to Dart, and installs a GinoSdkAdapter as the
 * handler for calls coming in. The activity callbacks keep one static activity reference up to
 * date and register this object for activity and permission results. Results that carry the
 * plugin's request codes are reduced to a boolean and passed to the adapter; other codes return
 * false, so other listeners can still handle them.
 */
package ag.xfarm.ginosdk

import ag.xfarm.ginosdk.interfaces.NativeToDart

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class GinoSdkFlutterPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener,
  PluginRegistry.RequestPermissionsResultListener {
  private lateinit var channel: MethodChannel
  /**
   * Set only in onAttachedToEngine. The result callbacks read it, so a callback that arrives
   * before the engine attaches would throw on this lateinit access.
   */
  private lateinit var adapter: GinoSdkAdapter

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ginosdk")

    adapter = GinoSdkAdapter(
      NativeToDart(channel),
      flutterPluginBinding.applicationContext,
    )

    channel.setMethodCallHandler(adapter)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed, so channel calls stop reaching the adapter; both fields stay
    // set.
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Uses the same path as a first attach, so the new activity is stored and this object is
    // registered with the new binding.
    onAttachedToActivity(binding)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity

    // Added on reattach too, since each binding holds its own listener lists.
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  /**
   * Both the GPS and Bluetooth codes send RESULT_OK as true to the same adapter callback, so that
   * callback alone cannot tell which request finished. Returning true marks the result as
   * consumed.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    when (requestCode) {
      REQUEST_CODE_GPS_ENABLE -> {
        adapter.onActivityResult(resultCode == Activity.RESULT_OK)
      }

      REQUEST_CODE_BLUETOOTH_ENABLE -> {
        adapter.onActivityResult(resultCode == Activity.RESULT_OK)
      }

      else -> {
        return false
      }
    }

    return true
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
    when (requestCode) {
      REQUEST_CODE_GINO_PERMISSIONS -> {
        // True only when entries are returned and every one is PERMISSION_GRANTED; an interrupted
        // request returns none.
        adapter.onPermissionsResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })

        return true
      }

      else -> return false
    }
  }

  companion object {
    /**
     * These must equal the codes passed when the requests are launched, because the result
     * callbacks match on them.
     */
    const val REQUEST_CODE_GINO_PERMISSIONS = 5555
    const val REQUEST_CODE_GPS_ENABLE = 5557
    const val REQUEST_CODE_BLUETOOTH_ENABLE = 5556

    /**
     * Kept in the companion so code in this module can reach the current activity; it is null
     * between a detach and the next attach.
     */
    @JvmStatic
    internal var activity: Activity? = null

  }
}
