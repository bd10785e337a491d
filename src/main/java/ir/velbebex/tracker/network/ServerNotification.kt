/*
 * Carries one server notification about an assigned task, with deadline and priority kept as plain
 * strings.
 */
package ir.velbebex.tracker.network

data class ServerNotification(
    val id: String,
    val taskId: String,
    val taskTitle: String,
    val assigneeUsername: String,
    val assigneeName: String,
    val deadline: String,
    val priority: String,
    val senderName: String
)
