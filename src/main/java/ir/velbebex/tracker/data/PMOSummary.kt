/*
 * Plain value holding an overall progress figure and several project counts, together.
 */
package ir.velbebex.tracker.data

data class PMOSummary(
    val overallProgress: Int,
    val totalProjects: Int,
    val criticalCount: Int,
    val onTrackCount: Int,
    val completedCount: Int,
    val warning24PercentCount: Int
)
