/*
 * Sends an already-built task to the server as-is, adding nothing.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.network.sendTaskToServer

suspend fun assignTaskAndNotify(newTask: AssignedTask) {
    sendTaskToServer(newTask)
}
