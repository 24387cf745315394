/*
 * Realm row for one session, keyed by the session id string; fillData copies environment as its
 * enum ordinal string, plus vin, user, id and start time, while timestamp comes only from the
 * constructor.
 */
package ixlelin.dbmgmt

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import ixlelin.iotmgmt.IotSession

open class DbSession (
    timestamp: Long = 0
): RealmObject() {
    @PrimaryKey
    var id: String = ""
    var environment: String? = null
    var startTime: Long = 0
    var user: String? = null
    var vin: String? = null
    var timestamp : Long = timestamp

    internal fun fillData(session: IotSession){
        this.environment = session.environment.ordinal.toString()
        this.vin = session.vin
        this.user = session.user
        this.id = session.id.toString()
        this.startTime = session.startTime
    }
}
