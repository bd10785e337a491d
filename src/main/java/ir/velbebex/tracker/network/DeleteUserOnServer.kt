/*
 * Asks the server to delete a user account, naming who acted, and returns a success flag with a
 * message. Exceptions are logged and become a failed pair.
 */
package ir.velbebex.tracker.network

import android.util.Log

import org.json.JSONObject

internal suspend fun deleteUserOnServer(
    username: String,
    actorName: String
): Pair<Boolean, String> {
    return try {
        val payload = JSONObject().apply {
            // The target username is trimmed and lowercased, while the actor name is sent
            // unchanged.
            put("username", username.trim().lowercase())
            put("actorName", actorName)
        }.toString()
        val response = NetworkClient.executeRequest("/api/users/delete", "POST", payload)
        val json = JSONObject(response)
        // A missing success field counts as false, so the error text or its default is returned.
        if (json.optBoolean("success", false)) Pair(true, json.optString("message", "کاربر با موفقیت حذف گردید."))
        else Pair(false, json.optString("error", "خطا در حذف کاربر"))
    } catch (e: Exception) {
        Log.e("VelbebexNet", "deleteUserOnServer failed: ${e.message}")
        Pair(false, "خطا در ارتباط با سرور: ${e.message}")
    }
}
