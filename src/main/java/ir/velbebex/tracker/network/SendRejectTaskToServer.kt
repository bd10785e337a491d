package ir.velbebex.tracker.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendRejectTaskToServer(taskId: String, reason: String, actorName: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply { put("taskId", taskId); put("rejectionReason", reason); put("actorName", actorName) }
        val res = NetworkClient.executeRequest("/api/tasks/reject", "POST", payload.toString())
        // Like the other senders, this one parses the body as JSON: a non-JSON body or a missing
        // success field gives false.
        JSONObject(res).optBoolean("success", false)
    } catch (e: Exception) { Log.e("VelbebexNet", "sendRejectTaskToServer failed: ${e.message}"); false }
}
