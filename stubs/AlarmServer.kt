// Stand-in for the owner's alarm server: its protocol on localhost over HTTPS, state in memory, and the control
// panel's calls: a one-time code, a signal, the acks received ("<event id> <status>").
package ru.bravoro.urgent_alarm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

internal class AlarmServer : AutoCloseable {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val acks = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    private val lock = Object()
    private val codes = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, String>()
    private val signals = mutableListOf<JSONObject>()
    private val acked = mutableSetOf<String>()
    val url get() = "https://localhost:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/devices") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun code() = synchronized(lock) { newId().also { codes.add(it) } }

    fun signal(title: String, expiresAt: String) = synchronized(lock) {
        newId().also {
            signals.add(JSONObject().put("id", it).put("title", title).put("expiresAt", expiresAt))
            lock.notifyAll()
        }
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun answer(exchange: HttpExchange) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val path = exchange.requestURI.path.split("/").drop(3) // {deviceId}, "events", {id}, "ack"
        val body = synchronized(lock) {
            fun waiting() = signals.filter { "${path[0]}/${it.getString("id")}" !in acked }
            when {
                path.isEmpty() && codes.remove(bearer) ->
                    JSONObject().put("deviceId", newId()).put("token", newId()).also { tokens[it.getString("deviceId")] = it.getString("token") }
                path.isEmpty() || tokens[path[0]] != bearer -> null
                path.size == 2 -> {
                    if (waiting().isEmpty()) lock.wait(20_000)
                    JSONObject().put("events", JSONArray(waiting()))
                }
                else -> {
                    acked.add("${path[0]}/${path[2]}")
                    acks.add("${path[2]} " + JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("status"))
                    JSONObject()
                }
            }
        }
        val bytes = body?.toString()?.toByteArray()
        exchange.sendResponseHeaders(if (bytes == null) 401 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }

    override fun close() = server.stop(0)
}
