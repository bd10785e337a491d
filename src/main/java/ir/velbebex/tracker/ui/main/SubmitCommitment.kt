package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.NetworkClient

internal suspend fun submitCommitment(
    projectId: String,
    targetDate: String,
    totalDays: Int
) {
    NetworkClient.sendCommitmentToServer(
        projectId = projectId,
        targetDate = targetDate,
        totalDays = totalDays
    )
}
