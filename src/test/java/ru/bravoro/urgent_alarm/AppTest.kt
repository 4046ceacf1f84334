/*
 * Robolectric tests for the service, the screen and the data helpers, run against a localhost
 * HTTPS stub server with an in-memory keystore provider. Most tests connect AlarmStore to the
 * stub, drive the service or MainScreen, and check the service intents Robolectric records, the
 * shadow media player, the alarm volume, the store and the acks the stub received. The remaining
 * tests need no server and pin down expiry parsing, server-address checks and the store's event
 * and ack bookkeeping.
 */
package ru.bravoro.urgent_alarm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.*
import android.media.AudioManager.STREAM_ALARM
import android.os.Looper
import androidx.compose.ui.test.*
import java.security.Security
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import ru.bravoro.urgent_alarm.data.*
import ru.bravoro.urgent_alarm.stubs.*

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = AlarmServer()
    private val app = RuntimeEnvironment.getApplication()
    private val store = AlarmStore(app)
    // A plain activity hosts MainScreen in the Compose tests and records permission requests.
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val service = ConnectionService::class.java.name
    // Ten minutes ahead, so test events stay unexpired while a test runs.
    private val soon = Instant.now().plusSeconds(600).toString()

    init { // as on a phone: the keystore, and trust in the owner's server
        Security.addProvider(AndroidKeyStore())
        // Trusts the stub's self-made localhost certificate process-wide, for connections that use
        // the default socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(server.certificate.certificate).build().sslSocketFactory())
    }

    @After
    fun stop() = server.close()

    // Takes the oldest recorded start intent off Robolectric's queue, so each call checks the next
    // start in order.
    private fun started() = shadowOf(app).nextStartedService

    // create() runs onCreate, and startCommand runs onStartCommand, which starts the polling
    // thread.
    private fun startService() = Robolectric.buildService(ConnectionService::class.java, Intent(app, ConnectionService::class.java)).create().startCommand(0, 1)

    private fun await(condition: () -> Boolean) {
        // Polls up to 200 times, 50 ms apart, so it gives up after about 10 s.
        repeat(200) { if (condition()) return else Thread.sleep(50) }
        fail("timed out")
    }

    @Test
    fun start() {
        store.connect(server.url, "device", "token")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(service, started().component!!.className)
        // Rendering the headless scene composes MainScreen once, which shows the screen builds
        // with a configured store.
        main.scene!!.render()
    }

    @Test
    fun connect() = runComposeUiTest {
        setContent { MainScreen(activity, store) }
        onNodeWithText("Адрес сервера").performTextInput("http://alarm.example")
        onNodeWithText("Подключить").performClick()
        // Plain http is rejected before any request is made, so the store must stay unconfigured.
        waitUntilAtLeastOneExists(hasText("HTTPS-адрес", substring = true), 10_000)
        assertFalse(store.configured)
        onNodeWithText("http://alarm.example").performTextReplacement(server.url + "/")
        onNodeWithText("Одноразовый API-код").performTextInput(server.code())
        onNodeWithText("Подключить").performClick()
        waitUntilAtLeastOneExists(hasText("Изменить"), 10_000)
        assertEquals(server.url, store.server)
        assertTrue(store.configured)
        assertEquals(service, started().component!!.className)
    }

    @Test
    fun screenButtons() = runComposeUiTest {
        store.connect(server.url, "device", "token")
        store.receive(JSONObject().put("id", "a").put("title", "Пожар").put("expiresAt", soon))
        setContent { MainScreen(activity, store) }
        // The steps run in order because started() and nextStoppedService consume the recorded
        // intents one by one.
        onNodeWithText("Приостановить").performClick()
        assertEquals(service, shadowOf(app).nextStoppedService.component!!.className)
        onNodeWithText("ПРИЁМ ПРИОСТАНОВЛЕН").assertExists()
        onNodeWithText("Возобновить").performClick()
        assertEquals(service, started().component!!.className)
        onNodeWithText("Изменить").performClick()
        onNodeWithText("Подключить").assertExists()
        // Robolectric doesn't grant POST_NOTIFICATIONS by default, so the prompt is shown.
        onNodeWithText("Разрешить уведомления").performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        onNodeWithText("Пожар").assertExists()
        onNodeWithText("Отключить сигнал").performClick()
        assertEquals(ConnectionService.ACTION_DISMISS, started().action)
    }

    @Test
    fun receivesRingsAndDismisses() {
        // Registers through the stub with a real one-time code, so the device id and token are
        // ones the stub accepts.
        val device = AlarmApi(server.url, server.code()).request("/api/devices", JSONObject().put("name", "test"))
        store.connect(server.url, device.getString("deviceId"), device.getString("token"))
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(STREAM_ALARM, 2, 0)
        // Gives every data source a 1000 ms duration and no preparation delay, so prepare()
        // succeeds on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        lateinit var player: ShadowMediaPlayer
        ShadowMediaPlayer.setCreateListener { _, created -> player = created }
        val service = startService()

        val id = server.signal("Пожар", soon)
        // A "received" ack is sent at the start of the pass after the event is fetched, so seeing
        // it proves the event was processed.
        await { "$id received" in server.acks }
        // Runs the alarm() call that the worker posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(id, store.activeEvents().single().getString("id"))
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(AudioAttributes.USAGE_ALARM, player.audioAttributes.usage)
        assertEquals(audio.getStreamMaxVolume(STREAM_ALARM), audio.getStreamVolume(STREAM_ALARM))

        // Calls onStartCommand directly, the path MainScreen's dismiss button takes.
        service.get().onStartCommand(Intent(app, ConnectionService::class.java).setAction(ConnectionService.ACTION_DISMISS), 0, 2)
        await { "$id dismissed" in server.acks } // at once, not after the 20 s hold
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertEquals(2, audio.getStreamVolume(STREAM_ALARM))
        service.destroy()
    }

    @Test
    fun refusedTokenShowsServerError() {
        store.connect(server.url, "device", "wrong")
        val service = startService()
        // The stub answers a wrong token with 401; the test expects the loop to store AlarmApi's
        // error text for it as the status.
        await { store.status == "Ошибка сервера (401)" }
        service.destroy()
    }

    @Test
    fun expiry() {
        val now = Instant.parse("2026-12-10T22:00:00Z").toEpochMilli()
        for (time in listOf("2026-12-10T23:00:00.123456Z", "2026-12-11T01:00:00.123456+03:00", "2026-12-10T23:00:00Z"))
            // An instant an hour after now, with microseconds or given in +03:00, is not expired.
            assertFalse(time, EventExpiry.expired(time, now))
        // One microsecond before now, empty text and unparseable text all count as expired.
        for (time in listOf("2026-12-10T21:59:59.999999Z", "", "завтра")) assertTrue(time, EventExpiry.expired(time, now))
    }

    @Test
    fun serverAddress() {
        assertEquals("https://alarm.example", AlarmApi.normalizeServer(" https://alarm.example/ "))
        for (bad in listOf("http://alarm.example", "https://alarm.example/api", "https://alarm.example?a=1", "https://me@alarm.example"))
            assertEquals("Укажите HTTPS-адрес сервера, например https://alarm.example", runCatching { AlarmApi.normalizeServer(bad) }.exceptionOrNull()?.message)
    }

    @Test
    fun eventsAndAcks() {
        val event = JSONObject().put("id", "a").put("expiresAt", soon)
        assertTrue(store.receive(event))
        // A second receive of the same id returns false.
        assertFalse(store.receive(event))
        store.receive(JSONObject().put("id", "old").put("expiresAt", "2020-01-01T00:00:00Z"))
        // The expired event is stored but left out of the active list.
        assertEquals(listOf("a"), store.activeEvents().map { it.getString("id") })
        store.queueAck("old", "received")
        store.ackDone("old", "received")
        assertEquals("{}", store.pendingAcks().toString())
        // dismissAll returns the ids of all stored events, expired ones included, in the order
        // they were received.
        assertEquals(listOf("a", "old"), store.dismissAll())
        assertTrue(store.activeEvents().isEmpty())
        store.queueAck("a", "received")
        store.ackDone("a", "received")
        // A later "received" ack neither replaces nor clears the "dismissed" acks that dismissAll
        // queued.
        assertEquals("{\"a\":\"dismissed\",\"old\":\"dismissed\"}", store.pendingAcks().toString())
    }
}
