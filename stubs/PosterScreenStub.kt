package com.torrivio.player.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stands in for the poster screen (a device reached over its own Wi-Fi hotspot, the phone's
 * gateway): a plain HTTP server on 127.0.0.1:8080 that takes POST /upload?type=&name= and keeps each
 * file under [dir] with its name. [onReceive] runs after a file is stored.
 */
object PosterScreenStub {
    lateinit var dir: File
    var onReceive: (File) -> Unit = {}
    private var server: HttpServer? = null

    @Synchronized
    fun start(into: File) {
        dir = into.apply { mkdirs() }
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0)
        s.createContext("/upload") { ex ->
            ex.use {
                val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val name = File(q["name"].orEmpty()).name
                if (ex.requestMethod != "POST" || name.isEmpty()) {
                    ex.sendResponseHeaders(400, -1)
                    return@use
                }
                val f = File(dir, name)
                f.outputStream().use { ex.requestBody.copyTo(it) }
                onReceive(f)
                ex.sendResponseHeaders(200, -1)
            }
        }
        s.start()
        server = s
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
