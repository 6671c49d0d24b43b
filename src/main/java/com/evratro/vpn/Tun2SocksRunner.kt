package com.evratro.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipFile

private const val TAG = "Tun2Socks"

/**
 * Manages the tun2socks native binary subprocess and packet relay thread.
 *
 * Data flow:
 *   App traffic → TUN → tunToSocksThread → SOCK_SEQPACKET socketpair → tun2socks (client)
 *   tun2socks → SOCK_SEQPACKET socketpair → socksToTunThread → TUN → App traffic
 *
 * Why a socketpair?
 *   To attribute SYN packets to the originating app, we intercept them in the relay pipe
 *   and call ConnectivityManager.getConnectionOwnerUid() before forwarding to tun2socks.
 *   Without the socketpair the relay can't see packets from the TUN file descriptor.
 *
 * Fallback (socketpair creation fails):
 *   Passes the TUN PFD directly to tun2socks via dup2 — full proxying still works,
 *   but per-app attribution is unavailable (no UID is cached for any connection).
 */
internal class Tun2SocksRunner(private val context: Context) {

    private var process: Process? = null
    private var logThread: Thread? = null
    private var relaySock: FileDescriptor? = null
    @Volatile private var stopped = false

    fun start(tunPfd: ParcelFileDescriptor, socks5Port: Int = 1080) {
        // Any earlier run is torn down first; stopped is reset only afterwards so the new relay
        // threads do not exit at once.
        stop()
        stopped = false

        val binary = resolveBinary() ?: run {
            Log.e(TAG, "tun2socks binary not found — place libtun2socks.so in jniLibs/arm64-v8a/")
            return
        }

        // Try to create a SOCK_SEQPACKET socketpair for the relay path.
        // SOCK_SEQPACKET preserves packet boundaries so each IP packet is one read/write.
        val sockA = FileDescriptor()
        val sockB = FileDescriptor()
        try {
            Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0, sockA, sockB)
            Log.d(TAG, "socketpair created")
        } catch (e: ErrnoException) {
            Log.e(TAG, "socketpair failed (${e.message}) — falling back to direct TUN (no app ID)")
            startDirect(tunPfd, socks5Port, binary)
            return
        }

        try {
            // Replace fd 0 (stdin) with sockA so tun2socks reads/writes TUN packets through
            // the relay instead of directly from the kernel.
            Os.dup2(sockA, OsConstants.STDIN_FILENO)
            Os.close(sockA)   // original closed; fd 0 now holds the socketpair client end
        } catch (e: ErrnoException) {
            Log.e(TAG, "dup2 sockA failed: ${e.message}")
            // No process is started on this path, so both socketpair ends are closed.
            runCatching { Os.close(sockA) }
            runCatching { Os.close(sockB) }
            return
        }

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The relay starts before the child; packets written to sockB wait in the socketpair until
        // tun2socks reads fd 0.
        relaySock = sockB
        startRelay(tunPfd, sockB, cm)

        val cmd = listOf(
            binary.absolutePath,
            "-device", "fd://0",
            "-proxy",  "socks5://127.0.0.1:$socks5Port",
            "-loglevel", "warn"
        )
        Log.i(TAG, "Starting: ${cmd.joinToString(" ")}")

        process = ProcessBuilder(cmd)
            .redirectInput(ProcessBuilder.Redirect.INHERIT)
            .redirectErrorStream(true)
            .start()

        logThread = Thread {
            try {
                // stderr is merged into this stream; it is read to the end so the child's output
                // pipe keeps draining.
                process?.inputStream?.bufferedReader()?.forEachLine { Log.d(TAG, it) }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "tun2socks-log" }.also { it.start() }

        Log.i(TAG, "tun2socks started (pid=${processPid()})")
    }

    fun stop() {
        stopped = true
        // The relay threads check stopped only after their blocking read returns. fd 0 still holds
        // the peer end, so the relay end is shut down, which ends the relay→TUN read, and closed.
        relaySock?.let { runCatching { Os.shutdown(it, OsConstants.SHUT_RDWR) }; runCatching { Os.close(it) } }
        relaySock = null
        process?.destroy()
        process = null
        logThread?.interrupt()
        logThread = null
        // Cached UIDs belong to this session's flows and are dropped with it.
        TunUidCache.clear()
        Log.i(TAG, "tun2socks stopped")
    }

    fun isRunning(): Boolean = try {
        // exitValue() throws while the child runs. With no process it yields null, so the result
        // is false.
        process?.exitValue(); false
    } catch (_: IllegalThreadStateException) { true }

    // ── Relay ─────────────────────────────────────────────────────────────────

    private fun startRelay(tunPfd: ParcelFileDescriptor, sockB: FileDescriptor, cm: ConnectivityManager) {
        // getConnectionOwnerUid exists only from API 29 (Q).
        val canResolveConnectionOwner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        // TUN → sockB: intercept SYN packets for UID resolution, then forward everything.
        Thread {
            // Each read returns one whole packet, so the buffer must be at least as large as the
            // largest packet.
            val inBuf = ByteArray(32768)
            try {
                val tunIn    = FileInputStream(tunPfd.fileDescriptor)
                val relayOut = FileOutputStream(sockB)
                while (!stopped) {
                    val n = tunIn.read(inBuf)
                    if (n < 0) break
                    if (canResolveConnectionOwner && isTcpSyn(inBuf, n)) {
                        sniffPacket(inBuf, n, cm)
                    }
                    // Forward the packet regardless of whether it was sniffed.
                    // SOCK_SEQPACKET preserves boundaries — tun2socks gets the full IP datagram.
                    relayOut.write(inBuf, 0, n)
                }
            } catch (_: Exception) {}
            Log.d(TAG, "TUN→relay thread exited")
        }.apply { isDaemon = true; name = "tun→socks" }.start()

        // sockB → TUN: forward tun2socks responses back into the TUN interface.
        Thread {
            val outBuf = ByteArray(32768)
            try {
                val relayIn  = FileInputStream(sockB)
                val tunOut   = FileOutputStream(tunPfd.fileDescriptor)
                while (!stopped) {
                    val n = relayIn.read(outBuf)
                    if (n < 0) break
                    tunOut.write(outBuf, 0, n)
                }
            } catch (_: Exception) {}
            Log.d(TAG, "relay→TUN thread exited")
        }.apply { isDaemon = true; name = "socks→tun" }.start()

        Log.i(TAG, "TUN relay started")
    }

    /** Returns true for a pure TCP SYN packet (SYN flag set, ACK flag clear). */
    private fun isTcpSyn(buf: ByteArray, n: Int): Boolean {
        // 40 bytes is the minimum 20-byte IPv4 header plus the minimum 20-byte TCP header.
        if (n < 40) return false
        if (((buf[0].toInt() shr 4) and 0xF) != 4) return false     // IPv4 only
        // IHL counts 32-bit words; e.g. 5 gives a 20-byte header.
        val ihl = (buf[0].toInt() and 0xF) * 4
        if ((buf[9].toInt() and 0xFF) != 6) return false             // TCP
        // The flags byte sits at TCP offset 13, e.g. IHL 20 needs at least 34 bytes.
        if (n < ihl + 14) return false                               // must reach the TCP flags byte
        val flags = buf[ihl + 13].toInt() and 0xFF
        // SYN set with ACK clear excludes SYN-ACK replies, so only connection openers pass.
        return (flags and 0x02) != 0 && (flags and 0x10) == 0
    }

    /**
     * Parses a SYN packet and calls ConnectivityManager to find the owning UID,
     * then caches the result keyed by destination address and port.
     */
    private fun sniffPacket(buf: ByteArray, n: Int, cm: ConnectivityManager) {
        // The checks are repeated so this function holds up without isTcpSyn, and a full 20-byte
        // TCP header is required before the ports are read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (((buf[0].toInt() shr 4) and 0xF) != 4) return
        val ihl = (buf[0].toInt() and 0xF) * 4
        if ((buf[9].toInt() and 0xFF) != 6) return
        if (n < ihl + 20) return
        val flags = buf[ihl + 13].toInt() and 0xFF
        if ((flags and 0x02) == 0 || (flags and 0x10) != 0) return

        // IPv4 source is bytes 12–15 and destination is bytes 16–19.
        val srcIp   = InetAddress.getByAddress(buf.copyOfRange(12, 16))
        val dstIp   = InetAddress.getByAddress(buf.copyOfRange(16, 20))
        // Ports are big-endian; e.g. bytes 0x01 0xBB give 443.
        val srcPort = ((buf[ihl].toInt() and 0xFF) shl 8) or (buf[ihl + 1].toInt() and 0xFF)
        val dstPort = ((buf[ihl + 2].toInt() and 0xFF) shl 8) or (buf[ihl + 3].toInt() and 0xFF)

        try {
            val uid = cm.getConnectionOwnerUid(
                OsConstants.IPPROTO_TCP,
                InetSocketAddress(srcIp, srcPort),
                InetSocketAddress(dstIp, dstPort)
            )
            // A uid above 1000 already rules out -1.
            if (uid != -1 && uid > 1000) {   // > 1000 excludes system UIDs
                val dstHost = dstIp.hostAddress ?: return
                TunUidCache.put(dstHost, dstPort, uid)
                Log.d(TAG, "SYN cached: uid=$uid → $dstHost:$dstPort (src=${srcIp.hostAddress}:$srcPort)")
            }
        } catch (_: NoSuchMethodError) {
            // getConnectionOwnerUid not available on this OEM.
            Log.w(TAG, "getConnectionOwnerUid unavailable on this device; UID enrichment disabled")
        } catch (_: Exception) {}
    }

    // ── Fallback (socketpair failed) ──────────────────────────────────────────

    private fun startDirect(tunPfd: ParcelFileDescriptor, socks5Port: Int, binary: File) {
        try {
            // The TUN descriptor itself becomes fd 0, so no relay runs and TunUidCache stays
            // empty.
            Os.dup2(tunPfd.fileDescriptor, OsConstants.STDIN_FILENO)
            Log.d(TAG, "Direct: dup2 TUN → fd 0")
        } catch (e: ErrnoException) {
            Log.e(TAG, "Direct dup2 failed: ${e.message}")
            return
        }
        val cmd = listOf(
            binary.absolutePath,
            "-device", "fd://0",
            "-proxy",  "socks5://127.0.0.1:$socks5Port",
            "-loglevel", "warn"
        )
        process = ProcessBuilder(cmd)
            .redirectInput(ProcessBuilder.Redirect.INHERIT)
            .redirectErrorStream(true)
            .start()
        logThread = Thread {
            try {
                process?.inputStream?.bufferedReader()?.forEachLine { Log.d(TAG, it) }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "tun2socks-log" }.also { it.start() }
        Log.i(TAG, "tun2socks started (direct, no UID tracking)")
    }

    // ── Binary extraction ─────────────────────────────────────────────────────

    private fun resolveBinary(): File? {
        // Preferred path: Android already extracted the .so to nativeLibraryDir at install time.
        val extracted = File(context.applicationInfo.nativeLibraryDir, "libtun2socks.so")
        if (extracted.exists()) {
            // Passing false for ownerOnly sets the execute bit for all users.
            extracted.setExecutable(true, false)
            Log.i(TAG, "Using extracted binary: ${extracted.absolutePath}")
            return extracted
        }

        // Fallback: extract from APK ZIP directly.
        Log.w(TAG, "Binary not in nativeLibraryDir, trying APK extraction fallback")
        val dest = File(context.filesDir, "libtun2socks.so")
        return try {
            val zf = ZipFile(context.applicationInfo.sourceDir)
            // This takes the first device ABI found in the list, or arm64-v8a if none match.
            val abi = Build.SUPPORTED_ABIS.firstOrNull { it in listOf("arm64-v8a","armeabi-v7a","x86_64","x86") } ?: "arm64-v8a"
            val entry = zf.getEntry("lib/$abi/libtun2socks.so")
                ?: zf.entries().asSequence().firstOrNull { it.name.endsWith("libtun2socks.so") }
            if (entry == null) {
                Log.e(TAG, "libtun2socks.so not in APK")
                zf.close(); return null
            }
            // Any earlier copy at dest is overwritten.
            zf.getInputStream(entry).use { inp -> dest.outputStream().use { inp.copyTo(it) } }
            zf.close()
            dest.setExecutable(true, false)
            Log.i(TAG, "Extracted from APK to ${dest.absolutePath}")
            dest
        } catch (e: Exception) {
            Log.e(TAG, "APK extraction failed: ${e.message}")
            null
        }
    }

    private fun processPid(): Long = try {
        // Reads the private "pid" field by reflection. It gives -1 when there is no process or no
        // such field.
        process?.javaClass?.getDeclaredField("pid")?.also { it.isAccessible = true }?.getLong(process) ?: -1L
    } catch (_: Exception) { -1L }
}
