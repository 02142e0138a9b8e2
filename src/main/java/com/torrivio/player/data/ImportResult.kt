/*
 * Outcome of an import: a count per media type, plus skipped and overwritten totals that both
 * default to zero.
 */
package com.torrivio.player.data

data class ImportResult(
    val counts: Map<MediaType, Int>,
    val skipped: Int = 0,
    val overwritten: Int = 0,
)
