/*
 * Two size options, Small and Medium, for badge components.
 */
package com.evratro.ui.components

enum class BadgeSize { Small, Medium }
