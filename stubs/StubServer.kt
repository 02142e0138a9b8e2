package com.torrivio.player.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.conscrypt.Conscrypt
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stands in for the internet: one in-process HTTPS server on 127.0.0.1:443 for every host in
 * stubs/hosts (the JVM's hosts file maps them here), routed by the Host header. Each stand-in
 * registers a handler for its host; a host with none gets 404.
 * TLS comes from Conscrypt (the provider Robolectric installs) with the build's p12, which is both
 * this server's key and the JVM's truststore.
 */
object StubServer {
    private const val KEY = "torrivio.stubs.server"
    private val handlers = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private var server: HttpServer? = null

    fun register(host: String, handler: (HttpExchange) -> Unit) {
        handlers[host] = handler
    }

    @Synchronized
    fun start() {
        if (server != null) return
        // A server left by another Robolectric sandbox (another class loader) still holds the port.
        (System.getProperties()[KEY] as? HttpServer)?.stop(0)
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, pass) }
        }
        val provider = Conscrypt.newProvider()
        val kmf = KeyManagerFactory.getInstance("PKIX", provider).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS", provider).apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { ex ->
            ex.use {
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                val h = handlers[host]
                if (h == null) ex.sendResponseHeaders(404, -1) else h(ex)
            }
        }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        System.getProperties()[KEY] = s
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        System.getProperties().remove(KEY)
        server = null
    }

    /** Query parameters of a request, decoded. */
    fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }
}
