package com.evratro

// TODO(capture): VPN consent + service start
fun startProxy() {}

fun stopProxy() {}

fun installCaCert() {}
