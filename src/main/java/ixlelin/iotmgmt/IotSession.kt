/*
 * Holds one session's user, vin, environment and version data, with a random id and creation time
 * fixed at construction; addParameters passes each parameter batch with this session to the
 * IotManager event queue.
 */
package ixlelin.iotmgmt

import java.util.Date
import java.util.UUID

import ixlelin.SdfPlatformSdkEnvironment

import timber.log.Timber

class IotSession (
    internal val user: String,
    internal val vin: String,
    internal val environment: SdfPlatformSdkEnvironment,
    internal val versionData: String
) {
    val id: UUID = UUID.randomUUID()
    val startTime: Long = Date().time

    fun addParameters(parameters: List<Pair<String,Any>>, timestamp: Long, gpsPosition: IotPosition?) {
        Timber.d("add params.")
        IotManager.queueEvent(this, timestamp, gpsPosition, parameters)
    }
}
