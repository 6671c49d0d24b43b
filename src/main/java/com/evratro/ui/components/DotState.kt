/*
 * Four status states, Up, Down, Degraded and Idle, for dots.
 */
package com.evratro.ui.components

enum class DotState { Up, Down, Degraded, Idle }
