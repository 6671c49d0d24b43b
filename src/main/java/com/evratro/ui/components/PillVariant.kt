/*
 * Four styling variants for a pill: Primary, Danger, Ghost, Success.
 */
package com.evratro.ui.components

enum class PillVariant { Primary, Danger, Ghost, Success }
