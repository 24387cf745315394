package ag.xfarm.ginosdk

import ag.xfarm.ginosdk.GinoSdkFlutterPlugin.Companion.REQUEST_CODE_BLUETOOTH_ENABLE
import ag.xfarm.ginosdk.GinoSdkFlutterPlugin.Companion.REQUEST_CODE_GINO_PERMISSIONS
import ag.xfarm.ginosdk.GinoSdkFlutterPlugin.Companion.REQUEST_CODE_GPS_ENABLE
import ag.xfarm.ginosdk.interfaces.DartToNative
import ag.xfarm.ginosdk.interfaces.NativeToDart
import ag.xfarm.ginosdk.interfaces.PropertyCompat
import ag.xfarm.ginosdk.interfaces.description
import ag.xfarm.ginosdk.interfaces.serialize

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Pair

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.dralelix.sdk.core.ConnectionContract
import com.dralelix.sdk.core.DQData
import com.dralelix.sdk.core.DQError
import com.dralelix.sdk.core.DQWriteMode
import com.dralelix.sdk.core.Gino
import com.dralelix.sdk.core.GinoManager
import com.dralelix.sdk.core.GinoManagerListener
import com.dralelix.sdk.core.gino.BootloaderState
import com.dralelix.sdk.core.gino.Version

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the "ginosdk" channel with the Gino SDK and forwards the SDK's events to Dart.
 *
 * The developer keys come from the hosting app's manifest, as <meta-data> of its <application>
 * named [META_DEVELOPER_KEY] and [META_SERVICE_DEVELOPER_KEY].
 */
class GinoSdkAdapter(
  private val nativeToDart: NativeToDart,
  private val context: Context,
) : DartToNative, GinoManagerListener {
  private lateinit var manager: GinoManager

  /**
   * Ginos by serial, filled from onGinoDiscovered; GinoManager keeps one instance per serial.
   */
  private val ginos = ConcurrentHashMap<String, Gino>()

  /**
   * The step of initialize waiting for the activity's answer; the plugin reports both activity
   * results through onActivityResult.
   */
  private var pendingAnswer: ((Boolean) -> Unit)? = null
  private var initAnswered = false

  override fun initialize() {
    val missing = requiredPermissions().filter {
      ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
      enableBluetooth()
    } else {
      askActivity({ it.requestPermissions(missing.toTypedArray(), REQUEST_CODE_GINO_PERMISSIONS) }) { granted ->
        if (granted) enableBluetooth() else nativeToDart.onInitialized(false)
      }
    }
  }

  fun onPermissionsResult(granted: Boolean) = answer(granted)

  fun onActivityResult(accepted: Boolean) = answer(accepted)

  private fun answer(accepted: Boolean) {
    val next = pendingAnswer ?: return
    pendingAnswer = null
    next(accepted)
  }

  /**
   * With no attached activity nothing can be asked, and initialization fails.
   */
  private fun askActivity(ask: (Activity) -> Unit, next: (Boolean) -> Unit) {
    val activity = GinoSdkFlutterPlugin.activity
    if (activity == null) {
      nativeToDart.onInitialized(false)
      return
    }
    pendingAnswer = next
    ask(activity)
  }

  private fun enableBluetooth() {
    val bluetooth = context.getSystemService(BluetoothManager::class.java)?.adapter
    when {
      bluetooth == null -> nativeToDart.onInitialized(false)
      bluetooth.isEnabled -> enableLocation()
      else -> askActivity({ it.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE_BLUETOOTH_ENABLE) }) { enabled ->
        if (enabled) enableLocation() else nativeToDart.onInitialized(false)
      }
    }
  }

  private fun enableLocation() {
    if (isLocationEnabled()) {
      startSdk()
    } else {
      // The location settings screen sets no result, so a switch turned on there also counts.
      askActivity({ it.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS_ENABLE) }) { accepted ->
        if (accepted || isLocationEnabled()) startSdk() else nativeToDart.onInitialized(false)
      }
    }
  }

  private fun isLocationEnabled(): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
    return LocationManagerCompat.isLocationEnabled(locationManager)
  }

  private fun startSdk() {
    val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    val developerKey = metaData?.getString(META_DEVELOPER_KEY)
    val serviceDeveloperKey = metaData?.getString(META_SERVICE_DEVELOPER_KEY)
    if (developerKey.isNullOrEmpty() || serviceDeveloperKey.isNullOrEmpty()) {
      nativeToDart.onGinoLog("Missing <meta-data> $META_DEVELOPER_KEY or $META_SERVICE_DEVELOPER_KEY in the app's manifest")
      nativeToDart.onInitialized(false)
      return
    }

    initAnswered = false
    manager = GinoManager.getSharedInstance(context, this, developerKey, serviceDeveloperKey)
    // The shared manager is initialised once per process and reports it then; a later call (another
    // engine, or initialize called again) only adds the listener, so the first result is repeated.
    if (!initAnswered) {
      nativeToDart.onInitialized(managerInitError == 0)
    }
  }

  override fun connectToGino(serial: String, bootloaderMode: Boolean): Boolean {
    val gino = ginos[serial] ?: return false
    val mode = if (bootloaderMode) ConnectionContract.ConnectMode.BOOTLOADER else ConnectionContract.ConnectMode.APPLICATION
    return manager.connectToGino(gino, mode)
  }

  override fun disconnectFromGino(serial: String): Boolean {
    val gino = ginos[serial] ?: return false
    return manager.disconnectFrom(gino)
  }

  override fun startDiscovery(bootloaderMode: Boolean) {
    manager.startDiscovery(
      if (bootloaderMode) ConnectionContract.Advertisement.BOOTLOADER else ConnectionContract.Advertisement.APPLICATION
    )
  }

  override fun stopDiscovery() {
    manager.stopDiscovery()
  }

  override fun availableProperties(serial: String): List<Map<String, *>> =
    gino(serial).propertiesByName.values.map { it.serialize() }

  override fun subscribeToProperties(properties: List<String>, sampleRate: Int, sampleMode: Int): Boolean =
    PropertyCompat(properties).subscribe(manager, sampleRate, sampleMode)

  override fun unsubscribeFromProperties(properties: List<String>): Boolean =
    PropertyCompat(properties).unsubscribe(manager)

  override fun readProperty(property: String): Boolean = manager.readProperty(property)

  /**
   * writeMode is the DQWriteMode's code (0 START, 1 UPDATE, 2 STOP), equal to its ordinal;
   * writeRate goes to the timeout argument, which the SDK sends as the CAN write rate.
   */
  override fun writePropertyStream(property: String, value: List<Int>, writeRate: Int, writeMode: Int): Boolean =
    manager.writeProperty(property, value.toBytes(), DQWriteMode.entries[writeMode], writeRate)

  override fun writeProperty(property: String, value: List<Int>): Boolean =
    manager.writeProperty(property, value.toBytes())

  override fun requestBootloaderVersion(): Boolean = manager.requestBootloaderVersion()

  override fun requestApplicationLibraryVersion(): Boolean = manager.requestApplicationLibraryVersion()

  /**
   * GinoManager writes to the connected gino, so the serial must be that one's.
   */
  override fun writeFirmware(firmware: ByteArray, serial: String) {
    val gino = gino(serial)
    check(manager.connectedGino == gino) { "Gino $serial is not connected" }
    check(manager.writeFirmware(firmware)) { "Firmware write to $serial not started" }
  }

  override fun firmwareUpdate(firmware: ByteArray, serial: String) {
    val gino = gino(serial)
    manager.firmwareUpdate(firmware, gino)
  }

  private fun gino(serial: String) = ginos[serial] ?: throw IllegalArgumentException("Unknown Gino serial $serial")

  private fun List<Int>.toBytes() = ByteArray(size) { this[it].toByte() }

  override fun onGinoManagerInit(error: Int) {
    managerInitError = error
    initAnswered = true
    nativeToDart.onInitialized(error == 0)
  }

  override fun onGinoDiscovered(gino: Gino) {
    ginos[gino.serial] = gino
    nativeToDart.onGinoDiscovered(gino)
  }

  override fun onConnectionEstablishedForGino(gino: Gino) {
    nativeToDart.onGinoConnectionSuccess(gino)
  }

  override fun onDisconnectionFromGino(gino: Gino) {
    nativeToDart.onGinoDisconnected(gino)
  }

  override fun onConnectionFailedForGino(gino: Gino?, error: DQError) {
    nativeToDart.onGinoConnectionFailed(gino, error)
  }

  override fun onGinoReceivedUpdates(gino: Gino?, updates: Map<String, List<DQData>>) {
    nativeToDart.onDataReceived(updates)
  }

  /**
   * The same updates as the map above, and the raw bytes of bootloader replies: not sent again.
   */
  override fun onGinoReceivedUpdates(gino: Gino?, updates: List<Pair<String, DQData>>) {}

  override fun onGinoReceivedUpdates(gino: Gino?, updates: ByteArray) {}

  override fun onGinoReceivedDataOfSize(connectedGino: Gino?, numberOfBytes: Int, theDate: Date) {}

  override fun onErrorOccurred(error: DQError) {
    nativeToDart.onGinoLog("Error ${error.code}: ${error.description}")
  }

  override fun onGinoFirmwareWritten() {
    nativeToDart.onGinoFirmwareWritten()
  }

  override fun onWriteCompletedWithError(error: Error?) {
    nativeToDart.onWriteCompletedWithError(error)
  }

  /**
   * The SDK reports bytes written and the firmware's size here, whatever the parameter names say.
   */
  override fun onGinoWriteProgress(bytesWritten: Int, totalBytes: Int) {
    nativeToDart.onGinoWriteProgress(bytesWritten * 100f / totalBytes)
  }

  override fun onGinoReset(gino: Gino?, success: Boolean) {
    nativeToDart.onGinoLog("Reset ${gino?.description}: $success")
  }

  override fun onGinoReceivedApplicationVersion(gino: Gino?, appVersion: Version?, libVersion: Version?) {
    nativeToDart.onGinoReceivedApplicationVersion(gino, appVersion, libVersion)
  }

  override fun onGinoReceivedUnitInfo(connectedGino: Gino?, unitInfo: String?) {
    nativeToDart.onGinoLog("Unit info ${connectedGino?.description}: $unitInfo")
  }

  override fun onGinoReceivedBootloaderVersion(connectedGino: Gino?, bootloaderVersion: Version?) {
    nativeToDart.onGinoReceivedBootloaderVersion(connectedGino, bootloaderVersion)
  }

  override fun onGinoReceivedBootloaderState(connectedGino: Gino?, bootloaderState: BootloaderState?) {
    nativeToDart.onGinoLog("Bootloader state ${connectedGino?.description}: $bootloaderState")
  }

  companion object {
    const val META_DEVELOPER_KEY = "ag.xfarm.ginosdk.DEVELOPER_KEY"
    const val META_SERVICE_DEVELOPER_KEY = "ag.xfarm.ginosdk.SERVICE_DEVELOPER_KEY"

    /**
     * The result GinoManager reported when the shared instance was initialised; it lives as long
     * as that instance.
     */
    private var managerInitError: Int? = null

    /**
     * BLE scans need location below Android 12 (coarse is enough before Android 10); from 12 on
     * scanning and connecting have their own permissions, and fine location is still asked for
     * the scan results of a manifest without neverForLocation.
     */
    fun requiredPermissions(): List<String> = when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
      )
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
      else -> listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
  }
}
