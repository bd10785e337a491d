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
            // Success means the raw response text contains "success". The body is not parsed, and
            // any exception yields false.
            NetworkClient.executeRequest("/api/projects/approve-date", "POST", payload.toString()).contains("success")
        } catch (e: Exception) { false }
    }
}
