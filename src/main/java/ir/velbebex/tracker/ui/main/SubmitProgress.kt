/*
 * Passes a project's progress, note and date unchanged to the network sender.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.sendProgressToServer

internal suspend fun submitProgress(
    projectId: String,
    progress: Int,
    note: String,
    date: String
) {
    sendProgressToServer(projectId, progress, note, date)
}
