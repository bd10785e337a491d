/*
 * Rejects a task on the server, sending its id, the final reason and the actor.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.network.sendRejectTaskToServer

suspend fun confirmRejectTask(task: AssignedTask, finalReason: String, actor: String) {
    sendRejectTaskToServer(task.id, finalReason, actor)
}
