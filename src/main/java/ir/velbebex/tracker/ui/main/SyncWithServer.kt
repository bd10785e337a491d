/*
 * Fetches a user's sync data and passes its four lists to the model's repository.
 */
package ir.velbebex.tracker.ui.main

import android.content.Context
import ir.velbebex.tracker.network.syncUserOperation

suspend fun syncWithServer(
    context: Context,
    username: String,
    model: MainScreenViewModel
) {
    val syncResult = syncUserOperation(username, context)
    // A null result leaves the repository untouched.
    syncResult?.let {
        val projects = it.projects
        val tasks = it.tasks
        val users = it.users
        val discussions = it.discussions
        model.repository.applySyncData(projects, tasks, users, discussions)
    }
}
