/*
 * Holds one discussion message, linked to its subject through targetType and targetId.
 */
package ir.velbebex.tracker.data

/**
 * timestamp is 0L unless a value is passed.
 */
data class DiscussionMessage(
    val id: String,
    val targetType: String,
    val targetId: String,
    val senderUsername: String,
    val senderName: String,
    val senderRole: String,
    val message: String,
    val createdAt: String,
    val timestamp: Long = 0L
)
