/*
 * Asks the server to approve a task on behalf of an actor and reports whether it accepted.
 */
package ir.velbebex.tracker.network

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendApproveTaskToServer(taskId: String, actorName: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("taskId", taskId)
                put("actorName", actorName)
            }
            val responseStr = NetworkClient.executeRequest("/api/tasks/approve", "POST", payload.toString())
            val json = JSONObject(responseStr)
            // Only an explicit true flag returns true; a missing flag counts as rejection.
            json.optBoolean("success", false)
        } catch (e: Exception) {
            // A network error or a non-JSON body is logged and yields false.
            Log.e("VelbebexNet", "sendApproveTaskToServer failed: ${e.message}")
            false
        }
    }
}
