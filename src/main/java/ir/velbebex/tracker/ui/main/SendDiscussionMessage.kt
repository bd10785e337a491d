/*
 * Sends a discussion message to the server, swaps the local placeholder identified by tempId for
 * the server's copy, and then resyncs. Any failure is only logged, and the sending flag is cleared
 * in every case.
 */
package ir.velbebex.tracker.ui.main

import android.content.Context

internal suspend fun MainScreenViewModel.sendDiscussionMessage(
    active: ActiveDiscussionTarget,
    trimmed: String,
    user: ir.velbebex.tracker.data.UserAccount,
    tempId: String,
    context: Context
) {
    try {
        val sentMsg = ir.velbebex.tracker.network.sendDiscussionMessage(
            targetType = active.targetType.lowercase(),
            targetId = active.targetId,
            message = trimmed,
            senderUsername = user.username,
            senderName = user.fullName,
            senderRole = user.role.name
        )
        if (sentMsg != null) {
            repository.replaceDiscussionMessage(tempId, sentMsg)
        }
        syncWithServer(context)
    } catch (e: Exception) {
        android.util.Log.e("VelbebexNet", "Failed to send discussion: ${e.message}")
    } finally {
        _isSendingDiscussionMessage.value = false
    }
}
