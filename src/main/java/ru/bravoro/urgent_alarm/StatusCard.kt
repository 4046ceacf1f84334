/*
 * Draws a status card as a composable lambda over a ColumnScope: a coloured dot and headline, a
 * title and a hint, each picked from the configured, enabled, connected and ready flags. Once the
 * card is configured, it also shows two buttons. The pause button writes the opposite enabled flag
 * to the store, starts or stops ConnectionService and bumps the shared tick so the caller can
 * recompose. The edit button flips the shared editing state. The enabled, connected and ready
 * values are fixed when the card is built, so the card shows new values only when it is rebuilt.
 */
package ru.bravoro.urgent_alarm

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ru.bravoro.urgent_alarm.data.AlarmStore

internal class StatusCard(private val enabled: Boolean, private val store: AlarmStore, private val connected: Boolean, private val ready: Boolean, private val configured: MutableState<Boolean>, private val context: Context, private val tick: MutableIntState, private val editing: MutableState<Boolean>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        cardScope: ColumnScope
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot colour depends only on connected, so it stays primary even while the
                // card is unconfigured or paused.
                Box(modifier = Modifier.size(8.dp).background(when {
                    connected -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.secondary
                }, CircleShape))
                Spacer(modifier = Modifier.width(9.dp))
                Text(text = when {
                    // Branch order sets priority: unconfigured beats paused, and paused beats
                    // connected, so a configured, disabled, connected card shows the paused
                    // headline.
                    !configured.value -> "НУЖНО ПОДКЛЮЧЕНИЕ"
                    !enabled -> "ПРИЁМ ПРИОСТАНОВЛЕН"
                    connected -> "НА СВЯЗИ"
                    else -> "ПОДКЛЮЧЕНИЕ"
                }, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, letterSpacing = 1.4.sp)
            }
            // When configured and enabled, the title shows whatever text the store holds;
            // toggleService writes this text when pausing.
            Text(text = when {
                !configured.value -> "Ваш сервер → ваш телефон"
                !enabled -> "Сигналы не поступают"
                else -> store.status
            }, style = MaterialTheme.typography.titleMedium)
            // This hint never checks enabled, so a paused but connected card still gets one of the
            // connection messages.
            Text(text = when {
                !configured.value -> "Добавьте адрес сервера и одноразовый API-код из панели управления."
                connected && ready -> "Сервер подключён. Телефон готов принять сигнал."
                connected -> "Связь работает. Проверьте разрешения ниже."
                else -> "После восстановления сети подключение возобновится автоматически."
            }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Both buttons stay hidden until a server is configured.
            if (configured.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = {
                        toggleService(store, enabled, context, tick)
                    }) {
                        Text(text = if (enabled) "Приостановить" else "Возобновить")
                    }
                    TextButton(onClick = {
                        editing.value = !editing.value
                    }) {
                        Text(text = "Изменить")
                    }
                }
            }
        }
    }

    // Switches signal reception and starts or stops the connection service accordingly.
    private fun toggleService(store: AlarmStore, enabled: Boolean, context: Context, tick: MutableIntState) {
        // The new value is the inverse of the snapshot passed in, not of a fresh read from the
        // store.
        store.enabled = !enabled
        if (store.enabled)
            // This uses the foreground-service start, because ConnectionService runs as the
            // long-lived connection.
            ContextCompat.startForegroundService(context, Intent(context, ConnectionService::class.java))
        else {
            context.stopService(Intent(context, ConnectionService::class.java))
            store.status = "Приём приостановлен"
        }
        // Changing tick gives the caller a state change to recompose on, which rebuilds the card
        // with the new enabled value.
        tick.intValue++
    }
}
