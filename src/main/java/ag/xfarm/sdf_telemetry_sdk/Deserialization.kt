/*
 * Turns loosely typed values from the Flutter channel into SDK types. It returns null instead of
 * throwing when an environment string is unknown or a position field is missing.
 */
package ag.xfarm.sdf_telemetry_sdk

import ixlelin.SdfPlatformSdkEnvironment
import ixlelin.iotmgmt.IotPosition

fun deserializeSdfPlatformSdkEnvironment(value: String): SdfPlatformSdkEnvironment? {
    return when (value) {
        "staging" -> SdfPlatformSdkEnvironment.Staging
        "development" -> SdfPlatformSdkEnvironment.Development
        "production" -> SdfPlatformSdkEnvironment.Production
        else -> null
    }
}

fun deserializeIotPosition(value: HashMap<String, Double>?): IotPosition? {
    if (value == null) {
        return null
    }
    val lat = value["latitude"]
    val lng = value["longitude"]
    val alt = value["altitude"]
    // All three keys must be present, so a map with only latitude and longitude gives no position.
    if (lat == null || lng == null || alt == null) {
        return null
    }
    return IotPosition(lat, lng, alt)
}
