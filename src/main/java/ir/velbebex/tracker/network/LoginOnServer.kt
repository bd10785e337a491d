/*
 * Logs a user in against the server and builds a LoginResult holding the signed-in account and
 * every account listed in the reply. The user object and each allUsers entry are mapped to
 * UserAccount in the same way, with empty strings filling any absent fields. Any exception,
 * including a malformed reply, ends as a failed result carrying the message and is logged at debug
 * level.
 */
package ir.velbebex.tracker.network

import android.util.Log

import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.data.UserRole

import org.json.JSONObject

internal suspend fun loginOnServer(username: String, password: String): NetworkClient.LoginResult {
    return try {
        val payload = JSONObject().apply { 
            // The username is trimmed and lowercased, and the password is trimmed, before sending.
            put("username", username.trim().lowercase())
            put("password", password.trim()) 
        }.toString()
        val response = NetworkClient.executeRequest("/api/login", "POST", payload)
        val resObj = JSONObject(response)
        if (resObj.optBoolean("success", false)) {
            // getJSONObject throws when user is absent even though success is true, and the catch
            // below then turns that into a failed result.
            val u = resObj.getJSONObject("user")
            val roleStr = u.optString("role", "MANAGER")
            // Any role string other than SUPER_ADMIN, including a missing one that defaults to
            // MANAGER, maps to MANAGER.
            val role = if (roleStr == "SUPER_ADMIN") UserRole.SUPER_ADMIN else UserRole.MANAGER
            val user = UserAccount(
                username = u.optString("username", ""),
                passwordHash = u.optString("passwordHash", ""),
                fullName = u.optString("fullName", ""),
                department = u.optString("department", ""),
                role = role,
                avatarInitials = u.optString("avatarInitials", "TS")
            )
            val usersList = mutableListOf<UserAccount>()
            // optJSONArray gives null when allUsers is absent, so the list stays empty instead of
            // failing.
            val allUsersArr = resObj.optJSONArray("allUsers")
            if (allUsersArr != null) {
                for (i in 0 until allUsersArr.length()) {
                    // getJSONObject throws if an entry is not an object, which aborts the whole
                    // login through the catch.
                    val item = allUsersArr.getJSONObject(i)
                    val rStr = item.optString("role", "MANAGER")
                    usersList.add(UserAccount(
                        username = item.optString("username", ""),
                        passwordHash = item.optString("passwordHash", ""),
                        fullName = item.optString("fullName", ""),
                        department = item.optString("department", ""),
                        role = if (rStr == "SUPER_ADMIN") UserRole.SUPER_ADMIN else UserRole.MANAGER,
                        avatarInitials = item.optString("avatarInitials", "TS")
                    ))
                }
            }
            // Arguments are passed positionally as the success flag, the signed-in user, and the
            // full user list.
            NetworkClient.LoginResult(true, user, usersList)
        } else {
            NetworkClient.LoginResult(false, errorMessage = resObj.optString("error", "نام کاربری یا رمز عبور اشتباه است."))
        }
    } catch (e: Exception) {
        Log.d("VelbebexNet", "Server login failed: ${e.message}")
        NetworkClient.LoginResult(false, errorMessage = "خطای اتصال به سرور: ${e.message}")
    }
}
