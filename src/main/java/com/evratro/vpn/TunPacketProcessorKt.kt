package com.evratro.vpn

private const val TAG = "TunFwd"

// ── TCP flag bits in the flags byte of the TCP header ──────────────────────────
private const val TCP_FIN = 0x01
/**
 * These are bit masks for the TCP flags byte at header offset 13.
 */
private const val TCP_SYN = 0x02
private const val TCP_RST = 0x04
private const val TCP_ACK = 0x10
