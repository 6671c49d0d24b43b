/*
 * Finds the app that owns a network connection by UID and returns its package name, label and PNG
 * icon. identify asks ConnectivityManager for the owner UID of a loopback TCP pair and hands it to
 * uidToAppInfo. That function answers from uidCache or unknownUids, or else resolves the UID once
 * through PackageManager, with the uidToPackage map from preloadPackages as a fallback.
 * extractConnectionData parses IPv4 TCP headers on its own.
 */
package com.evratro.vpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.system.OsConstants
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "AppIdentifier"

internal object AppIdentifier {

    data class AppInfo(
        val packageName: String,
        val appName: String,
        val iconBytes: ByteArray? = null
    )

    private val uidCache = ConcurrentHashMap<Int, AppInfo>()
    /**
     * UIDs that failed to resolve. A UID that fails before preloading finishes stays unknown until
     * clearCaches.
     */
    private val unknownUids = ConcurrentHashMap.newKeySet<Int>()

    // Maps UID → package name, filled by preloadPackages().
    private val uidToPackage = ConcurrentHashMap<Int, String>()

    fun clearCaches() {
        uidCache.clear()
        unknownUids.clear()
        uidToPackage.clear()
    }

    fun preloadPackages(context: Context) {
        // Runs on a dedicated daemon thread so the caller is not blocked.
        Thread({
            try {
                val pm = context.packageManager
                var count = 0
                // If several packages share a UID, the last one listed wins the map entry.
                pm.getInstalledApplications(0).forEach { ai ->
                    uidToPackage[ai.uid] = ai.packageName
                    count++
                }
                Log.d(TAG, "Preloaded $count app UIDs")
            } catch (e: Exception) {
                Log.w(TAG, "preloadPackages failed: ${e.message}")
            }
        }, "pkg-preload").also { it.isDaemon = true }.start()
    }

    fun uidToAppInfo(context: Context, uid: Int): AppInfo? {
        uidCache[uid]?.let { return it }
        if (unknownUids.contains(uid)) return null
        val info = resolveAppInfo(context, uid)
        // Both outcomes are cached, so each UID is resolved once between clears, though two
        // threads racing on a new UID may both resolve it.
        if (info == null) unknownUids.add(uid) else uidCache[uid] = info
        return info
    }

    private fun resolveAppInfo(context: Context, uid: Int): AppInfo? {
        return try {
            val pm = context.packageManager

            // Try getNameForUid, then the preloaded uidToPackage map, then getPackagesForUid.
            val pkgName = pm.getNameForUid(uid)
                ?: uidToPackage[uid]
                ?: pm.getPackagesForUid(uid)?.firstOrNull()?.also {
                    Log.d(TAG, "uid=$uid resolved via getPackagesForUid → $it")
                }

            if (pkgName == null) {
                Log.d(TAG, "uid=$uid unresolvable (tried getNameForUid, preload map, getPackagesForUid)")
                return null
            }

            // A name with a colon, such as "a.b:123", is cut to "a.b" before lookup.
            val primaryPkg = pkgName.split(":").first()

            // If getApplicationInfo fails, fall back to the package name as the label.
            val appInfo = runCatching { pm.getApplicationInfo(primaryPkg, 0) }.getOrNull()
            val appName = appInfo?.let { pm.getApplicationLabel(it).toString() } ?: primaryPkg

            val iconBytes = try {
                val icon = pm.getApplicationIcon(primaryPkg)
                // Adaptive and vector icons hold no bitmap, so they are drawn onto one of their own
                // size.
                val bmp = (icon as? BitmapDrawable)?.bitmap
                    ?: Bitmap.createBitmap(icon.intrinsicWidth.coerceAtLeast(1), icon.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                        .also { icon.setBounds(0, 0, it.width, it.height); icon.draw(Canvas(it)) }
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            } catch (e: Exception) {
                null
            }

            Log.d(TAG, "Resolved uid=$uid → $primaryPkg ($appName)")
            AppInfo(primaryPkg, appName, iconBytes)
        } catch (e: Exception) {
            Log.w(TAG, "resolveAppInfo($uid) failed: ${e.message}")
            null
        }
    }

    fun identify(context: Context, clientPort: Int, proxyPort: Int): AppInfo? {
        // getConnectionOwnerUid exists only from API 29, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Client port and proxy port are both on loopback, so this asks which app opened a
            // connection to the local proxy.
            val src = InetSocketAddress("127.0.0.1", clientPort)
            val dst = InetSocketAddress("127.0.0.1", proxyPort)
            val uid = cm.getConnectionOwnerUid(OsConstants.IPPROTO_TCP, src, dst)
            // UIDs of 1000 or below, which are system UIDs, are never resolved.
            if (uid != -1 && uid > 1000) uidToAppInfo(context, uid) else null
        } catch (e: Exception) {
            Log.d(TAG, "identify($clientPort) failed: ${e.message}")
            null
        }
    }

    fun extractConnectionData(packet: ByteArray, length: Int): Triple<InetSocketAddress, InetSocketAddress, Int>? {
        if (length < 20) return null
        val version = (packet[0].toInt() shr 4) and 0xF
        if (version != 4) return null
        // IHL counts 32-bit words, so a value of 5 gives a 20-byte header.
        val ihlBytes = (packet[0].toInt() and 0xF) * 4
        val protocol = packet[9].toInt() and 0xFF
        if (protocol != 6) return null
        // A full minimal TCP header is required, though only its two port fields are read.
        if (length < ihlBytes + 20) return null

        val srcIp = InetAddress.getByAddress(packet.copyOfRange(12, 16))
        val dstIp = InetAddress.getByAddress(packet.copyOfRange(16, 20))
        // Ports are big-endian, and masking with 0xFF stops sign extension. For example, bytes
        // 0x01 and 0xBB give 443.
        val srcPort = ((packet[ihlBytes].toInt() and 0xFF) shl 8) or (packet[ihlBytes + 1].toInt() and 0xFF)
        val dstPort = ((packet[ihlBytes + 2].toInt() and 0xFF) shl 8) or (packet[ihlBytes + 3].toInt() and 0xFF)

        return Triple(
            InetSocketAddress(srcIp, srcPort),
            InetSocketAddress(dstIp, dstPort),
            protocol
        )
    }
}
