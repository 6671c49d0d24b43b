/*
 * Three size options, Small, Medium and Large, for status elements.
 */
package com.evratro.ui.components

enum class StatusSize { Small, Medium, Large }
