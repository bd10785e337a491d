/*
 * Approves a task on the server by sending only the task's id and the actor, ignoring every other
 * task field.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.network.sendApproveTaskToServer

// ── Task Actions ──────────────────────────────────────────────
suspend fun approveTaskRequest(task: AssignedTask, actor: String) {
    sendApproveTaskToServer(task.id, actor)
}
