package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.NetworkClient

suspend fun approveSchedule(
    projectId: String,
    approvedDate: String
) {
    // approvedDate is passed on unchanged, with no format check here.
    NetworkClient.sendApproveDateToServer(
        projectId    = projectId,
        approvedDate = approvedDate
    )
}
