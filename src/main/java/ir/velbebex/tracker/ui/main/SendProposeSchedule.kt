/*
 * Passes a project's proposed date, day count, reason and manager name unchanged to the server
 * call, and returns nothing to the caller.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.sendProposeDateToServer

internal suspend fun sendProposeSchedule(
    projectId: String,
    proposedDate: String,
    totalDays: Int,
    reason: String,
    managerName: String
) {
    sendProposeDateToServer(
        projectId = projectId,
        proposedDate = proposedDate,
        totalDays = totalDays,
        reason = reason,
        managerName = managerName
    )
}
