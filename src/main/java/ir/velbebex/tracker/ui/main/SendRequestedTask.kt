/*
 * Sends a newly requested task to the server as given.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.network.sendTaskToServer

internal suspend fun sendRequestedTask(newTask: AssignedTask) {
    sendTaskToServer(newTask)
}
