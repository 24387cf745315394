/*
 * Realm row for one telemetry key/value sample; it has no primary key, so each insert adds a row,
 * and all-default arguments give Realm its no-arg constructor.
 */
package ixlelin.dbmgmt

import io.realm.RealmObject

open class DbTelemetry (
    key: String? = "",
    value: String? = "",
    sessionId: String? = "",
    version: String? = "",
    timestamp: Long? = 0
): RealmObject() {
    var key: String? = key
    var value: String? = value
    var sessionId: String? = sessionId
    var version: String? = version
    var timestamp: Long? = timestamp
}
