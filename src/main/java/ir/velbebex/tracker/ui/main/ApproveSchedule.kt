/*
 * Suspending wrapper that passes a project id and approved date unchanged to the server.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.sendApproveDateToServer

suspend fun approveSchedule(
    projectId: String,
    approvedDate: String
) {
    sendApproveDateToServer(
        projectId    = projectId,
        approvedDate = approvedDate
    )
}
