package com.evratro.net

import com.evratro.model.PortResult
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

// Under Robolectric like every test here: a plain JVM test would leave the coroutines' Android
// hooks half-loaded for the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class HealthCheckTest {
    @Test fun checksDnsHttpAndPortsOrReportsWhatFailed() = runBlocking {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            ex.responseHeaders.add("Server", "stub-http/1.0")
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        http.start()
        val open = http.address.port
        val closed = ServerSocket(0).run { close(); localPort }
        val ports = listOf(PortResult(open, "HTTP", false, false), PortResult(closed, "Redis", false, true))

        val up = HealthCheck.run("127.0.0.1", open, ports)
        assertTrue(up.isUp && up.isRawIp)
        assertEquals("127.0.0.1", up.resolvedIp)
        assertEquals(204, up.httpStatus)
        assertEquals("stub-http/1.0", up.serverHeader)
        assertEquals("text/html", up.contentType)
        assertEquals(listOf(ports[0].copy(open = true), ports[1]), up.openPorts)

        // Nothing answers HTTP on the closed port: the host counts as down.
        val refused = HealthCheck.run("127.0.0.1", closed, emptyList())
        assertFalse(refused.isUp)
        assertNull(refused.httpStatus)
        assertNotNull(refused.httpError)

        // A reply that isn't HTTP (an SSH banner) is no answer either.
        val ssh = ServerSocket(0)
        thread { ssh.accept().use { it.getOutputStream().write("SSH-2.0-stub\r\n".toByteArray()) } }
        val notHttp = HealthCheck.run("127.0.0.1", ssh.localPort, emptyList())
        assertFalse(notHttp.isUp)
        assertNull(notHttp.httpStatus)
        assertEquals("Not an HTTP response", notHttp.httpError)
        ssh.close()

        val unknown = HealthCheck.run("nonexistent.invalid", 80, ports)
        assertFalse(unknown.isUp || unknown.isRawIp)
        assertNull(unknown.resolvedIp)
        assertNotNull(unknown.dnsError)
        assertTrue(unknown.openPorts.isEmpty())
        http.stop(0)
    }
}
