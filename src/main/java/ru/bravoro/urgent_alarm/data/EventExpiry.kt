package ru.bravoro.urgent_alarm.data

import java.text.SimpleDateFormat
import java.util.Locale

internal object EventExpiry {
    fun expired(timestamp: String, now: Long = System.currentTimeMillis()): Boolean {
        if (timestamp.isBlank()) return true
        return try {
            val normalized = Regex("""\.(\d+)(Z|[+-]\d{2}:\d{2})$""").replace(timestamp) { ".${it.groupValues[1].take(3).padEnd(3, '0')}${it.groupValues[2]}" }
            val pattern = if ('.' in normalized) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX"
            val date = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(normalized)
            date == null || date.time <= now
        } catch (e: Exception) {
            true
        }
    }
}
