/*
 * Sends a project's committed target date and total day count to the server unchanged.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.sendCommitmentToServer

internal suspend fun submitCommitment(
    projectId: String,
    targetDate: String,
    totalDays: Int
) {
    sendCommitmentToServer(
        projectId = projectId,
        targetDate = targetDate,
        totalDays = totalDays
    )
}
