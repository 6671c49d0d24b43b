/*
 * Looks up app info by destination, keyed by "ip:port" strings in appMap.
 */
package com.evratro.vpn

import java.util.concurrent.ConcurrentHashMap

internal object ConnectionCache {
    val appMap = ConcurrentHashMap<String, AppIdentifier.AppInfo>()

    fun getAppInfo(dstIp: String, dstPort: Int): AppIdentifier.AppInfo? {
        return appMap["$dstIp:$dstPort"]
    }
}
