package ixlelin.dbmgmt

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import ixlelin.iotmgmt.IotPosition

/**
 * Default arguments give Realm its required no-arg constructor.
 */
open class DbPosition (
    timestamp: Long = 0
): RealmObject() {
    var timestamp : Long = timestamp
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var altitude: Double = 0.0
    var sessionId: String = ""
    @PrimaryKey
    var key: String = ""

    internal fun fillData(iotPos: IotPosition, sessionId: String){
        this.latitude = iotPos.latitude
        this.longitude = iotPos.longitude
        this.altitude = iotPos.altitude
        this.sessionId = sessionId
        // Primary key built from session id and timestamp. For example, session id "abc" at
        // timestamp 1000 gives "abc_1000".
        this.key = sessionId + "_" + this.timestamp.toString()
    }
}
