/*
 * Posts a user's domain change (username, action, domain, actorName) as JSON to /api/users/domains
 * and returns whether the reply reports success.
 */
package ir.velbebex.tracker.network

import android.util.Log
import org.json.JSONObject

internal suspend fun updateManagerDomainRequest(
    username: String,
    action: String,
    domain: String,
    actorName: String
): Boolean {
    return try {
        val payload = JSONObject().apply {
            put("username", username)
            put("action", action)
            put("domain", domain)
            put("actorName", actorName)
        }.toString()
        val response = NetworkClient.executeRequest("/api/users/domains", "POST", payload)
        // A missing success field counts as failure, and so does any exception, which is logged
        // below.
        JSONObject(response).optBoolean("success", false)
    } catch (e: Exception) {
        Log.e("VelbebexNet", "updateManagerDomain failed: ${e.message}")
        false
    }
}
