/*
 * Shows the app's single screen. When the device is configured and enabled, it starts the
 * connection service on launch. It then composes a status card, the connect form, a
 * notification-permission prompt, the last sound error, the titles of active alarms and a dismiss
 * button. The screen keeps no copy of the service's state: it rereads AlarmStore on every
 * recomposition, and a one-second tick forces one. Connecting registers the device with a one-time
 * code on a background thread, saves the server, id and token, and restarts the service so it
 * polls with them.
 */
package ru.bravoro.urgent_alarm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.bravoro.urgent_alarm.data.*

internal class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = AlarmStore(this)
        // Started only when both hold; otherwise the service would just stop itself.
        if (store.configured && store.enabled) ContextCompat.startForegroundService(this, Intent(this, ConnectionService::class.java))
        setContent { MaterialTheme { MainScreen(this, store) } }
    }
}

@Composable
internal fun MainScreen(activity: Activity, store: AlarmStore) {
    // Copied into Compose state because the store itself triggers no recomposition; setting it
    // hides the connect form.
    val configured = remember { mutableStateOf(store.configured) }
    val tick = remember { mutableIntStateOf(0) }
    // Lets the form be reopened while the device is already configured.
    val editing = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once for as long as the screen is composed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            tick.intValue++
        }
    }
    tick.intValue // read: the service's changes show each second
    // Counts as connected if the last successful poll was under a minute ago: 45 s ago gives true,
    // 61 s gives false.
    val connected = System.currentTimeMillis() - store.lastContact < 60_000
    // Checked again on each tick, so the prompt disappears within a second of the permission being
    // granted.
    val ready = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    Column(modifier = Modifier.padding(16.dp)) {
        Card { StatusCard(store.enabled, store, connected, ready, configured, activity, tick, editing)(this) }
        if (!configured.value || editing.value) ConnectForm(store, activity, configured, editing)
        if (configured.value && !ready) {
            Text(text = "Уведомления не разрешены")
            Button(onClick = { activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1) }) {
                Text(text = "Разрешить уведомления")
            }
        }
        if (store.soundError.isNotBlank()) Text(text = store.soundError, color = MaterialTheme.colorScheme.error)
        val events = store.activeEvents()
        events.forEach { Text(text = it.optString("title"), style = MaterialTheme.typography.titleMedium) }
        // Dismissal is sent as a start command with ACTION_DISMISS, which the service handles
        // before it checks whether reception is enabled.
        if (events.isNotEmpty()) Button(onClick = {
            ContextCompat.startForegroundService(activity, Intent(activity, ConnectionService::class.java).setAction(ConnectionService.ACTION_DISMISS))
        }) {
            Text(text = "Отключить сигнал")
        }
    }
}

@Composable
private fun ConnectForm(store: AlarmStore, context: Activity, configured: MutableState<Boolean>, editing: MutableState<Boolean>) {
    // Both fields start empty each time the form enters composition, even when it is reopened for
    // editing.
    var server by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    OutlinedTextField(value = server, onValueChange = { server = it }, label = { Text(text = "Адрес сервера") })
    OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text(text = "Одноразовый API-код") })
    Button(onClick = {
        thread {
            try {
                // Trims the address and drops a trailing slash. It throws, with a message for the
                // user, on plain http, a path, a query or user info.
                val address = AlarmApi.normalizeServer(server)
                // The one-time code is the credential for registration; the reply carries the
                // deviceId and token that later requests use.
                val device = AlarmApi(address, code.trim()).request("/api/devices", JSONObject().put("name", Build.MODEL))
                store.connect(address, device.getString("deviceId"), device.getString("token"))
                val service = Intent(context, ConnectionService::class.java)
                // Stopping first ends any loop that is still polling with the old token; the fresh
                // start reads the new settings.
                context.stopService(service)
                ContextCompat.startForegroundService(context, service)
                configured.value = true
                editing.value = false
            } catch (e: Exception) {
                error = e.message ?: "Нет связи с сервером"
            }
        }
    }) {
        Text(text = "Подключить")
    }
    if (error.isNotBlank()) Text(text = error, color = MaterialTheme.colorScheme.error)
}
