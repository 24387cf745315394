/*
 * Keeps a local Realm store of sessions, positions and telemetry entries. initDB must run first:
 * it initialises Realm and queues removal of every stored object. addData is the write path,
 * turning one sample into a position, a session row if none is found, and one telemetry row per
 * parameter, all written by asynchronous transactions. Reads open the default instance, filter by
 * session id, user, vin or environment ordinal, and return detached copies so results outlive the
 * closed instance.
 */
package ixlelin.dbmgmt

import android.content.Context
import io.realm.Realm
import io.realm.RealmObject
import io.realm.Sort
import ixlelin.SdfPlatformSdkEnvironment
import ixlelin.iotmgmt.IotPosition
import ixlelin.iotmgmt.IotSession
import timber.log.Timber

object DbManager {
    /**
     * Realm.init has to precede any getDefaultInstance call, so this must run before the other
     * methods here; each call also queues a wipe of all stored data.
     */
    internal fun initDB(appCtx: Context){
        Realm.init(appCtx)
        deleteAllFromDatabase()
    }

    internal fun deleteAllFromDatabase(){
        val database = Realm.getDefaultInstance()
        try {
            // The delete runs in a background transaction, so this method returns before the data
            // is gone.
            database.executeTransactionAsync { bgRealm ->
                //Delete all objects
                bgRealm.deleteAll()
            }
        }finally {
            database.close()
        }
    }

    internal fun deleteSession(session: DbSession){
        Timber.d("deleting session.")
        val database = Realm.getDefaultInstance()
        try {
            database.executeTransactionAsync { bgRealm ->
                val queriedObjects = bgRealm.where(DbSession::class.java).equalTo(DbSession::id.name, session.id).findAll()
                queriedObjects.deleteAllFromRealm()
            }
        }finally {
            database.close()
        }
    }

    internal fun deleteTelemetriesAndPositions(telemetries: ArrayList<DbTelemetry>, positions: ArrayList<DbPosition>){
        // Requires a non-empty telemetries list whose first element has a non-null sessionId; the
        // positions argument is never read, and both deletes select by that one session id, so
        // rows of the session that are not in the lists are removed too.
        val sessionId = telemetries[0].sessionId!!
        Timber.i("deleting telemetries...")
        val database = Realm.getDefaultInstance()
        try {
            database.executeTransactionAsync { bgRealm ->
                val queriedObjects = bgRealm.where(DbTelemetry::class.java).equalTo(DbTelemetry::sessionId.name, sessionId).findAll()
                queriedObjects.deleteAllFromRealm()
                val positionsQuery = bgRealm.where(DbPosition::class.java).equalTo(DbPosition::sessionId.name, sessionId).findAll()
                positionsQuery.deleteAllFromRealm()
            }
        }finally {
            database.close()
        }
    }

    /**
     * Two separate reads, each opening and closing its own instance; the pair holds detached
     * copies of every telemetry and position stored for the session.
     */
    internal fun getTelemetriesWithPosition(sessionId: String) : Pair<ArrayList<DbTelemetry>, ArrayList<DbPosition>>{
        val telemetries = getSessionTelemetries(sessionId = sessionId)
        val positions = getPositions(sessionId = sessionId)
        return Pair(telemetries,positions)
    }

    internal fun getSessionTelemetries(sessionId: String): ArrayList<DbTelemetry>{
        val database = Realm.getDefaultInstance()
        val telemetriesQuery = database.where(DbTelemetry::class.java).equalTo(DbTelemetry::sessionId.name, sessionId).findAll()
        val result = ArrayList<DbTelemetry>()
        // copyFromRealm detaches the results, so they stay usable after the close below.
        result.addAll(database.copyFromRealm(telemetriesQuery))
        database.close()
        return result
    }

    internal fun getPositions(sessionId: String): ArrayList<DbPosition>{
        val database = Realm.getDefaultInstance()
        val positionsQuery = database.where(DbPosition::class.java).equalTo(DbPosition::sessionId.name, sessionId).findAll()
        val result = ArrayList<DbPosition>()
        result.addAll(database.copyFromRealm(positionsQuery))
        database.close()
        return result
    }

    internal fun getUserSessions(user: String, environment: SdfPlatformSdkEnvironment): ArrayList<DbSession>{
        val database = Realm.getDefaultInstance()
        // Environment is stored as the enum ordinal in string form, so an environment with ordinal
        // 2 matches rows whose environment is "2"; results come oldest start time first.
        val userSessionQuery = database.where(DbSession::class.java)
            .equalTo(DbSession::user.name, user)
            .and()
            .equalTo(DbSession::environment.name, environment.ordinal.toString())
            .findAll()
            .sort(DbSession::startTime.name, Sort.ASCENDING)
        val result = ArrayList<DbSession>()
        result.addAll(database.copyFromRealm(userSessionQuery))
        database.close()
        return result
    }

    internal fun getUserAndVinSessions(user: String, vin: String, environment: SdfPlatformSdkEnvironment): ArrayList<DbSession>{
        val database = Realm.getDefaultInstance()
        // Same filter as getUserSessions plus an exact vin match, with the same ascending start
        // time order.
        val userSessionQuery = database.where(DbSession::class.java)
            .equalTo(DbSession::user.name, user)
            .and()
            .equalTo(DbSession::environment.name, environment.ordinal.toString())
            .and()
            .equalTo(DbSession::vin.name, vin)
            .findAll()
            .sort(DbSession::startTime.name, Sort.ASCENDING)
        val result = ArrayList<DbSession>()
        result.addAll(database.copyFromRealm(userSessionQuery))
        database.close()
        return result
    }

    /**
     * Writes the supplied object to the local DB
     */
    private fun doWrite(obj: RealmObject) {
        val database = Realm.getDefaultInstance()
        // The instance is closed only in the success or error callback, so it stays open while the
        // background transaction runs.
        database.executeTransactionAsync (
            { bgRealm -> bgRealm.insert(obj) },
            { database.close() },
            { database.close() }
        )
    }

    private fun doWriteList(objects: ArrayList<RealmObject>) {
        Timber.d("")
        val database = Realm.getDefaultInstance()
        // Plain insert with no primary key handling; it is used for telemetry rows, which have no
        // primary key, so every call adds new rows.
        database.executeTransactionAsync (
            { bgRealm -> bgRealm.insert(objects) },
            {
                Timber.v("Data written successfully!")
                database.close() },
            {
                Timber.v("Data write failed!")
                database.close() }
        )
    }
    private fun doWriteOrUpdate(obj: RealmObject) {
        Timber.d("")
        val database = Realm.getDefaultInstance()
        // insertOrUpdate replaces an existing row with the same primary key, so writing a position
        // or session again for the same key overwrites instead of failing.
        database.executeTransactionAsync (
            { bgRealm -> bgRealm.insertOrUpdate(obj) },
            {
                Timber.v("Data written successfully!")
                database.close() },
            {
                Timber.v("Data write failed!")
                database.close() }
        )
    }

    internal fun addData(session: IotSession, position: IotPosition?, timestamp: Long, parameters: List<Pair<String, Any>>){
        // An empty parameter list writes nothing, not even the position or the session.
        if (parameters.size>0){
            Timber.d("Adding data. Parameter size: %s", parameters.size)
            if (position!=null){
                val dbPosition = DbPosition(timestamp)
                dbPosition.fillData(iotPos = position, sessionId = session.id.toString())
                // The position key is session id plus timestamp, so a second sample of the same
                // session at the same timestamp replaces the first.
                doWriteOrUpdate(dbPosition)
            }
            val database = Realm.getDefaultInstance()
            // This lookup reads synchronously, while earlier session writes are async and may
            // still be pending, so the session can be written again; insertOrUpdate on id turns
            // that into an overwrite.
            val sessionQuery = database.where(DbSession::class.java)
                .equalTo(DbSession::id.name, session.id.toString())
                .findAll()
            if (sessionQuery.size == 0){
                //Add session!
                database.close()
                // The sample timestamp becomes the session's timestamp field; startTime comes from
                // the IotSession via fillData.
                val dbSession = DbSession(timestamp)
                dbSession.fillData(session)
                Timber.d("writing session... %s per il vin - %s per lo user", dbSession.id, dbSession.vin)
                doWriteOrUpdate(dbSession)
            }
            else{
                database.close()
            }
            val itemsToWrite = ArrayList<RealmObject>()
            for (param in parameters){
                // Each value is stored through toString, and every row carries the session id,
                // version and shared timestamp; for example the parameter ("speed", 42) gives key
                // "speed" and value "42".
                val dbTelemetry = DbTelemetry(key = param.first, value = param.second.toString(), sessionId = session.id.toString(), version = session.versionData, timestamp = timestamp)
                itemsToWrite.add(dbTelemetry)
            }
            // All telemetry rows of this sample go in one async transaction.
            doWriteList(itemsToWrite)
        }else {
            Timber.d("No data to add")
        }
    }
}
