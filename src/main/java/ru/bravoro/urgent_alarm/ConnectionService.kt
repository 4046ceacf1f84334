/*
 * Runs a foreground service that long-polls the alarm server for this device's events on a worker
 * thread, and rings a looping alarm sound at full alarm volume for each new event that has not
 * expired. Each pass of the loop first sends the acks queued in AlarmStore, then fetches events,
 * records the contact time and status, and queues a "received" ack for every event. Alarms are
 * posted to the main thread. A dismiss command clears the active events, stops the sound, restores
 * the saved volume and cancels the request in flight, so the loop goes round at once and sends the
 * "dismissed" acks.
 */
package ru.bravoro.urgent_alarm

import android.app.*
import android.content.Intent
import android.media.*
import android.media.AudioManager.STREAM_ALARM
import android.net.Uri
import android.os.*
import kotlin.concurrent.thread
import org.json.JSONObject
import ru.bravoro.urgent_alarm.data.*

internal class ConnectionService : Service() {
    private lateinit var store: AlarmStore
    private val audio get() = getSystemService(AUDIO_SERVICE) as AudioManager
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Non-null only while the sound plays, so alarm() never starts a second player.
    private var player: MediaPlayer? = null
    // Read by the worker thread and written on the main thread; it also stops a repeated start
    // command from launching a second loop.
    @Volatile private var running = false
    // The client of the current pass; cancel() nulls it, which lets the loop tell a cancel apart
    // from a failure.
    @Volatile private var api: AlarmApi? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        store = AlarmStore(this)
        notifications.createNotificationChannel(NotificationChannel(CHANNEL, "Срочные сигналы", NotificationManager.IMPORTANCE_HIGH))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every start, even one that then stops, because a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(1, notification(getString(R.string.app_name)))
        // Handled before the enabled check, so dismissing also works while reception is paused.
        if (intent?.action == ACTION_DISMISS) dismiss()
        if (!store.enabled || !store.configured) stopSelf()
        else if (!running) {
            running = true
            thread { loop() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        cancel()
        player?.release()
        super.onDestroy()
    }

    private fun loop() {
        // These conditions are reread on every pass, so turning reception off ends the loop once
        // the current request returns.
        while (running && store.enabled && store.configured) {
            val current = AlarmApi(store.server, store.token).also { api = it }
            try {
                val acks = store.pendingAcks()
                // A failing ack request throws before ackDone, so that ack stays queued and is
                // sent again on the next pass.
                for (id in acks.keys()) {
                    current.request("/api/devices/${store.deviceId}/events/$id/ack", JSONObject().put("status", acks.getString(id)))
                    store.ackDone(id, acks.getString(id))
                }
                val events = current.request("/api/devices/${store.deviceId}/events").getJSONArray("events")
                store.lastContact = System.currentTimeMillis()
                store.status = "Ожидание сигнала"
                for (i in 0 until events.length()) {
                    val event = events.getJSONObject(i)
                    // receive returns false for an event it already holds, so an event the server
                    // repeats rings only once. An ack is queued even for duplicate or expired
                    // events.
                    if (store.receive(event) && !EventExpiry.expired(event.optString("expiresAt"))) Handler(Looper.getMainLooper()).post { alarm(event) }
                    store.queueAck(event.getString("id"), "received")
                }
            } catch (e: Exception) {
                if (api == null) continue // cancelled: go round at once
                store.status = e.message ?: "Нет связи с сервером"
                // Any other failure becomes the status text and delays the retry by five seconds.
                Thread.sleep(5_000)
            }
        }
    }

    private fun cancel() {
        api?.cancel()
        api = null
    }

    private fun alarm(event: JSONObject) {
        // The notification id is the hash of the event id, which lets dismiss() cancel the same
        // notification.
        notifications.notify(event.getString("id").hashCode(), notification(event.optString("title")))
        // A negative value means nothing is saved. Only the first alarm saves the level, so later
        // alarms don't record the maximum: a user level of 2 is saved, raised to max, and restored
        // to 2 on dismiss.
        if (store.savedAlarmVolume < 0) store.savedAlarmVolume = audio.getStreamVolume(STREAM_ALARM)
        audio.setStreamVolume(STREAM_ALARM, audio.getStreamMaxVolume(STREAM_ALARM), 0)
        // The volume is still forced to max while the sound is already playing.
        if (player != null) return
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(this@ConnectionService, Uri.parse("android.resource://$packageName/${R.raw.urgent_alarm}"))
                isLooping = true
                prepare()
                start()
            }
            store.soundError = ""
        } catch (e: Exception) {
            store.soundError = "Звук не включился: ${e.message}"
        }
    }

    private fun dismiss() {
        store.dismissAll().forEach { notifications.cancel(it.hashCode()) }
        player?.release()
        player = null
        if (store.savedAlarmVolume >= 0) audio.setStreamVolume(STREAM_ALARM, store.savedAlarmVolume, 0)
        store.savedAlarmVolume = -1
        // Aborts the long poll, so the queued "dismissed" acks go out without waiting for the
        // server.
        cancel()
    }

    private fun notification(title: String) =
        Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).build()

    companion object {
        const val ACTION_DISMISS = "ru.bravoro.urgent_alarm.DISMISS"
        private const val CHANNEL = "urgent"
    }
}
