/*
 * Three certainty levels for a domain: Confirmed, Inferred or Unknown.
 */
package com.evratro.ui.components

enum class DomainConfidence { Confirmed, Inferred, Unknown }
