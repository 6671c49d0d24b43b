package com.evratro.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.evratro.R
import com.evratro.repository.InterceptorRepository
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

private const val TAG = "CaptureVpn"
private const val CHANNEL_ID = "capture"
private const val SOCKS5_PORT = 1080

/**
 * The capture VPN: a foreground service that routes all IPv4 of every other app into a TUN, runs
 * the [CaptureProxy] (the HTTP proxy the VPN network announces, and the SOCKS5 port) and tun2socks on
 * the TUN, or [TunPacketProcessor] where the tun2socks binary is missing.
 */
class CaptureVpnService : VpnService() {

    private var proxy: CaptureProxy? = null
    private var tun: ParcelFileDescriptor? = null
    private var tun2socks: Tun2SocksRunner? = null
    private var forwarder: CoroutineScope? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            tearDown()
            stopSelf()
            return START_NOT_STICKY
        }
        if (proxy == null) setUp()
        return START_STICKY
    }

    override fun onDestroy() {
        tearDown()
        super.onDestroy()
    }

    private fun setUp() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Capture", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sentryx Monitor")
            .setContentText("Capturing on :$HTTP_PROXY_PORT")
            .setOngoing(true)
            .build()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, 1, notification, type)

        proxy = CaptureProxy(this, ::protect, ::protect).also { it.start(SOCKS5_PORT) }

        // No TUN (the builder fails, or yields none without consent): the proxy and the SOCKS5 port
        // still capture what reaches them.
        tun = runCatching { buildTun() }.onFailure { Log.w(TAG, "no TUN: $it") }.getOrNull()?.also { pfd ->
            val runner = Tun2SocksRunner(this).also { tun2socks = it }
            runner.start(pfd, SOCKS5_PORT)
            if (!runner.isRunning()) {
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { forwarder = it }
                TunPacketProcessor(FileInputStream(pfd.fileDescriptor), FileOutputStream(pfd.fileDescriptor), ::protect, ::protect, scope).start()
            }
        }
        InterceptorRepository.setCapturing(true)
    }

    /** All IPv4 of every app but this one, with the proxy announced to the apps that honour it. */
    private fun buildTun(): ParcelFileDescriptor? {
        // The InetAddress overloads: the String ones parse with a platform-only call.
        val builder = Builder()
            .setSession("Sentryx Monitor")
            .addAddress(InetAddress.getByName("10.8.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("8.8.8.8"))
            .addDisallowedApplication(packageName)
            // The TUN's reads block (the default is non-blocking), as both readers of it expect.
            .setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", HTTP_PROXY_PORT))
        return builder.establish()
    }

    private fun tearDown() {
        tun2socks?.stop()
        forwarder?.cancel()
        proxy?.stop()
        runCatching { tun?.close() }
        tun2socks = null; forwarder = null; proxy = null; tun = null
        TunUidCache.clear()
        ConnectionCache.appMap.clear()
        AppIdentifier.clearCaches()
        InterceptorRepository.setCapturing(false)
    }

    companion object {
        const val ACTION_STOP = "com.evratro.vpn.STOP"

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, CaptureVpnService::class.java))

        fun stop(context: Context) {
            context.startService(Intent(context, CaptureVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
