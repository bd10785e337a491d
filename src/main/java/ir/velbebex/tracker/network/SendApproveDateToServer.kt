package ir.velbebex.tracker.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendApproveDateToServer(projectId: String, approvedDate: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("projectId", projectId)
                put("approvedDate", approvedDate)
            }
            // Success means the reply's "success" flag is true. A body that is not JSON, and
            // any exception yields false.
            NetworkClient.executeRequest("/api/projects/approve-date", "POST", payload.toString()).jsonFlag("success")
        } catch (e: Exception) { false }
    }
}
