/*
 * Starts the capture VPN service under Robolectric with consent already given, then drives its
 * listeners over real loopback sockets: the HTTP proxy on 8888, the SOCKS5 port 1080, and a
 * TunPacketProcessor fed hand-built IPv4/TCP packets. Local origins on free ports either echo
 * bytes or answer one HTTP request. Each test checks what the client got back and what
 * InterceptorRepository recorded, including each entry's captureStatus and the app it was tied to.
 * Every test starts with an empty repository, Deep Capture off and an empty bypass list.
 * Afterwards the service is destroyed, the origins are closed and upstreamTls is reset to the
 * platform's default factory.
 */
package com.evratro.vpn

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.GradientDrawable
import androidx.test.core.app.ApplicationProvider
import com.evratro.repository.InterceptorRepository
import com.evratro.startProxy
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/** The capture path as the running service serves it: 127.0.0.1:8888, the SOCKS5 port, local origins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the app icons are drawn
class CaptureProxyTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read sees the requests recorded so far. The destructurings further down
     * show the newest entry comes first.
     */
    private val requests get() = InterceptorRepository.requests.value
    /**
     * Every origin opened here is closed in stopCapture, which also ends its accept loop.
     */
    private val servers = mutableListOf<ServerSocket>()
    private lateinit var service: ServiceController<CaptureVpnService>

    @Before fun startCapture() {
        InterceptorRepository.clear()
        InterceptorRepository.setMitmEnabled(false)
        InterceptorRepository.loadBypass(emptySet())
        // A null prepare result means VpnService.prepare needs no consent screen, so the service
        // can start directly.
        ShadowVpnService.setPrepareResult(null)  // consent given earlier
        startProxy()
        // The service is built from the very intent startProxy started, then created and given
        // startId 1.
        service = Robolectric.buildService(CaptureVpnService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
    }

    @After fun stopCapture() {
        service.destroy()
        servers.forEach { it.close() }
        // The TLS test swaps in a factory that trusts the test CA; restoring the default keeps
        // that trust out of later tests.
        upstreamTls = SSLSocketFactory.getDefault() as SSLSocketFactory
    }

    /** A local origin on 127.0.0.1 that serves each connection with [serve]; returns its port. */
    private fun origin(serve: (Socket) -> Unit): Int {
        // Port 0 picks a free port, and binding to the loopback keeps the origin local.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { servers += it }
        thread(isDaemon = true) {
            while (true) {
                // accept throws once stopCapture closes the server, which ends this loop.
                val s = try { server.accept() } catch (_: IOException) { break }
                // Each connection runs on its own daemon thread, and use closes the socket when
                // serve returns.
                thread(isDaemon = true) { s.use(serve) }
            }
        }
        return server.localPort
    }

    /**
     * The copy only ends when the client shuts its output, which echoes does. Closing the socket
     * afterwards gives the client its end of stream.
     */
    private val echo: (Socket) -> Unit = { it.getInputStream().copyTo(it.getOutputStream()) }

    /** Answers one request with its body behind "echo:", chunked, after an interim 100 Continue. */
    private val http: (Socket) -> Unit = { s ->
        val r = s.getInputStream().bufferedReader()
        val head = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val body = CharArray(head.first { it.startsWith("Content-Length") }.substringAfter(": ").toInt())
        var n = 0
        while (n < body.size) n += r.read(body, n, body.size - n)
        val text = "echo:" + String(body)
        s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 201 Created\r\nTransfer-Encoding: chunked\r\n\r\n${text.length.toString(16)}\r\n$text\r\n0\r\n\r\n".toByteArray())
    }

    private fun connectVia8888(port: Int) = Socket("127.0.0.1", 8888).apply {
        getOutputStream().write("CONNECT 127.0.0.1:$port HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
        var head = ""
        // The reply head is read one byte at a time up to the blank line, so no byte of the
        // tunnel, such as a TLS handshake, is consumed here.
        while (!head.endsWith("\r\n\r\n")) head += getInputStream().read().toChar()
        assertTrue(head, head.startsWith("HTTP/1.1 200"))
    }

    private fun socks5(port: Int) = Socket("127.0.0.1", 1080).apply {
        // Sends the greeting and the connect request in one write. The port goes high byte first:
        // 40000 gives 0x9C then 0x40.
        getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        // Waits for both replies together, 2 bytes for the method choice and 10 for the connect
        // reply. Byte 3 must be 0 for the connection to have been granted.
        val replies = ByteArray(12).also { DataInputStream(getInputStream()).readFully(it) }
        assertEquals(0, replies[3].toInt())
    }

    private fun Socket.echoes(text: String): String {
        getOutputStream().write(text.toByteArray())
        // Shutting the output ends the origin's copyTo, so the origin closes, and readBytes
        // returns everything that was echoed.
        shutdownOutput()
        return getInputStream().readBytes().decodeToString()
    }

    private fun trusting(ca: X509Certificate?): SSLSocketFactory {
        // With a null CA the factory falls back to the platform's default trust. Otherwise the key
        // store trusts only the given CA.
        val store = ca?.let { KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("ca", it) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
    }

    @Test fun plainHttpIsRelayedAndRecordedWithItsResponse() {
        val port = origin(http)
        val reply = Socket("127.0.0.1", 8888).use {
            // The absolute-form URL is the proxy form of a request. Content-Length 4 matches the
            // body "ping".
            it.getOutputStream().write(("POST http://127.0.0.1:$port/echo?q={a|b} HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n" +
                "Content-Length: 4\r\nConnection: close\r\n\r\nping").toByteArray())
            it.getInputStream().readBytes().decodeToString()
        }
        // The origin sends a 100 Continue and then a chunked 201. The client must get the 201
        // first, with "echo:ping" right after the head's blank line.
        assertTrue(reply, reply.startsWith("HTTP/1.1 201 Created") && reply.endsWith("\r\n\r\necho:ping"))
        // single also proves the request was recorded exactly once.
        val request = requests.single()
        // The query's { | } come unencoded, as many clients send them.
        assertEquals(listOf("POST", "http://127.0.0.1:$port/echo?q={a|b}", "127.0.0.1", port, "/echo?q={a|b}", "ping"),
            listOf(request.method, request.url, request.host, request.port, request.path, request.body))
        assertEquals("127.0.0.1:$port", request.headers["Host"])
        // The recorded response holds the body without its chunk framing.
        assertEquals(listOf(201, "Created", "echo:ping"), request.response!!.let { listOf(it.statusCode, it.statusMessage, it.body) })
    }

    @Test fun connectIsATunnelRelayedPlainWhileDeepCaptureIsOff() {
        val port = origin(echo)
        // With Deep Capture off, the tunnel's bytes pass through untouched.
        assertEquals("hello", connectVia8888(port).echoes("hello"))
        val tunnel = requests.single()
        // A plain tunnel is recorded as a CONNECT with captureStatus "unknown".
        assertEquals(listOf("CONNECT", "127.0.0.1", port, "unknown"), listOf(tunnel.method, tunnel.host, tunnel.port, tunnel.captureStatus))
    }

    @Test fun socks5FlowTakesItsAppFromTunUidCacheAndABypassedAppStaysUntouched() {
        // Robolectric's package manager resolves uid 10123 to com.example.chat.
        shadowOf(context.packageManager).setNameForUid(10123, "com.example.chat")
        // An adaptive launcher icon, as current apps have: it holds no bitmap of its own.
        val green = 0xFF2E7D32.toInt()
        shadowOf(context.packageManager).setApplicationIcon("com.example.chat",
            AdaptiveIconDrawable(GradientDrawable().apply { setColor(green); setSize(108, 108) }, null))
        val port = origin(echo)
        TunUidCache.put("127.0.0.1", port, 10123)
        assertEquals("ping", socks5(port).echoes("ping"))
        // Bypassed: relayed as is although Deep Capture is on (a decryption would fail on plain bytes).
        InterceptorRepository.loadBypass(setOf("com.example.chat"))
        InterceptorRepository.setMitmEnabled(true)
        assertEquals("pong", socks5(port).echoes("pong"))
        // Newest first: the bypassed flow, which was made second, leads the list.
        val (bypassed, first) = requests
        assertEquals(listOf("CONNECT", "com.example.chat", "unknown"), listOf(first.method, first.packageName, first.captureStatus))
        assertEquals(listOf("com.example.chat", "bypassed"), listOf(bypassed.packageName, bypassed.captureStatus))
        // ConnectionCache keeps the app resolved for the endpoint after the flows end.
        assertEquals("com.example.chat", ConnectionCache.getAppInfo("127.0.0.1", port)?.packageName)
        val icon = BitmapFactory.decodeByteArray(first.iconBytes, 0, first.iconBytes!!.size)
        // The adaptive icon is rendered to a 72×72 bitmap, and its centre pixel shows the green
        // background.
        assertEquals(listOf(72, 72), listOf(icon.width, icon.height))
        assertEquals(green, icon.getPixel(36, 36))
    }

    @Test fun deepCaptureDecryptsATrustingClientAndTellsWhyOthersFail() {
        InterceptorRepository.setMitmEnabled(true)
        // The proxy reads the same CA back from the app's files, so the client can trust the
        // certificates the proxy issues.
        val ca = CertAuthority.load(context).cert  // the proxy reads the same CA back from the app's files
        // The proxy's own connection to the origin uses upstreamTls, which must trust the origin's
        // CA-signed certificate.
        upstreamTls = trusting(ca)
        val tlsPort = origin { http(CertAuthority.load(context).TlsServer(it, "127.0.0.1").socket) }
        // TLS is layered over the socket tunneled through 8888, and autoClose closes that socket
        // along with the TLS one.
        val client = trusting(ca).createSocket(connectVia8888(tlsPort), "127.0.0.1", tlsPort, true)
        client.getOutputStream().write("POST /secret HTTP/1.1\r\nHost: 127.0.0.1:$tlsPort\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi".toByteArray())
        assertTrue(client.getInputStream().readBytes().decodeToString().endsWith("echo:hi"))
        // Newest first: the decrypted POST comes before the tunnel that carried it.
        val (decrypted, tunnel) = requests
        assertEquals("deep_captured", tunnel.captureStatus)
        assertEquals(listOf("POST", "https://127.0.0.1:$tlsPort/secret", "hi", 201, "echo:hi"),
            listOf(decrypted.method, decrypted.url, decrypted.body, decrypted.response?.statusCode, decrypted.response?.body))

        // A client with the platform's trust only rejects the CA; one that hangs up mid-handshake looks pinned.
        val port = origin(echo)
        // With only the platform's trust, the client rejects the proxy's certificate and the
        // handshake throws. The proxy records this as ca_not_trusted.
        assertThrows(SSLException::class.java) { (trusting(null).createSocket(connectVia8888(port), "127.0.0.1", port, true) as SSLSocket).startHandshake() }
        // A client that hangs up before any handshake is what the proxy records as pinned.
        connectVia8888(port).close()
        val deadline = System.currentTimeMillis() + 5_000
        // Both statuses settle asynchronously, so this polls for up to 5 seconds until neither of
        // the two newest is still "deep_attempt".
        while (requests.take(2).any { it.captureStatus == "deep_attempt" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The hang-up came last, so its "pinned" entry is first.
        assertEquals(listOf("pinned", "ca_not_trusted"), requests.take(2).map { it.captureStatus })
        assertTrue(requests.take(2).all { !it.captureNote.isNullOrEmpty() })
    }

    @Test fun tunPacketProcessorRelaysTcpBetweenItsStreamsAndAServer() {
        // Both queues act as the TUN device: a read blocks on toTun, and each write hands one
        // whole packet to fromTun.
        val toTun = LinkedBlockingQueue<ByteArray>()
        val fromTun = LinkedBlockingQueue<ByteArray>()
        val tunIn = object : InputStream() {
            override fun read() = -1
            // An empty packet stands for the end of the stream, which stays ended.
            override fun read(b: ByteArray, off: Int, len: Int) =
                toTun.take().let { if (it.isEmpty()) { toTun.put(it); -1 } else { it.copyInto(b, off); it.size } }
        }
        val tunOut = object : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = fromTun.put(b.copyOfRange(off, off + len))
        }
        val scope = CoroutineScope(Dispatchers.IO)
        // The processor reads from tunIn, writes to tunOut, and runs its coroutines in the test's
        // scope, whose children are checked at the end.
        TunPacketProcessor(tunIn, tunOut, { true }, { true }, scope).start()
        val port = origin(echo)
        // IPv4 + TCP from 10.8.0.2:40000 to the server; checksums are left at zero.
        fun tcp(seq: Int, flags: Int, data: String = "") = ByteBuffer.allocate(40 + data.length)
            .put(0x45).put(0).putShort((40 + data.length).toShort()).putInt(0).put(64).put(6).putShort(0)
            .put(byteArrayOf(10, 8, 0, 2)).put(byteArrayOf(127, 0, 0, 1))
            .putShort(40000.toShort()).putShort(port.toShort()).putInt(seq).putInt(0)
            .put(0x50).put(flags.toByte()).putShort(-1).putInt(0).put(data.toByteArray()).array()
        // A SYN (flag 0x02) with sequence number 100.
        toTun.put(tcp(100, 0x02))
        // Byte 33 is the TCP flags: 20 bytes of IP header plus offset 13. 0x12 means SYN and ACK.
        assertEquals(0x12, fromTun.poll(5, SECONDS)!![33].toInt())  // SYN+ACK
        // The SYN counts one, so the data starts at 101. 0x18 is PSH plus ACK, carrying "hi".
        toTun.put(tcp(101, 0x18, "hi"))
        // Bare acknowledgements are exactly 40 bytes, so the first longer packet carries the
        // echoed data after the two headers.
        val answer = generateSequence { fromTun.poll(5, SECONDS) }.first { it.size > 40 }
        assertEquals("hi", String(answer, 40, answer.size - 40))
        // The client's FIN counts one: the server side's FIN+ACK acknowledges it.
        toTun.put(tcp(103, 0x11))
        val finAck = generateSequence { fromTun.poll(5, SECONDS) }.first { it[33].toInt() == 0x11 }
        // Offset 28 is the acknowledgement number, 20 IP bytes plus 8: 103 + 1 = 104.
        assertEquals(104, ByteBuffer.wrap(finAck).getInt(28))
        // At the end of the TUN's stream the reader stops, so nothing of the processor runs on.
        toTun.put(ByteArray(0))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds until the processor's coroutines have all finished.
        while (scope.coroutineContext.job.children.any() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(scope.coroutineContext.job.children.none())
        // The scope is cancelled so nothing started in it outlives the test.
        scope.cancel()
    }
}
