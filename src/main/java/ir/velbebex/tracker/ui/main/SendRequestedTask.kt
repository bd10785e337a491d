package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.network.NetworkClient

internal suspend fun sendRequestedTask(newTask: AssignedTask) {
    NetworkClient.sendTaskToServer(newTask)
}
