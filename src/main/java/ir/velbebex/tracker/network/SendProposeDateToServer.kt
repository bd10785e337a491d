package ir.velbebex.tracker.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendProposeDateToServer(projectId: String, proposedDate: String, totalDays: Int, reason: String, managerName: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply {
            put("projectId", projectId)
            put("proposedDate", proposedDate)
            put("totalDays", totalDays)
            put("reason", reason)
            put("managerName", managerName)
        }
        val response = NetworkClient.executeRequest("/api/projects/propose-date", "POST", json.toString())
        // Success means the response body has a "success" flag that is true; any exception,
        // including a failed request, returns false instead of propagating.
        response.jsonFlag("success")
    } catch (e: Exception) { false }
}
