package com.evratro.vpn

import android.content.Context
import android.util.Log
import com.evratro.model.InterceptedRequest
import com.evratro.model.InterceptedResponse
import com.evratro.repository.InterceptorRepository
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

private const val TAG = "CaptureProxy"

/** The local HTTP proxy's port: the VPN network's proxy setting and the "Capturing on" subtitle. */
internal const val HTTP_PROXY_PORT = 8888

/** Words of the TLS alerts by which a client rejects the certificate, as JSSE and BoringSSL name them. */
private val CA_REJECTIONS = listOf("unknown_ca", "bad_certificate", "certificate_unknown")

/**
 * The TLS of decrypted sessions towards the real host: the platform's trust. Tests set a factory that
 * trusts their local TLS origin instead.
 */
internal var upstreamTls: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory

/**
 * The local proxy on [HTTP_PROXY_PORT] (plain HTTP and CONNECT) and the SOCKS5 port that tun2socks
 * points at. Each request and tunnel goes into [InterceptorRepository] and out through sockets that
 * [protect] keeps off the TUN; with Deep Capture on, tunnels are decrypted with the app's CA.
 */
internal class CaptureProxy(
    private val context: Context,
    private val protect: (Socket) -> Boolean,
    private val protectDatagram: (DatagramSocket) -> Boolean,
) {
    private val ca by lazy { CertAuthority.load(context) }
    private val open = ConcurrentHashMap.newKeySet<Closeable>()

    fun start(socks5Port: Int) {
        listen(HTTP_PROXY_PORT, ::serveHttp)
        listen(socks5Port, ::serveSocks)
    }

    /** Closes the listeners and every client; a relay ends with its client. */
    fun stop() {
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    private fun listen(port: Int, serve: (Socket) -> Unit) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        open += server
        thread(isDaemon = true, name = "proxy:$port") {
            while (true) {
                val client = try { server.accept() } catch (_: IOException) { break }
                open += client
                thread(isDaemon = true, name = "proxy:$port:${client.port}") {
                    try { serve(client) } catch (e: Exception) { Log.d(TAG, "client ${client.port}: ${e.message}") }
                    finally { runCatching { client.close() }; open -= client }
                }
            }
        }
    }

    // ── Local HTTP proxy ─────────────────────────────────────────────────────

    private fun serveHttp(client: Socket) {
        val app = AppIdentifier.identify(context, client.port, HTTP_PROXY_PORT)
        val input = client.getInputStream()
        val output = client.getOutputStream()
        var request = input.readMessage() ?: return
        if (request.method == "CONNECT") {
            // "host:443" or "[::1]:443"
            val host = request.target.substringBeforeLast(':').removeSurrounding("[", "]")
            tunnel(client, host, request.target.substringAfterLast(':').toInt(), request.version, app) { ok ->
                output.write((if (ok) "HTTP/1.1 200 Connection Established\r\n\r\n" else "HTTP/1.1 502 Bad Gateway\r\n\r\n").toByteArray())
            }
            return
        }
        // Plain HTTP carries an absolute URI; each request gets its own connection to its origin.
        while (true) {
            // URL, not URI: it takes the target as sent, with characters such as { | } left unencoded.
            val url = URL(request.target)
            val port = if (url.port == -1) 80 else url.port
            val path = url.path.ifEmpty { "/" } + (url.query?.let { "?$it" } ?: "")
            val id = record(request.method, url.toString(), url.host, port, path, request.version, app, request)
            val keepAlive = connect(url.host, port).use { forward(id, request, "${request.method} $path ${request.version}", it, output) }
            if (!keepAlive) return
            request = input.readMessage() ?: return
        }
    }

    /**
     * Sends [request] to [origin] with [line] as its first line, attaches the response to [id] and
     * passes it on to the client. True while both sides keep the connection open.
     */
    private fun forward(id: String, request: Message, line: String, origin: Socket, toClient: OutputStream): Boolean {
        val started = System.currentTimeMillis()
        request.writeTo(origin.getOutputStream(), line)
        var response = origin.getInputStream().readMessage(request.method) ?: return false
        // An interim 1xx (100 Continue) comes before the answer; 101 Switching Protocols is the answer.
        while (response.target.startsWith("1") && response.target != "101")
            response = origin.getInputStream().readMessage(request.method) ?: return false
        val status = response.line.split(' ', limit = 3)
        InterceptorRepository.updateResponse(id, InterceptedResponse(
            status[1].toInt(), status.getOrElse(2) { "" }, response.headers.toMap(), response.text,
            System.currentTimeMillis() - started,
        ))
        response.writeTo(toClient)
        return !request.closes && !response.closes
    }

    // ── SOCKS5 (tun2socks) ───────────────────────────────────────────────────

    /**
     * One SOCKS5 client: no authentication, then CONNECT to an IPv4, domain or IPv6 address, or UDP
     * ASSOCIATE. A flow's app is the uid Tun2SocksRunner saw on its SYN.
     */
    private fun serveSocks(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        if (input.read() != 5) return
        input.readExactly(input.read())                 // the offered methods: "no auth" is taken
        output.write(byteArrayOf(5, 0))
        val (_, command, _, type) = input.readExactly(4)
        val host = when (type.toInt()) {
            1 -> InetAddress.getByAddress(input.readExactly(4)).hostAddress
            3 -> input.readExactly(input.read()).decodeToString()
            4 -> InetAddress.getByAddress(input.readExactly(16)).hostAddress
            else -> return
        } ?: return
        val port = input.readExactly(2).u16(0)
        when (command.toInt()) {
            1 -> {
                val app = TunUidCache.getUid(host, port)?.let { AppIdentifier.uidToAppInfo(context, it) }
                    ?.also { ConnectionCache.appMap["$host:$port"] = it }
                    ?: ConnectionCache.getAppInfo(host, port)
                tunnel(client, host, port, "SOCKS5", app) { ok -> output.write(socksReply(if (ok) 0 else 5)) }
            }
            3 -> associateUdp(client, output)
            else -> output.write(socksReply(7))
        }
    }

    /**
     * SOCKS5 UDP ASSOCIATE: each datagram from the client ([0 0 FRAG ATYP address port] + data) goes out
     * through a protected socket; replies come back behind the sender's address. It lasts while the
     * control connection stays open.
     */
    private fun associateUdp(control: Socket, output: OutputStream) {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { local ->
            DatagramSocket().use { remote ->
                protectDatagram(remote)
                var client: SocketAddress? = null
                thread(isDaemon = true, name = "udp-out") {
                    val packet = DatagramPacket(ByteArray(65535), 65535)
                    while (!local.isClosed) try {
                        local.receive(packet)
                        client = packet.socketAddress
                        val d = packet.data
                        val (address, at) = when (d[3].toInt()) {
                            1 -> InetAddress.getByAddress(d.copyOfRange(4, 8)) to 8
                            3 -> InetAddress.getByName(String(d, 5, d[4].toInt() and 0xFF)) to 5 + (d[4].toInt() and 0xFF)
                            4 -> InetAddress.getByAddress(d.copyOfRange(4, 20)) to 20
                            else -> continue
                        }
                        remote.send(DatagramPacket(d, at + 2, packet.length - at - 2, address, d.u16(at)))
                    } catch (_: IOException) {}
                }
                thread(isDaemon = true, name = "udp-in") {
                    val packet = DatagramPacket(ByteArray(65535), 65535)
                    while (!remote.isClosed) try {
                        remote.receive(packet)
                        val a = packet.address.address
                        val reply = byteArrayOf(0, 0, 0, if (a.size == 4) 1 else 4) + a +
                            byteArrayOf((packet.port shr 8).toByte(), packet.port.toByte()) + packet.data.copyOf(packet.length)
                        client?.let { local.send(DatagramPacket(reply, reply.size, it)) }
                    } catch (_: IOException) {}
                }
                output.write(socksReply(0, local.localPort))
                control.getInputStream().read()
            }
        }
    }

    // ── Tunnels ──────────────────────────────────────────────────────────────

    /**
     * Opens [host]:[port] and tells the client through [reply]. The entry is recorded before the
     * reply, so it exists once the client may send. A bypassed app's bytes are relayed untouched;
     * otherwise Deep Capture decides between decrypting and relaying.
     */
    private fun tunnel(client: Socket, host: String, port: Int, protocol: String, app: AppIdentifier.AppInfo?, reply: (Boolean) -> Unit) {
        val upstream = try { connect(host, port) } catch (e: IOException) {
            Log.d(TAG, "connect $host:$port: ${e.message}")
            return reply(false)
        }
        upstream.use {
            val bypassed = app != null && app.packageName in InterceptorRepository.bypassPackages.value
            val deep = !bypassed && InterceptorRepository.mitmEnabled.value
            val status = if (bypassed) "bypassed" else if (deep) "deep_attempt" else "unknown"
            val id = record("CONNECT", "$host:$port", host, port, "", protocol, app, status = status)
            reply(true)
            if (deep) decrypt(id, client, upstream, host, port, app) else relay(client, upstream)
        }
    }

    /**
     * Completes TLS with the client under a leaf of the app's CA, then sends each decrypted request to
     * the real host over TLS. A client alert about the certificate means the CA is not trusted; any
     * other failed handshake is taken for pinning.
     */
    private fun decrypt(id: String, client: Socket, upstream: Socket, host: String, port: Int, app: AppIdentifier.AppInfo?) {
        val server = ca.TlsServer(client, host)
        val tls = server.socket
        try {
            tls.startHandshake()
        } catch (e: IOException) {
            val why = e.message.orEmpty()
            val status = if (CA_REJECTIONS.any { it in why.lowercase() }) "ca_not_trusted" else "pinned"
            InterceptorRepository.updateCaptureStatus(id, status, why)
            return
        }
        InterceptorRepository.updateCaptureStatus(id, "deep_captured")
        val name = server.name
        val origin = upstreamTls.createSocket(upstream, name, port, true) as SSLSocket
        origin.sslParameters = origin.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        while (true) {
            val request = tls.inputStream.readMessage() ?: break
            val url = "https://${request.header("Host") ?: name}${request.target}"
            val rid = record(request.method, url, name, port, request.target, request.version, app, request)
            if (!forward(rid, request, request.line, origin, tls.outputStream)) break
        }
        tls.close()
    }

    private fun relay(a: Socket, b: Socket) {
        val back = thread(isDaemon = true, name = "relay") { pipe(b, a) }
        pipe(a, b)
        back.join()
    }

    /** Copies until EOF, then half-closes [to]; an error closes both, which ends the other direction too. */
    private fun pipe(from: Socket, to: Socket) {
        try {
            from.getInputStream().copyTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (_: IOException) {
            from.close(); to.close()
        }
    }

    // The app's own sockets already skip the TUN (its package is excluded); protect also covers
    // tun2socks' flows, which the VPN would otherwise route back into itself.
    private fun connect(host: String, port: Int) = Socket().apply {
        protect(this)
        connect(InetSocketAddress(host, port), 10_000)
    }

    private fun record(
        method: String, url: String, host: String, port: Int, path: String, protocol: String,
        app: AppIdentifier.AppInfo?, message: Message? = null, status: String = "unknown",
    ): String {
        val id = UUID.randomUUID().toString()
        InterceptorRepository.addRequest(InterceptedRequest(
            id, method, url, host, port, path, protocol, message?.headers?.toMap() ?: emptyMap(), message?.text,
            System.currentTimeMillis(), app?.appName, app?.packageName, app?.iconBytes, status,
        ))
        return id
    }
}

// ── HTTP/1.x messages ────────────────────────────────────────────────────────

/** One HTTP message: its first line, its headers and its whole body. */
private class Message(val line: String, val headers: List<Pair<String, String>>, val body: ByteArray) {
    private val parts = line.split(' ', limit = 3)
    val method get() = parts[0]
    val target get() = parts.getOrElse(1) { "" }
    val version get() = parts.getOrElse(2) { "" }
    val text get() = if (body.isEmpty()) null else body.decodeToString()
    val closes get() = header("Connection").equals("close", ignoreCase = true)

    fun header(name: String) = headers.lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

    fun writeTo(out: OutputStream, firstLine: String = line) {
        val head = buildString {
            append(firstLine).append("\r\n")
            headers.forEach { (k, v) -> append(k).append(": ").append(v).append("\r\n") }
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }
}

/**
 * Reads one message. The head is read byte by byte so nothing past it is taken from the socket (a
 * CONNECT's TLS bytes stay there). [requestMethod] marks a response: its body may run to EOF, and a
 * HEAD, 1xx, 204 or 304 response has none. A chunked or EOF-ended body is passed on whole, with a
 * Content-Length in place of its framing.
 */
private fun InputStream.readMessage(requestMethod: String? = null): Message? {
    val line = readHttpLine()?.takeIf { it.isNotEmpty() } ?: return null
    val headers = generateSequence { readHttpLine()?.takeIf { it.isNotEmpty() } }
        .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        .toMutableList()
    val code = if (requestMethod != null) line.split(' ')[1].toInt() else 0
    val length = headers.lastOrNull { it.first.equals("Content-Length", true) }?.second?.toInt()
    val chunked = headers.any { it.first.equals("Transfer-Encoding", true) && it.second.contains("chunked", true) }
    val bodiless = requestMethod == "HEAD" || code / 100 == 1 || code == 204 || code == 304
    val toEof = requestMethod != null && !bodiless && !chunked && length == null
    val body = when {
        bodiless -> ByteArray(0)
        chunked -> readChunks()
        length != null -> readExactly(length)
        toEof -> readBytes()
        else -> ByteArray(0)
    }
    if (chunked || toEof) {
        headers.removeAll { it.first.equals("Content-Length", true) || it.first.equals("Transfer-Encoding", true) }
        headers += "Content-Length" to body.size.toString()
    }
    return Message(line, headers, body)
}

private fun InputStream.readChunks(): ByteArray {
    val body = ByteArrayOutputStream()
    while (true) {
        val size = readHttpLine()?.substringBefore(';')?.trim()?.toInt(16) ?: break
        if (size == 0) break
        body.write(readExactly(size))
        readHttpLine()
    }
    while (readHttpLine()?.isNotEmpty() == true) Unit  // trailers
    return body.toByteArray()
}

private fun InputStream.readHttpLine(): String? {
    val bytes = ByteArrayOutputStream()
    while (true) {
        val b = read()
        if (b == -1) return if (bytes.size() == 0) null else bytes.toString("ISO-8859-1")
        if (b == '\n'.code) return bytes.toString("ISO-8859-1").removeSuffix("\r")
        bytes.write(b)
    }
}

private fun InputStream.readExactly(n: Int) = ByteArray(n).also { DataInputStream(this).readFully(it) }

private fun ByteArray.u16(at: Int) = ((this[at].toInt() and 0xFF) shl 8) or (this[at + 1].toInt() and 0xFF)

/** A SOCKS5 reply with [code] (0 success, 5 refused, 7 command not supported), bound to 127.0.0.1:[port]. */
private fun socksReply(code: Int, port: Int = 0) =
    byteArrayOf(5, code.toByte(), 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte())
