/*
 * Bundles what one sync returns: projects, tasks, users, a notification count and discussion
 * messages.
 */
package ir.velbebex.tracker.network

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount

data class SyncResult(
    val projects: List<ProjectItem>,
    val tasks: List<AssignedTask>,
    val users: List<UserAccount>,
    val notificationsCount: Int,
    val discussions: List<DiscussionMessage> = emptyList()
)
