/*
 * Asks the server to delete a task for an acting user and reduces the JSON reply to a success flag
 * and a message. Any exception is logged and returned as a failed pair.
 */
package ir.velbebex.tracker.network

import android.util.Log

import org.json.JSONObject

internal suspend fun deleteTaskOnServer(
    taskId: String,
    actorUsername: String,
    actorName: String
): Pair<Boolean, String> {
    return try {
        val payload = JSONObject().apply {
            put("taskId", taskId)
            // Only the actor username is trimmed and lowercased; the task id and actor name are
            // sent as given.
            put("actorUsername", actorUsername.trim().lowercase())
            put("actorName", actorName)
        }.toString()
        val response = NetworkClient.executeRequest("/api/tasks/delete", "POST", payload)
        val json = JSONObject(response)
        // A missing success field counts as false, so the error text or its default is returned.
        if (json.optBoolean("success", false)) Pair(true, json.optString("message", "اقدام با موفقیت حذف گردید."))
        else Pair(false, json.optString("error", "خطا در حذف اقدام"))
    } catch (e: Exception) {
        Log.e("VelbebexNet", "deleteTaskOnServer failed: ${e.message}")
        Pair(false, "خطا در ارتباط با سرور: ${e.message}")
    }
}
