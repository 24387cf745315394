/*
 * Converts SDK objects into maps and strings that the method channel can carry to Dart, and adds a
 * null-aware Gino comparison. Map keys are fixed strings that the Dart side reads. Enum data types
 * are sent as ordinals, and both Version helpers produce the same dotted string.
 */
package ag.xfarm.ginosdk.interfaces

import com.dralelix.sdk.core.DQData
import com.dralelix.sdk.core.DQProperty
import com.dralelix.sdk.core.DQError
import com.dralelix.sdk.core.Gino
import com.dralelix.sdk.core.gino.Version

fun Version.serialize() = "$major.$minor.$build"

val Version.description get() = "$major.$minor.$build"

fun Gino.serialize(): Map<String, *> = mapOf(
  "isConnected" to isConnected,
  "isReady" to isReady,
  "name" to name,
  "serial" to serial,
)

val Gino.description get() = "$name [ready=$isReady connected=$isConnected]"

/**
 * Two nulls are equal, and a single null is unequal. Otherwise only serial, isConnected and
 * isReady are compared, so name is ignored: same serial, both connected, but one not ready gives
 * false.
 */
fun Gino?.equalsTo(other: Gino?): Boolean {
  if (this == null || other == null) {
    return this == other
  }

  if (serial != other.serial) {
    return false
  }

  if (isConnected != other.isConnected) {
    return false
  }

  if (isReady != other.isReady) {
    return false
  }

  return true
}

fun DQError.serialize(): Map<String, *> = mapOf(
  "code" to code,
  "description" to description,
)

fun DQData.serialize(): Map<String, *> = mapOf(
  "timestamp" to timestamp,
  "doubleValue" to doubleValue,
  "stringValue" to stringValue,
  "boolValue" to boolValue,
  "rawValue" to rawValue,
)

fun DQProperty.serialize(): Map<String, *> = mapOf(
  "name" to name,
  "um" to um,
  "readDataType" to readDataType?.ordinal,
  "writeDataType" to writeDataType?.ordinal,
  "readable" to isReadable,
  "writable" to isWritable,
)

/**
 * Keeps each key and maps its DQData list to serialized maps in the same order; an empty list
 * stays empty.
 */
fun Map<String, List<DQData>>.serialize(): Map<String, List<Map<String, *>>> = this.entries.associate {
  it.key to it.value.map { data -> data.serialize() }
}
