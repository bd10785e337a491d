/*
 * Sends a credential change for a user to the server and turns the JSON reply into a success flag
 * plus a message to show. Every failure, including a network or parse error, comes back as a false
 * pair rather than a thrown exception.
 */
package ir.velbebex.tracker.network

import org.json.JSONObject

internal suspend fun changeCredentials(
    currentUsername: String,
    newUsername: String,
    currentPassword: String,
    newPassword: String,
    fullName: String
): Pair<Boolean, String> {
    return try {
        val payload = JSONObject().apply {
            // Usernames are trimmed and lowercased so that case or stray spaces do not change
            // which account is matched.
            put("currentUsername", currentUsername.trim().lowercase())
            put("newUsername", newUsername.trim().lowercase())
            put("currentPassword", currentPassword.trim())
            // A blank new password or full name is left out of the payload, so only non-blank
            // optional fields are sent.
            if (newPassword.isNotBlank()) put("newPassword", newPassword.trim())
            if (fullName.isNotBlank()) put("fullName", fullName.trim())
        }.toString()
        val response = NetworkClient.executeRequest("/api/users/change-credentials", "POST", payload)
        val resObj = JSONObject(response)
        if (resObj.optBoolean("success", false)) {
            Pair(true, resObj.optString("message", "مشخصات با موفقیت به‌روزرسانی شد."))
        } else {
            Pair(false, resObj.optString("error", "خطا در به‌روزرسانی مشخصات"))
        }
    } catch (e: Exception) {
        Pair(false, "خطا در ارتباط با سرور: ${e.message}")
    }
}
