package com.evratro.vpn

import java.util.concurrent.ConcurrentHashMap

/**
 * Shared dst→UID lookup table populated by Tun2SocksRunner (SYN interception).
 *
 * Key: "dstIp:dstPort"  — uniquely identifies an outgoing flow.
 * Value: (uid, timestampMs)
 *
 * Entries older than TTL_MS are treated as missing.
 */
internal object TunUidCache {
    /**
     * For example, an entry put at t=0 still returns its UID at t=60 000 but returns null at t=60
     * 001.
     */
    private const val TTL_MS = 60_000L  // 60 s

    private data class Entry(val uid: Int, val ts: Long)
    private val cache = ConcurrentHashMap<String, Entry>()

    fun put(dstIp: String, dstPort: Int, uid: Int) {
        // The key has no source port, so a later SYN to the same destination replaces the earlier
        // UID.
        cache["$dstIp:$dstPort"] = Entry(uid, System.currentTimeMillis())
    }

    fun getUid(dstIp: String, dstPort: Int): Int? {
        val e = cache["$dstIp:$dstPort"] ?: return null
        // Expired entries are removed only when looked up, and only if unchanged, so a fresh put
        // for the same destination stays. Unread ones stay until clear().
        if (System.currentTimeMillis() - e.ts > TTL_MS) {
            cache.remove("$dstIp:$dstPort", e); return null
        }
        return e.uid
    }

    fun clear() = cache.clear()
}
