/*
 * Bridges a Flutter method channel named "sdf_app_groups" to Android so Dart code can check
 * whether another app is installed and launchable, open it, check or request a runtime permission,
 * and read or write login and connection rows in another app's content provider.
 * onAttachedToEngine must run before any call arrives, because it sets up the channel and the
 * application context that the package and provider handlers use. The permission handlers also
 * need the activity that the activity callbacks set and clear. A permission request parks its
 * Result in requestPermissionResult until onRequestPermissionsResult or onDetachedFromActivity
 * answers and clears it.
 */
package ag.xfarm.sdf_app_groups

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.core.app.ActivityCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class SdfAppGroupsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Null before attachment and after detachment, and the permission handlers reply
     * NOT-ATTACHED-TO-ACTIVITY while it is null.
     */
    private var activity: Activity? = null
    private lateinit var applicationContext: Context
    private lateinit var channel : MethodChannel
    /**
     * Non-null while one permission request awaits its answer; since one field holds it, further
     * requests are refused with REQUEST-PENDING until it is cleared.
     */
    private var requestPermissionResult: Result? = null

    companion object {
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult, so answers to
         * requests made with other codes are left to other listeners.
         */
        const val REQUEST_CODE_SDF_PERMISSION: Int = 634
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sdf_app_groups")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isPresentOnDevice" -> {
                val packageName = call.argument<String>("androidPackage")
                if (packageName != null)
                    // A launch intent exists only for an installed package with a launcher
                    // activity, so an installed app without one also reports false.
                    result.success(applicationContext.packageManager.getLaunchIntentForPackage(packageName) != null)
                else
                    result.error("EMPTY-PACKAGE", "Android package was not present", null)
            }
            "openApp" -> {
                val packageName = call.argument<String>("androidPackage")
                if (packageName != null) {
                    val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage(packageName)

                    if (launchIntent != null)
                        applicationContext.startActivity(launchIntent)

                    // True only when there was an intent to start; false means nothing was
                    // launched.
                    result.success(launchIntent != null)
                } else
                    result.error("EMPTY-PACKAGE", "Android package was not present", null)
            }
            "getPermissionStatus" -> {
                if (activity != null) {
                    val permission = call.argument<String>("androidRuntimePermission")!!
                    val permissionCheck = ActivityCompat.checkSelfPermission(activity!!,permission)
                    var grantStatus = ""

                    // DENIED maps to "denied", GRANTED to "granted" and any other value to
                    // "permanentlyDenied".
                    if (permissionCheck == PackageManager.PERMISSION_DENIED)
                        grantStatus = "denied"
                    else {
                        grantStatus = if (permissionCheck == PackageManager.PERMISSION_GRANTED) "granted" else "permanentlyDenied"
                    }

                    result.success(grantStatus)
                } else {
                    result.error("NOT-ATTACHED-TO-ACTIVITY","The plugin is not attached to an activity and cannot request permissions",
                        "If this error is shown, additional development is required in order to fix it (see android native code)")
                }
            }
            "requestPermission" -> {
                if (requestPermissionResult != null) {
                    result.error("REQUEST-PENDING", "A permission request is already running; wait for its answer", null)
                } else if (activity != null) {
                    val permission = call.argument<String>("androidRuntimePermission")!!
                    // Stored before the request is made so the asynchronous callback can find it;
                    // the Dart call stays unanswered until then.
                    requestPermissionResult = result
                    ActivityCompat.requestPermissions(activity!!, arrayOf(permission), REQUEST_CODE_SDF_PERMISSION)
                } else {
                    result.error("NOT-ATTACHED-TO-ACTIVITY","The plugin is not attached to an activity and cannot request permissions",
                        "If this error is shown, additional development is required in order to fix it (see android native code)")
                }
            }
            "isUserLoggedIn" -> {
                val host = call.argument<String>("androidContentProvider")
                if (host != null) {
                    // The authority comes from Dart and the path is fixed; only the isLoggedIn
                    // column is asked for.
                    val cursor = this.applicationContext.contentResolver.query(Uri.parse("content://$host/KUserLogged"), arrayOf("isLoggedIn"), null, null, null)

                    // A null cursor (no such provider or a failed query) and an empty reply both
                    // answer false.
                    if (cursor != null && cursor.count != 0) {
                        // Only the first row is read, even if the provider returns more.
                        cursor.moveToFirst()

                        result.success(cursor.getBool("isLoggedIn"))
                    } else
                        result.success(false)

                    // Closed after replying, in both branches.
                    cursor?.close()
                } else
                    result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
            }
            "getBtmConnectionInfo" -> {
                val host = call.argument<String>("androidContentProvider")
                if (host != null) {
                    val cursor = this.applicationContext.contentResolver.query(Uri.parse("content://$host/KBTMConnected"), arrayOf("status", "appId", "commercialName"), null, null, null)

                    if (cursor != null && cursor.count != 0) {
                        cursor.moveToFirst()

                        // Map keys match the column names; status goes through getBool, so a
                        // stored 1 becomes true and 0 becomes false.
                        val btmConn = hashMapOf(
                            "status" to cursor.getBool("status"),
                            "appId" to cursor.getString("appId"),
                            "commercialName" to cursor.getString("commercialName")
                        )
                        result.success(btmConn)
                    } else {
                        // Dart receives null when the provider has no row.
                        result.success(null)
                    }

                    cursor?.close()
                } else
                    result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
            }
            "updateBtmConnection" -> {
                val appInfo = call.argument<HashMap<String, Any>>("app")
                val btmInfo = call.argument<HashMap<String, Any>>("btmConnection")
                if (appInfo != null && btmInfo != null) {
                    // The authority is read from the app map, not from a top-level argument as in
                    // the other provider calls.
                    val host = appInfo["androidContentProvider"]
                    if (host != null) {
                        val btmUri = Uri.parse("content://$host/KBTMConnected")

                        val values = ContentValues()
                        values.put("status", btmInfo["status"] as Boolean)
                        values.put("appId", btmInfo["appId"] as String)
                        values.put("commercialName", btmInfo["commercialName"] as String)

                        // Update the existing "SDF" row if the provider has it, otherwise insert it
                        val cursor = this.applicationContext.contentResolver.query(btmUri,
                            arrayOf("status", "appId", "commercialName"), "btmId =?", arrayOf("SDF"), null)
                        // The existence check decides between update and insert; update succeeds
                        // when at least one row changed.
                        if (cursor != null && cursor.count != 0) {
                            val rowsAffected = this.applicationContext.contentResolver.update(btmUri, values, "btmId =?", arrayOf("SDF"))
                            result.success(rowsAffected > 0)
                        } else {
                            // btmId is added only for insert, so the insert creates the "SDF" row
                            // that later calls find and update, and update never rewrites the key.
                            values.put("btmId", "SDF")
                            val insertedUri = this.applicationContext.contentResolver.insert(btmUri, values)
                            // The resolver returns a null Uri when the provider did not insert the
                            // row.
                            result.success(insertedUri != null)
                        }

                        cursor?.close()
                    } else
                        result.error("EMPTY-CONTENT-PROVIDER", "Android content provider was not present", null)
                } else
                    result.error("PARAMETERS-NOT-FOUND", "App parameters not received by native code", "appInfo: $appInfo | btmConnection: $btmInfo")
            }
            else -> {
                // On the Dart side this surfaces as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops the channel from dispatching further calls to this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Requests with other codes return false so other listeners can handle them.
        if (requestCode == REQUEST_CODE_SDF_PERMISSION) {
            if (requestPermissionResult == null) {
                Log.e("SdfAppGroupsPlugin", "onRequestPermissionsResult called without a previous call")
                // Returning false leaves the answer unclaimed when no request is pending.
                return false
            }
            // One grant gives "granted"; anything else, including an empty array from an
            // interrupted request, gives "denied", so this path never reports "permanentlyDenied".
            val grantStatus = if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                "granted"
            else
                "denied"
            requestPermissionResult!!.success(grantStatus)
            // Cleared after answering so the next request is accepted.
            requestPermissionResult = null
            return true
        }
        return false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Without this listener the answer would never reach onRequestPermissionsResult and the
        // pending request would block all later ones.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Unlike onDetachedFromActivity, a pending request is kept here so it can still be
        // answered after the activity is recreated.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The new binding needs its own listener registration for answers to arrive.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
        // A request still pending is answered by no activity now, and would refuse later ones.
        requestPermissionResult?.error("NOT-ATTACHED-TO-ACTIVITY", "The activity was detached before the permission request was answered", null)
        requestPermissionResult = null
    }
}

fun Cursor.getBool(columnName: String): Boolean {
    // Only a stored 1 reads as true; 0 or any other integer reads as false.
    return this.getInt(this.getColumnIndex(columnName)) == 1
}

/**
 * Overloads the member getString(Int) with a String parameter; the inner call passes an Int, so it
 * resolves to the Cursor member rather than recursing.
 */
fun Cursor.getString(columnName: String): String {
    return this.getString(this.getColumnIndex(columnName))
}
