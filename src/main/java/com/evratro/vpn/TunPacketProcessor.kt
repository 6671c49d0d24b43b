/*
 * Reads IPv4 packets from a TUN stream, relays their TCP and UDP payloads through sockets marked
 * by the caller's protect callbacks, and writes built reply packets back to the TUN. start runs
 * one read loop that passes each packet to dispatch. TCP is handled inline by onTcp, which answers
 * the handshake locally, keeps one TcpConn per client address and port in conns, and tracks both
 * sequence numbers itself. Each UDP packet gets its own coroutine. Every reply is built by
 * buildTcp or buildUdp and written through writeTun, which locks on tunOut.
 */
package com.evratro.vpn

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

private const val TAG = "TunFwd"

// ── TCP flag bits in the flags byte of the TCP header ──────────────────────────
private const val TCP_FIN = 0x01
private const val TCP_SYN = 0x02
private const val TCP_RST = 0x04
private const val TCP_ACK = 0x10

/**
 * Minimal IP-packet forwarder that converts raw TUN packets into protected
 * socket connections so they bypass the VPN routing loop.
 *
 * Only handles IPv4. Each TCP connection runs on its own IO coroutine pair.
 * UDP is relayed with a best-effort single-packet approach.
 */
internal class TunPacketProcessor(
    private val tunIn: InputStream,
    private val tunOut: OutputStream,
    private val protectSocket: (Socket) -> Boolean,
    private val protectDatagram: (DatagramSocket) -> Boolean,
    private val scope: CoroutineScope,
) {
    // Key: "srcIP:srcPort" from the ORIGINAL TUN perspective
    private val conns = ConcurrentHashMap<String, TcpConn>()
    /**
     * Source of the IPv4 identification field; only its low 16 bits reach the header.
     */
    private var pktId = 0

    /**
     * Called once to begin reading; the loop ends on end of stream, a read exception or scope
     * cancellation.
     */
    fun start() {
        scope.launch(Dispatchers.IO) {
            // 65536 bytes covers the largest 16-bit IPv4 total length.
            val buf = ByteArray(65536)
            while (isActive) {
                val n = try { tunIn.read(buf) } catch (_: Exception) { break }
                // End of stream ends the loop; anything shorter than a minimal IPv4 header is skipped.
                if (n < 0) break
                if (n < 20) continue
                // The copy is needed because UDP handling runs in another coroutine while buf is
                // reused by the next read.
                val pkt = buf.copyOf(n)
                // A malformed packet that throws, for example on an index past its end, is logged
                // and the loop goes on.
                try { dispatch(pkt, n) }
                catch (e: Exception) { Log.v(TAG, "dispatch: ${e.message}") }
            }
        }
    }

    // ── IP Dispatch ──────────────────────────────────────────────────────────

    private fun dispatch(buf: ByteArray, len: Int) {
        // The top nibble is the version, so a first byte of 0x45 gives 4.
        val version = (buf[0].toInt() and 0xFF) shr 4
        if (version != 4) return // IPv6 not forwarded

        // The low nibble counts 32-bit words: 0x45 gives 5 * 4 = 20 bytes.
        val ihl = (buf[0].toInt() and 0x0F) * 4
        val proto = buf[9].toInt() and 0xFF
        val srcIP = inet4(buf, 12)
        val dstIP = inet4(buf, 16)

        // TCP runs inline, so segments reach onTcp in arrival order. UDP waits up to 5 s for a
        // reply, so it gets its own coroutine.
        when (proto) {
            6  -> onTcp(buf, len, ihl, srcIP, dstIP)
            17 -> scope.launch(Dispatchers.IO) { onUdp(buf, len, ihl, srcIP, dstIP) }
            // ICMP and others — silently dropped (ping won't work)
        }
    }

    // ── TCP ──────────────────────────────────────────────────────────────────

    private fun onTcp(buf: ByteArray, len: Int, ihl: Int, srcIP: InetAddress, dstIP: InetAddress) {
        if (len < ihl + 20) return
        val t = ihl
        val srcPort = u16(buf, t)
        val dstPort = u16(buf, t + 2)
        val seq     = u32(buf, t + 4)
        val flags   = buf[t + 13].toInt() and 0xFF

        // Payload length comes from the IP total length, not len. For example, total 60, ihl 20
        // and data offset 20 give pStart 40 and pLen 20.
        val ipTotal = u16(buf, 2)
        val dOff    = ((buf[t + 12].toInt() and 0xFF) shr 4) * 4
        val pStart  = ihl + dOff
        val pLen    = ipTotal - pStart
        val payload = if (pLen > 0 && pStart + pLen <= len) buf.copyOfRange(pStart, pStart + pLen)
                      else ByteArray(0)

        // The key holds only the source address and port, so flows from one client port to
        // different destinations share an entry.
        val key = "${srcIP.hostAddress}:$srcPort"

        when {
            // RST closes and forgets the flow; an RST for an unknown key does nothing.
            flags and TCP_RST != 0 -> conns.remove(key)?.close()

            // A bare SYN opens a flow. clientSeq starts at seq + 1 because the SYN takes one
            // number. serverSeq starts at isn + 1, which follows the SYN+ACK.
            flags and TCP_SYN != 0 && flags and TCP_ACK == 0 -> {
                val isn = System.nanoTime() and 0xFFFFFFFFL
                val conn = TcpConn(srcIP, srcPort, dstIP, dstPort, AtomicLong(seq + 1), AtomicLong(isn + 1))
                // A repeated SYN for a key already present gets no second SYN+ACK.
                if (conns.putIfAbsent(key, conn) != null) return
                // The SYN+ACK is sent before the outbound connect finishes; if the connect fails,
                // connectAndRelay answers with an RST.
                writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, isn, seq + 1, TCP_SYN or TCP_ACK))
                scope.launch(Dispatchers.IO) { conn.connectAndRelay(key) }
            }

            flags and TCP_FIN != 0 -> {
                val conn = conns[key] ?: return
                // Data carried on the FIN goes out first. Closing the channel then lets the c2s
                // loop drain and half-close the socket. The FIN is acknowledged.
                if (payload.isNotEmpty()) conn.toServer(payload)
                conn.closeFromClient()
                writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, conn.serverSeq.get(), conn.clientSeq.get(), TCP_ACK))
            }

            // Data for an unknown key is dropped. A bare ACK with no payload matches no branch.
            payload.isNotEmpty() -> conns[key]?.toServer(payload)
        }
    }

    /**
     * One relayed flow. clientSeq is the next byte expected from the client and fills every ACK
     * field; serverSeq is the next sequence sent to the client. Both are atomic because the read
     * loop and the relay coroutines use them at once.
     */
    inner class TcpConn(
        val srcIP: InetAddress, val srcPort: Int,
        val dstIP: InetAddress, val dstPort: Int,
        val clientSeq: AtomicLong,
        val serverSeq: AtomicLong,
    ) {
        /**
         * Set only after connect succeeds, so close before that only closes the channel.
         */
        @Volatile private var sock: Socket? = null
        /**
         * Unlimited capacity lets data queue before the socket exists without blocking the TUN
         * read loop.
         */
        private val outCh: Channel<ByteArray> = Channel(Channel.UNLIMITED)

        /**
         * Data is acknowledged as soon as it is queued. For example, clientSeq 1001 plus 500 bytes
         * sends ACK 1501.
         */
        fun toServer(data: ByteArray) {
            outCh.trySend(data)
            clientSeq.addAndGet(data.size.toLong())
            writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, serverSeq.get(), clientSeq.get(), TCP_ACK))
        }

        // The FIN takes one sequence number, counted before the channel closes so that the FIN+ACK
        // sent once the server closes acknowledges it. A repeated FIN finds the channel closed.
        @OptIn(DelicateCoroutinesApi::class)
        fun closeFromClient() { if (!outCh.isClosedForSend) clientSeq.incrementAndGet(); outCh.close() }
        /**
         * Closing the socket makes the blocked read in connectAndRelay throw, which ends the
         * relay.
         */
        fun close() { outCh.close(); runCatching { sock?.close() } }

        suspend fun connectAndRelay(key: String) {
            val s = Socket()
            // A socket must be protected before it connects; if protectSocket returns false, the
            // client gets an RST and the entry is removed.
            if (!protectSocket(s)) { sendRst(); conns.remove(key); s.close(); return }

            try {
                // Connect waits up to 10 s; soTimeout 0 then lets reads block without limit.
                s.connect(InetSocketAddress(dstIP, dstPort), 10_000)
                s.soTimeout = 0
            } catch (e: Exception) {
                Log.d(TAG, "TCP connect $dstIP:$dstPort — ${e.message}")
                sendRst(); conns.remove(key); s.close(); return
            }
            sock = s

            // Writes queued data until the channel closes, then half-closes the socket. The server
            // sees end of stream while its replies can still arrive.
            val c2s = scope.launch(Dispatchers.IO) {
                try { for (data in outCh) { s.getOutputStream().write(data); s.getOutputStream().flush() } }
                catch (_: Exception) {}
                runCatching { s.shutdownOutput() }
            }

            try {
                val buf = ByteArray(8192)
                // Each read becomes one segment of up to 8192 bytes that carries the current
                // serverSeq, which then advances by n. For example, 5001 with n = 1000 leaves
                // 6001.
                while (true) {
                    val n = s.getInputStream().read(buf)
                    if (n == -1) break
                    val data = buf.copyOf(n)
                    writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, serverSeq.get(), clientSeq.get(), TCP_ACK, data))
                    serverSeq.addAndGet(n.toLong())
                }
            } catch (_: Exception) {}

            // Reached on server end of stream or a socket error. The FIN+ACK ends the flow for the
            // client, and removing the entry makes later packets for the key find nothing.
            writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, serverSeq.get(), clientSeq.get(), TCP_FIN or TCP_ACK))
            c2s.cancel()
            conns.remove(key)
            runCatching { s.close() }
        }

        private fun sendRst() {
            writeTun(buildTcp(dstIP, dstPort, srcIP, srcPort, serverSeq.get(), clientSeq.get(), TCP_RST))
        }
    }

    // ── UDP ──────────────────────────────────────────────────────────────────

    private suspend fun onUdp(buf: ByteArray, len: Int, ihl: Int, srcIP: InetAddress, dstIP: InetAddress) {
        if (len < ihl + 8) return
        val u       = ihl
        val srcPort = u16(buf, u)
        val dstPort = u16(buf, u + 2)
        val udpLen  = u16(buf, u + 4)
        val pLen    = udpLen - 8
        // Empty datagrams, and lengths past the bytes read, are dropped.
        if (pLen <= 0 || ihl + 8 + pLen > len) return
        val payload = buf.copyOfRange(ihl + 8, ihl + 8 + pLen)

        // A fresh socket sends once and waits at most 5 s for a single reply. A timeout or any
        // error drops the exchange without a reply.
        try {
            val ds = DatagramSocket()
            // Replies longer than 4096 bytes are cut to that size.
            val rb = ByteArray(4096)
            val dp = DatagramPacket(rb, rb.size)
            try {
                protectDatagram(ds)
                ds.soTimeout = 5_000
                ds.send(DatagramPacket(payload, payload.size, dstIP, dstPort))
                ds.receive(dp)
            } finally {
                ds.close()
            }
            // Addresses and ports are swapped, so the reply appears to come from the original
            // destination.
            writeTun(buildUdp(dstIP, dstPort, srcIP, srcPort, rb.copyOf(dp.length)))
        } catch (_: Exception) {}
    }

    // ── TUN write ────────────────────────────────────────────────────────────

    private fun writeTun(pkt: ByteArray) {
        // The lock keeps packets from the read loop and the relay coroutines from interleaving;
        // write errors are ignored.
        synchronized(tunOut) {
            try { tunOut.write(pkt); tunOut.flush() } catch (_: Exception) {}
        }
    }

    // ── Packet builders ──────────────────────────────────────────────────────

    private fun buildTcp(
        srcIP: InetAddress, srcPort: Int,
        dstIP: InetAddress, dstPort: Int,
        seq: Long, ack: Long, flags: Int,
        data: ByteArray = ByteArray(0),
    ): ByteArray {
        // Neither header has options, so a 100-byte payload gives a total of 20 + 20 + 100 = 140.
        val ipLen  = 20
        val tcpLen = 20 + data.size
        val total  = ipLen + tcpLen
        val p      = ByteArray(total)

        // IP header
        p[0] = 0x45.toByte()
        wr16(p, 2, total)
        val id = ++pktId
        p[4] = (id shr 8).toByte(); p[5] = id.toByte()
        // 0x40 at offset 6 sets Don't Fragment; offset 8 holds TTL 64.
        p[6] = 0x40.toByte(); p[8] = 0x40.toByte()
        p[9] = 6
        srcIP.address.copyInto(p, 12)
        dstIP.address.copyInto(p, 16)
        // The checksum field is still zero when the sum is taken, as the algorithm requires.
        wr16(p, 10, ipCsum(p, 0, ipLen))

        // TCP header
        val t = ipLen
        wr16(p, t,      srcPort)
        wr16(p, t + 2,  dstPort)
        wr32(p, t + 4,  seq)
        wr32(p, t + 8,  ack)
        p[t + 12] = 0x50.toByte()   // data offset = 5 → 20 bytes
        p[t + 13] = flags.toByte()
        p[t + 14] = -1; p[t + 15] = -1 // window 0xFFFF
        data.copyInto(p, t + 20)
        // The checksum is taken last, after the data is copied and while its field is still zero.
        wr16(p, t + 16, tcpCsum(srcIP, dstIP, p, t, tcpLen))

        return p
    }

    /**
     * Uses the same fixed 20-byte IPv4 header as buildTcp, with protocol 17.
     */
    private fun buildUdp(srcIP: InetAddress, srcPort: Int, dstIP: InetAddress, dstPort: Int, data: ByteArray): ByteArray {
        val udpLen = 8 + data.size
        val total  = 20 + udpLen
        val p      = ByteArray(total)

        p[0] = 0x45.toByte()
        wr16(p, 2, total)
        val id = ++pktId
        p[4] = (id shr 8).toByte(); p[5] = id.toByte()
        p[6] = 0x40.toByte(); p[8] = 0x40.toByte()
        p[9] = 17
        srcIP.address.copyInto(p, 12)
        dstIP.address.copyInto(p, 16)
        wr16(p, 10, ipCsum(p, 0, 20))

        val u = 20
        wr16(p, u, srcPort); wr16(p, u + 2, dstPort); wr16(p, u + 4, udpLen)
        data.copyInto(p, u + 8)
        // UDP checksum omitted (0 = not computed, valid for IPv4)
        return p
    }

    // ── Checksums ────────────────────────────────────────────────────────────

    private fun ipCsum(b: ByteArray, off: Int, len: Int): Int {
        // Forms a ones'-complement sum of big-endian 16-bit words. An odd last byte gets a zero
        // low byte, carries fold back until the sum fits 16 bits, and the complement is returned.
        var s = 0
        var i = off
        while (i < off + len - 1) { s += ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF); i += 2 }
        if (len and 1 != 0) s += (b[off + len - 1].toInt() and 0xFF) shl 8
        while (s shr 16 != 0) s = (s and 0xFFFF) + (s shr 16)
        return s.inv() and 0xFFFF
    }

    /**
     * Works like ipCsum but first adds the pseudo-header: both addresses as two words each, then
     * protocol 6 plus the segment length. A 20-byte segment adds 26.
     */
    private fun tcpCsum(sIP: InetAddress, dIP: InetAddress, b: ByteArray, off: Int, len: Int): Int {
        var s = 0
        val sa = sIP.address; val da = dIP.address
        s += u16(sa, 0); s += u16(sa, 2); s += u16(da, 0); s += u16(da, 2)
        s += 6 + len // protocol + segment length
        var i = off
        while (i < off + len - 1) { s += ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF); i += 2 }
        if (len and 1 != 0) s += (b[off + len - 1].toInt() and 0xFF) shl 8
        while (s shr 16 != 0) s = (s and 0xFFFF) + (s shr 16)
        return s.inv() and 0xFFFF
    }

    // ── Byte helpers ─────────────────────────────────────────────────────────

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    /**
     * The value is returned as a Long so that values above 2^31 stay positive.
     */
    private fun u32(b: ByteArray, o: Int) = (b[o].toLong() and 0xFF shl 24) or (b[o+1].toLong() and 0xFF shl 16) or (b[o+2].toLong() and 0xFF shl 8) or (b[o+3].toLong() and 0xFF)
    private fun wr16(b: ByteArray, o: Int, v: Int) { b[o] = (v shr 8).toByte(); b[o + 1] = v.toByte() }
    /**
     * Only the low 32 bits are written, so sequence numbers wrap: 0xFFFFFFFF + 1 is written as 0.
     */
    private fun wr32(b: ByteArray, o: Int, v: Long) { b[o] = (v shr 24).toByte(); b[o+1] = (v shr 16).toByte(); b[o+2] = (v shr 8).toByte(); b[o+3] = v.toByte() }
    private fun inet4(b: ByteArray, o: Int) = InetAddress.getByAddress(byteArrayOf(b[o], b[o+1], b[o+2], b[o+3]))
}
