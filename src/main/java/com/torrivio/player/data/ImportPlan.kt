/*
 * Candidates split into fresh and duplicate lists; isEmpty is true only when both lists are empty.
 */
package com.torrivio.player.data

data class ImportPlan(
    val fresh: List<ImportCandidate>,
    val duplicates: List<ImportCandidate>,
) {
    fun isEmpty() = fresh.isEmpty() && duplicates.isEmpty()
}
