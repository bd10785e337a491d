/*
 * Posts a discussion message for a target and builds a DiscussionMessage from the copy the server
 * echoes back. It returns null when the post is not confirmed. The target type and sender username
 * are normalized before sending. The returned object prefers the server's fields and falls back to
 * the caller's arguments.
 */
package ir.velbebex.tracker.network

import android.util.Log

import ir.velbebex.tracker.data.DiscussionMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendDiscussionMessage(targetType: String, targetId: String, senderUsername: String, senderName: String, senderRole: String, message: String): DiscussionMessage? {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                // Trimmed and lowercased, so ' Task' and 'task' send the same value.
                put("targetType", targetType.trim().lowercase())
                put("targetId", targetId)
                put("message", message)
                put("senderUsername", senderUsername.trim().lowercase())
                put("senderName", senderName)
                put("senderRole", senderRole)
            }
            val responseStr = NetworkClient.executeRequest("/api/discussions", "POST", payload.toString())
            val json = JSONObject(responseStr)
            // Null results from three cases: a false or missing flag, a success reply without a
            // message object, or an exception.
            if (json.optBoolean("success", false)) {
                val m = json.optJSONObject("message")
                if (m != null) {
                    // The fallbacks are the unnormalized arguments. For example, targetType '
                    // Task' comes back as ' Task' if the server omits it. The id and createdAt
                    // fields fall back to empty, and timestamp falls back to 0.
                    DiscussionMessage(
                        id = m.optString("id", ""),
                        targetType = m.optString("targetType", targetType),
                        targetId = m.optString("targetId", targetId),
                        senderUsername = m.optString("senderUsername", senderUsername),
                        senderName = m.optString("senderName", senderName),
                        senderRole = m.optString("senderRole", senderRole),
                        message = m.optString("message", message),
                        createdAt = m.optString("createdAt", ""),
                        timestamp = m.optLong("timestamp", 0L)
                    )
                } else null
            } else null
        } catch (e: Exception) { Log.e("VelbebexNet", "sendDiscussionMessage failed: ${e.message}"); null }
    }
}
