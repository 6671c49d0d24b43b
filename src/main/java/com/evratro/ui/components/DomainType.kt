/*
 * Classifies a domain as API, WEB or UNKNOWN, nothing else.
 */
package com.evratro.ui.components

enum class DomainType { API, WEB, UNKNOWN }
