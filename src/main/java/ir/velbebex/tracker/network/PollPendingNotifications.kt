/*
 * Fetches the user's pending task notifications from the server on the IO dispatcher and raises
 * one local notification per entry through NotificationHelper. Entries are handled in order, so if
 * one fails, the ones before it have already been shown.
 */
package ir.velbebex.tracker.network

import android.content.Context
import android.util.Log

import ir.velbebex.tracker.notification.NotificationHelper

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun pollPendingNotifications(username: String, context: Context) = withContext(Dispatchers.IO) {
    // A blank username skips the request and returns without logging.
    if (username.isBlank()) return@withContext
    try {
        val uname = username.trim().lowercase()
        val response = NetworkClient.executeRequest("/api/notifications/poll?username=" + URLEncoder.encode(uname, "UTF-8"))
        val json = JSONObject(response)
        // A missing notifications field counts as an empty list, so the loop runs zero times.
        val notifications = json.optJSONArray("notifications") ?: JSONArray()

        for (i in 0 until notifications.length()) {
            val notifObj = notifications.getJSONObject(i)
            val taskId = notifObj.optString("taskId", "TSK-0")
            val taskTitle = notifObj.optString("taskTitle", "اقدام جدید")
            // Missing fields fall back to fixed defaults, and the assignee falls back to the raw
            // username, not the trimmed and lowercased one.
            val assigneeName = notifObj.optString("assigneeName", username)
            val deadline = notifObj.optString("deadline", "فوری")
            val priority = notifObj.optString("priority", "مهم")
            val senderName = notifObj.optString("senderName", "کاوه")

            NotificationHelper.triggerTaskNotification(
                context = context,
                taskId = taskId,
                taskTitle = taskTitle,
                assigneeName = assigneeName,
                deadline = deadline,
                priority = priority,
                senderName = senderName
            )
        }
    } catch (e: Exception) {
        // Any exception, including a non-JSON reply, ends the poll here and is not rethrown.
        Log.d("VelbebexNet", "Poll failed: ${e.message}")
    }
}
