/*
 * Lists the three kinds a DomainEntry's type field can hold for a host.
 */
package com.evratro.ui

internal enum class DomainType { API, WEB, UNKNOWN }
