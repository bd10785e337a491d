/*
 * Reports a project's progress value, with a note and a date, to the server and returns whether it
 * was accepted.
 */
package ir.velbebex.tracker.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendProgressToServer(projectId: String, progress: Int, note: String, date: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("projectId", projectId)
                // The progress integer is sent as given, and no range is enforced here.
                put("progress", progress)
                put("note", note)
                put("date", date)
            }
            // Success is the reply's "success" flag. An exception yields false.
            NetworkClient.executeRequest("/api/projects/progress", "POST", payload.toString()).jsonFlag("success")
        } catch (e: Exception) { false }
    }
}
