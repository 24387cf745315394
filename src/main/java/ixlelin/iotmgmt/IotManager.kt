/*
 * Uploads locally stored telemetry sessions over MQTT and relays MQTT connection status and
 * messages to an SDK-level listener. initMqtt must run first, because it fills the lateinit fields
 * and sets initIotDone, which doUpload checks. After connection, a Ready status triggers one
 * subscription per configured topic. When every subscription has succeeded, Ready is passed upward
 * and the first upload is scheduled. Each upload run walks the user's sessions, deleting unusable
 * ones, and publishes the first complete session. onDelivery then deletes its stored records, and
 * a Timer schedules the next run.
 */
package ixlelin.iotmgmt

import android.content.Context
import io.realm.RealmObject
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask
import org.json.JSONArray
import org.json.JSONObject
import ixlelin.SdfPlatformSdk
import ixlelin.dbmgmt.DbManager
import ixlelin.dbmgmt.DbPosition
import ixlelin.dbmgmt.DbSession
import ixlelin.dbmgmt.DbTelemetry
import ixlelin.mqttmgmt.MqttCallbacks
import ixlelin.mqttmgmt.MqttManager
import ixlelin.mqttmgmt.MqttManagerStatus
import timber.log.Timber

object IotManager : MqttCallbacks {

    /**
     * Set for the whole of an upload run so a timer firing mid-run does not start a second one;
     * reset when the run's callback fires or the connection drops.
     */
    internal var uploading = false
    /**
     * 60000 ms; delayedUpload treats this exact value as a marker and replaces it with the
     * configured transfer rate.
     */
    internal val UPLOAD_FINISHED = TimeUnit.MINUTES.toMillis(1)
    private var initIotDone : Boolean = false
    private var enableSend: Boolean = false
    private var enableSub: Boolean = false
    private lateinit var subscribeToTopics: List<String>
    private var subs: Int = 0
    private lateinit var telemetryPublishTopic: String
    private lateinit var sdkLevelListener: MqttCallbacks
    private lateinit var currentUser: String
    private val MAX_EVENT_SIZE = 2000
    /**
     * Maps a delivery id to the records published under it, so onDelivery can delete exactly those
     * records.
     */
    var idAndChunk = HashMap<Int, ArrayList<RealmObject>>()
    var numberOfChunks = -1
    var numberOfCallbacks = -1
    var withError = false
    var singleSessionCompletedCallback: (Boolean) -> Unit = {}
    private var timer: Timer? = null

    internal fun queueEvent(
        session: IotSession,
        timestamp: Long,
        position: IotPosition?,
        parameters: List<Pair<String, Any>>
    ) {
        if (SdfPlatformSdk.platformEnabled) {
            // An empty parameter list is dropped rather than stored as an empty event.
            if (parameters.size > 0) {
                Timber.d("creating PARAMS for current session %s - for user %s - timestamp: %s", session.id, session.user, timestamp)
                DbManager.addData(session, position, timestamp, parameters)
            } else {
                Timber.d("telemetries array size = 0. these parameters won't be registered")
            }
        } else {
            Timber.i("Platform use is disabled - these parameters won't be registered")
        }
    }

    internal fun initMqtt(loggedUser: String,
                          serverURI: String,
                          clientId: String,
                          mqttUsername: String,
                          password: String,
                          port: Int,
                          enableSendCommand: Boolean,  //indica se invio abilitato
                          enableSubscribeCommand: Boolean, //indica se ascolto comandi abilitati
                          subscribeToTopics: ArrayList<String>, //i topic su cui fare il subscribe
                          telemetryTopic: String, //il topic di invio messaggio
                          sdkLevelListener: MqttCallbacks) //il mio listener che riceve i callbacks xo MqttManager
    {
        Timber.d("Iot - init")
        this.subscribeToTopics = subscribeToTopics
        this.sdkLevelListener = sdkLevelListener
        // The subscription count restarts so onSubscriptionResult compares only this connection's
        // successes against the topic count.
        subs = 0
        currentUser = loggedUser
        enableSend = enableSendCommand
        enableSub = enableSubscribeCommand
        telemetryPublishTopic = telemetryTopic
        MqttManager.init(serverURI, clientId, mqttUsername, password, port, this)
        initIotDone = true
    }

    internal fun connectMqtt(ctx: Context) {
        Timber.d("Iot - connection request")
        subs = 0
        MqttManager.connect(ctx)
    }

    internal fun disconnectMqtt() {
        Timber.d("Iot - disconnection request")
        timer?.cancel()
        timer?.purge()
        MqttManager.disconnect()
    }

    private fun sendSingleSession(values: ArrayList<DbTelemetry>, positions: ArrayList<DbPosition>, vin: String, usernameID: String ) {
        val records = ArrayList<RealmObject>()
        // A position is added only when its timestamp equals the current telemetry's, and it goes
        // just before that telemetry; e.g. telemetries at 1,2,3 with positions at 2,3 give
        // T1,P2,T2,P3,T3.
        val valuesSorted = values.sortedBy { it.timestamp }
        val positionsSorted = positions.sortedBy { it.timestamp }
        var posCounter = 0
        for (i in valuesSorted.indices) {

            if (posCounter < positionsSorted.size) {
                if (positionsSorted[posCounter].timestamp == valuesSorted[i].timestamp) {
                    records.add(positionsSorted[posCounter])
                    posCounter += 1
                }
            }
            records.add(valuesSorted[i])

        }

        Timber.d("Sorted all tels and pos - array length: ${records.size}")

        val sessionJson = IotFormatter.toJSON(vin, usernameID, records)
        val tels = sessionJson.getJSONArray("tels")

        // SEND JUST LAST TELEMETRY !!!
        val latestTelemetry = (0 until tels.length()).map { tels.getJSONObject(it) }
                .maxByOrNull { jo ->
                    jo.getDouble("t")
                }

        val latestTelemetries = JSONArray()

        if (latestTelemetry != null) {
            latestTelemetries.put(latestTelemetry)
        }

        val payload = JSONObject()

        // ses_id and ver are copied only when present, while uuid and vin are read with getString,
        // which throws if the formatter left them out.
        if (sessionJson.has("ses_id")) {
            payload.put("ses_id", sessionJson.getString("ses_id"))
        }
        if (sessionJson.has("ver")) {
            payload.put("ver", sessionJson.getString("ver"))
        }

        payload.put("uuid", sessionJson.getString("uuid"))
        payload.put("vin", sessionJson.getString("vin"))
        payload.put("tels", latestTelemetries)

        val payloadText = payload.toString()
        Timber.d("Sending JSON: %s ...", payloadText.take(450))
        // The full merged record list is stored, not just the one telemetry in the payload, so a
        // successful delivery deletes every telemetry and position of the session. onDelivery
        // looks records up by the id it receives, so that id must match this key.
        idAndChunk[0] = records
        MqttManager.sendMessageWithAck(telemetryPublishTopic, payloadText, 0)
    }

    override fun onDelivery(id: Int, success: Boolean) {
        //dopo che abbiamo ricevuto la callback facciamo cancellare il chunk (perche giá l'abbiamo accodato nella queue)

        if (success) {
            Timber.d("chunk consegnato - id token: %s con success: %s", id, success)
            // A delivery id with no stored chunk deletes nothing but still counts as a callback.
            val chunk = idAndChunk[id]
            if (chunk != null) {
                val telemetries: ArrayList<DbTelemetry> = ArrayList()
                val positions: ArrayList<DbPosition> = ArrayList()
                for (record in chunk) {
                    if (record is DbTelemetry) {
                        telemetries.add(record)
                    } else if (record is DbPosition) {
                        positions.add(record)
                    }
                }
                DbManager.deleteTelemetriesAndPositions(telemetries, positions)
            }
        } else {
            Timber.d("chunk ERRORE - id $id")
            withError = true
        }
        numberOfCallbacks += 1

        // Completion fires only when the callback count reaches numberOfChunks; the counters then
        // go back to 0 and -1, the map is cleared and the callback gets true unless any delivery
        // in the batch failed.
        if (numberOfChunks == numberOfCallbacks) {
            Timber.d("Number of chunks = number of Callbacks!!!")
            numberOfCallbacks = 0
            numberOfChunks = -1
            idAndChunk.clear()
            singleSessionCompletedCallback.invoke(!withError)
            withError = false
        }
    }

    private fun performNextSessionIfNeeded(sessions: ArrayList<DbSession>, callback: (Boolean) -> Unit) {
        // Reaching the last session ends the run with true; otherwise the remaining sessions are
        // copied into a new list and processed recursively.
        if (sessions.size == 1)
            callback.invoke(true)
        else {
            val nextSessions = ArrayList(sessions.subList(1, sessions.size))
            performSession(nextSessions, callback)
        }
    }

    private fun performSession(sessions: ArrayList<DbSession>, callback: (Boolean) -> Unit) {
        //We get a list of sessions and send the first one of them to server.

        val session = sessions[0]
        val sessionId = session.id

        Timber.d("... Processing session with ID: $sessionId ...")

        val queriedData = DbManager.getTelemetriesWithPosition(sessionId)
        val telemetryQueried = queriedData.first
        val positionQueried = queriedData.second

        if (telemetryQueried.size > 0) {
            Timber.d("Found %s telemetries for this session", telemetryQueried.size)
            Timber.d("Found %s positions for this session", positionQueried.size)

            if (session.vin != null) {
                if (session.user != null) {
                    val vin: String = session.vin!!
                    val uuid: String = session.user!!

                    // First we launch the closure for sending current session
                    sendSingleSession(telemetryQueried, positionQueried, vin, uuid)

                    // Then we pass to the next task (upload next session/stop uploading)
                    callback.invoke(false)

                } else {
                    // Sessions with no user, no vin or no telemetries are deleted without being
                    // sent, and the run goes on with the next session.
                    Timber.i("no user found for this session")
                    DbManager.deleteSession(session)
                    /*  LOG TODO if session user is null -> we delete session
                        FROM THIS ON WE CAN NO LONGER KNOW WHAT SESSION THIS WAS!!  */
                    performNextSessionIfNeeded(sessions, callback)
                }
            } else {
                Timber.i("no vin found for this session")
                DbManager.deleteSession(session)
                performNextSessionIfNeeded(sessions, callback)
            }  // same as no user found

        } else {
            Timber.i("no telemetries found for this session")
            DbManager.deleteSession(session)
            performNextSessionIfNeeded(sessions, callback)
        }
    }

    internal fun doUpload() {
        if (initIotDone) {
            if (SdfPlatformSdk.platformEnabled) {
                // doUpload runs on the Timer thread; the uploading flag is the only guard against
                // overlapping runs.
                if (!uploading) {
                    uploading = true
                    val sessions = DbManager.getUserSessions(currentUser, SdfPlatformSdk.environment)
                    Timber.d("\n***********************START UPLOAD ********************\n got %s sessions for user %s in enviroment: %s", sessions.size, currentUser, SdfPlatformSdk.environment)
                    if (sessions.size > 0) {
                        performSession(sessions) { result ->
                            Timber.d("-------------------- Upload of all sessions is finished! with result: %s", result)
                            uploading = false
                            // Passing UPLOAD_FINISHED makes delayedUpload use the transfer rate
                            // for the next run.
                            delayedUpload(UPLOAD_FINISHED)
                        }
                    } else {
                        Timber.d("No sessions found for this user")
                        uploading = false
                        delayedUpload(UPLOAD_FINISHED)

                    }
                } else {
                    Timber.d("upload task already running")
                }
            } else {
                Timber.d("upload disabled. platform enabled = ${SdfPlatformSdk.platformEnabled}")
            }
        } else {
            Timber.d("Init IOT not done - uploading fails.")
            // Without init there is nothing to reschedule, so uploads stop until something calls
            // doUpload or delayedUpload again.
            uploading = false
        }
    }

    internal fun delayedUpload(delay: Long) {
        // The first schedule always waits 10000 ms and ignores the requested delay.
        if (timer == null) {
            timer = Timer()
            timer?.schedule(timerTask { doUpload() }, 10000)
        } else {
            var newDelay = delay
            if (newDelay == UPLOAD_FINISHED) {
                // E.g. transferRateSec = 30 gives 30000 ms; other delays such as the 5000 ms after
                // subscribing are used as given.
                newDelay = SdfPlatformSdk.transferRateSec * 1000L
            }
            Timber.d("new delay: $newDelay")
            // A cancelled java.util.Timer cannot accept new tasks, so the old one is cancelled and
            // replaced each time.
            timer?.cancel()
            timer?.purge()
            timer = Timer()
            timer?.schedule(timerTask { doUpload() }, newDelay)
        }

    }

    override fun onConnectionStatusChange(status: MqttManagerStatus) {
        //check what to do con connection status
        Timber.d("IoT level - onConn: %s", status)
        //quando e' ready faccio il subscribe a tutti i topic configurati
        if (status == MqttManagerStatus.Ready) {
            for (topic in subscribeToTopics) {
                MqttManager.subscribeToTopic(topic)
            }

        }
        else {
            if (status == MqttManagerStatus.Disconnected) {
                // Clearing the flag lets the next scheduled doUpload start a new run after the
                // connection drops.
                if (uploading) {
                    uploading = false
                }
            }

            sdkLevelListener.onConnectionStatusChange(status)
        }
    }

    override fun onSubscriptionResult(success: Boolean, topic: String) {
        Timber.i("IoT - subscribed to %s?: %s", topic, success)
        if (success) {
            subs += 1

            // Equality with the topic count means every topic has been acknowledged; only then do
            // receiving and the upload timer start.
            if (subs == subscribeToTopics.size) {
                //subscribed to all topics
                sdkLevelListener.onConnectionStatusChange(MqttManagerStatus.Ready)
                MqttManager.receiveMessages()
                delayedUpload(5000)
            }
        } else {
            Timber.w("Subscription to %s failed! ", topic)
            // A single failed subscription tears down the connection and cancels the upload timer.
            disconnectMqtt()
        }
    }

    override fun onMessageReceived(message: String, topic: String) {
        Timber.d("IoT - onMessage: %s on topic %s", message, topic)
        // Messages are passed through unchanged to the listener supplied to initMqtt.
        sdkLevelListener.onMessageReceived(message, topic)
    }
}
