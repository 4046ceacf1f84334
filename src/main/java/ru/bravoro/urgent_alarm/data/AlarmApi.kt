package ru.bravoro.urgent_alarm.data

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

internal class AlarmApi(private val server: String, private val token: String) {
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        connection?.disconnect()
    }

    fun request(path: String, body: JSONObject? = null): JSONObject {
        val current = URL(server + path).openConnection() as HttpURLConnection
        connection = current
        try {
            current.connectTimeout = 15_000
            current.readTimeout = 35_000
            current.instanceFollowRedirects = false
            current.setRequestProperty("Authorization", "Bearer $token")
            current.setRequestProperty("Accept", "application/json")
            if (body != null) {
                current.requestMethod = "POST"
                current.doOutput = true
                current.setRequestProperty("Content-Type", "application/json")
                current.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (current.responseCode !in 200..299) throw ApiException(current.responseCode)
            val text = current.inputStream.bufferedReader().use(BufferedReader::readText)
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            current.disconnect()
            connection = null
        }
    }

    companion object {
        fun normalizeServer(raw: String): String {
            val uri = URI(raw.trim().trimEnd('/'))
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path.isNullOrBlank() || uri.path == "/")) { "Укажите HTTPS-адрес сервера, например https://alarm.example" }
            return uri.toString().trimEnd('/')
        }
    }
}
