package ir.velbebex.tracker.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendCommitmentToServer(projectId: String, targetDate: String, totalDays: Int): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("projectId", projectId)
                put("targetDate", targetDate)
                // totalDays goes out as a JSON number, not a string.
                put("totalDays", totalDays)
            }
            // Only a reply whose "success" flag is true counts as accepted. An exception yields
            // false.
            NetworkClient.executeRequest("/api/projects/commit", "POST", payload.toString()).jsonFlag("success")
        } catch (e: Exception) { false }
    }
}
