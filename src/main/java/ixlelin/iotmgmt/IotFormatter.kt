/*
 * Turns stored position and telemetry records into one JSON payload. The outer toJSON merges each
 * record, by its timestamp, into a TelemetryObject held in a LongSparseArray, so a position and
 * values with the same timestamp share one entry. It then writes the header fields and serializes
 * the entries, in ascending timestamp order, as an array. Version and session come from the first
 * telemetry records that carry them.
 */
package ixlelin.iotmgmt

import android.util.LongSparseArray
import io.realm.RealmObject
import org.json.JSONArray
import org.json.JSONObject
import ixlelin.dbmgmt.DbPosition
import ixlelin.dbmgmt.DbTelemetry

object IotFormatter {
    private const val eventFormatterVINKey = "vin"
    private const val eventFormatterUserIDKey = "uuid"
    private const val eventFormatterVersionKey = "ver"
    private const val eventFormatterSessionIDKey = "ses_id"
    private const val eventFormatterTelemetriesKey = "tels"
    private const val eventFormatterTelemetryKeyKey = "k"
    private const val eventFormatterTelemetryValueKey = "v"
    private const val eventFormatterTelemetryTimeStampKey = "t"
    private const val eventFormatterTelemetryPositionKey = "pos"
    private const val eventFormatterTelemetryPositionLatKey = "lat"
    private const val eventFormatterTelemetryPositionLonKey = "lon"
    private const val eventFormatterTelemetryPositionAltKey = "alt"
    private const val eventFormatterTelemetryElementsKey = "vals"

    data class PositionObject(val alt: Double, val lat: Double, val lon: Double) {
        internal fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put(eventFormatterTelemetryPositionAltKey, alt)
            jsonObject.put(eventFormatterTelemetryPositionLonKey, lon)
            jsonObject.put(eventFormatterTelemetryPositionLatKey, lat)

            return jsonObject
        }
    }

    /**
     * vals is nullable, but the add helpers always create entries with an empty mutable list, so
     * here it is non-null.
     */
    data class TelemetryObject(
        val t: Long,
        val vals: MutableList<Pair<String, Any>>?,
        var pos: PositionObject?
    ) {
        internal fun toJSON(): JSONObject {
            val jsonobject = JSONObject()
            jsonobject.put(eventFormatterTelemetryTimeStampKey, t)

            pos?.let {
                jsonobject.put(eventFormatterTelemetryPositionKey, it.toJSON())
            }

            // The vals key is left out when the list is null or empty, so a timestamp with only a
            // position yields just t and pos.
            vals?.let {
                if (it.size > 0) {
                    val array = it.map { element ->

                        val valueJson = JSONObject()
                        valueJson.put(eventFormatterTelemetryKeyKey, element.first)
                        valueJson.put(eventFormatterTelemetryValueKey, element.second)
                        valueJson
                    }

                    jsonobject.put(eventFormatterTelemetryElementsKey, JSONArray(array))
                }
            }

            return jsonobject
        }
    }

    /**
     * Records that are neither DbPosition nor DbTelemetry are ignored.
     */
    internal fun toJSON(
        vin: String,
        uuid: String,
        events: ArrayList<RealmObject>
    ): JSONObject {
        val jsonObject = JSONObject()

        // Positions and telemetry values are grouped by their timestamp
        val telemetriesByTimestamp = LongSparseArray<TelemetryObject>()

        var appVersion: String? = null
        var sessionId: String? = null

        events.forEach { obj ->
            when (obj) {
                is DbPosition -> addPositionByKey(
                    obj.timestamp,
                    telemetriesByTimestamp,
                    PositionObject(obj.altitude, obj.latitude, obj.longitude)
                )
                is DbTelemetry -> {

                    // Only the first non-null version is kept, and later records never overwrite
                    // it; sessionId below works the same way.
                    appVersion ?: kotlin.run {
                        appVersion = obj.version
                    }
                    sessionId ?: kotlin.run {
                        sessionId = obj.sessionId
                    }

                    // A record without a key or value can still supply version and session, but it
                    // adds no entry and creates no timestamp slot.
                    if (obj.key == null || obj.value == null) {
                        return@forEach
                    }
                    // If a record has a key and value but a null timestamp, it throws a
                    // NullPointerException here.
                    addTelemetryByKey(
                        obj.timestamp!!,
                        telemetriesByTimestamp,
                        Pair(obj.key!!, obj.value!!)
                    )
                }
                else -> {
                }
            }
        }

        // With org.json, putting a null removes the key, so ses_id and ver are absent when no
        // telemetry supplied them.
        jsonObject.put(eventFormatterSessionIDKey, sessionId)
        jsonObject.put(eventFormatterUserIDKey, uuid)
        jsonObject.put(eventFormatterVersionKey, appVersion)
        jsonObject.put(eventFormatterVINKey, vin)
        jsonObject.put(
            eventFormatterTelemetriesKey,
            convertToJSONArray(
                telemetriesByTimestamp.asList()
            )
        )

        return jsonObject
    }

    private fun addTelemetryByKey(
        key: Long,
        sparse: LongSparseArray<TelemetryObject>,
        obj: Pair<String, Any>
    ) {

        // Reuses the entry for this timestamp or creates one. For example, a value at 1000
        // followed by a position at 1000 gives a single object holding both.
        val telemetry: TelemetryObject =
            sparse.indexOfKey(key).takeIf { it >= 0 }?.let { index ->
                sparse.valueAt(index)
            } ?: TelemetryObject(key, mutableListOf(), null)

        telemetry.vals?.add(obj)
        // Putting an existing entry again stores the same reference, but the put is needed when
        // the entry is new.
        sparse.put(key, telemetry)
    }

    private fun addPositionByKey(
        key: Long,
        sparse: LongSparseArray<TelemetryObject>,
        obj: PositionObject
    ) {

        val telemetry: TelemetryObject =
            sparse.indexOfKey(key).takeIf { it >= 0 }?.let { index ->
                sparse.valueAt(index)
            } ?: TelemetryObject(key, mutableListOf(), null)

        telemetry.apply {
            // A later position with the same timestamp replaces the earlier one.
            pos = obj
        }
        sparse.put(key, telemetry)
    }

    /**
     * Copies values in index order, which for LongSparseArray is ascending key order.
     */
    private fun <C> LongSparseArray<C>.asList(): List<C> =
        with(ArrayList<C>()) {
            this@asList.run {
                for (i in 0 until size())
                    add(valueAt(i))
            }
            this
        }

    private fun convertToJSONArray(list: List<TelemetryObject>): JSONArray =
        list.map { it.toJSON() }.let(::JSONArray)
}
