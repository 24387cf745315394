/*
 * Declares the calls Dart can make, as an interface that is also its own MethodCallHandler.
 * onMethodCall uses reflection to find the declared method named by the call. It reads each
 * parameter's value from the call arguments under that parameter's @Argument key, invokes the
 * method on the implementing object and returns its result as success. Thrown exceptions are
 * unwrapped from reflection wrappers and reported as channel errors, so implementers only write
 * the abstract methods.
 */
package ag.xfarm.ginosdk.interfaces

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.reflect.InvocationTargetException

@Suppress("UNCHECKED_CAST")
interface DartToNative : MethodChannel.MethodCallHandler {
  /**
   * Runtime retention is required so parameterAnnotations can see the names through reflection.
   */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class Argument(val name: String)

  // Dispatches the call to the declared method of the same name, passing arguments looked up by their @Argument names.
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    /**
     * Only the first match is used, so method names must stay unique.
     */
    val method = methods.firstOrNull { it.name == call.method }
    if (method == null) {
      result.notImplemented()
      return
    }

    try {
      val annotations = method.parameterAnnotations
      // Reads only the first annotation of each parameter. A parameter without @Argument throws
      // here, and the catch below reports it; a method with no parameters yields an empty list.
      val argumentNames = annotations.map { (it[0] as Argument).name }
      // A key missing from the call gives null, which a primitive or non-null parameter rejects
      // during invoke. That exception is then reported as an error.
      val arguments = method.parameterTypes.indices.map { call.argument<Any?>(argumentNames[it]) }

      // Methods returning Unit give null from invoke, so Dart receives null.
      result.success(method.invoke(this, *arguments.toTypedArray()))
    } catch (e: Throwable) {
      var cause: Throwable? = e
      // Reflective invoke wraps the implementation's exception, for example an
      // IllegalStateException inside an InvocationTargetException; this loop peels the layers off
      // down to the IllegalStateException.
      while (cause is InvocationTargetException && cause.cause != null) {
        cause = cause.cause!!
      }
      result.error(cause!!::class.java.simpleName, cause.message, cause.localizedMessage)
    }
  }

  fun initialize()

  fun connectToGino(@Argument("serial") serial: String, @Argument("bootloaderMode") bootloaderMode: Boolean): Boolean

  fun disconnectFromGino(@Argument("serial") serial: String): Boolean

  fun startDiscovery(@Argument("bootloaderMode") bootloaderMode: Boolean)

  fun stopDiscovery()

  fun availableProperties(@Argument("serial") serial: String): List<Map<String, *>>

  fun subscribeToProperties(
    @Argument("properties") properties: List<String>,
    @Argument("sampleRate") sampleRate: Int,
    @Argument("sampleMode") sampleMode: Int,
  ): Boolean

  fun unsubscribeFromProperties(@Argument("properties") properties: List<String>): Boolean

  fun readProperty(@Argument("property") property: String): Boolean

  fun writePropertyStream(
    @Argument("property") property: String,
    @Argument("value") value: List<Int>,
    @Argument("writeRate") writeRate: Int,
    @Argument("writeMode") writeMode: Int,
  ): Boolean

  fun writeProperty(@Argument("property") property: String, @Argument("value") value: List<Int>): Boolean

  fun requestBootloaderVersion(): Boolean

  fun requestApplicationLibraryVersion(): Boolean

  fun writeFirmware(@Argument("firmware") firmware: ByteArray, @Argument("serial") serial: String)

  fun firmwareUpdate(@Argument("firmware") firmware: ByteArray, @Argument("serial") serial: String)

  companion object {
    // Read once, when the companion loads; only methods declared on this interface can be reached
    // by name.
    private val methods = DartToNative::class.java.declaredMethods
  }
}
