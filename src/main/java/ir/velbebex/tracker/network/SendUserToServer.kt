/*
 * Posts account details to /api/users on the IO dispatcher. True means the reply reported success,
 * while exceptions are logged as errors and return false.
 */
package ir.velbebex.tracker.network

import android.util.Log
import ir.velbebex.tracker.data.UserRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendUserToServer(username: String, password: String, fullName: String, department: String, role: UserRole): Boolean = withContext(Dispatchers.IO) {
    try {
        // The role is sent as the enum constant's name, so renaming a constant changes the value
        // sent.
        val json = JSONObject().apply { put("username", username); put("password", password); put("fullName", fullName); put("department", department); put("role", role.name) }
        val response = NetworkClient.executeRequest("/api/users", "POST", json.toString())
        response.jsonFlag("success")
    } catch (e: Exception) {
        Log.e("VelbebexNet", "sendUserToServer error: ${e.message}")
        false
    }
}
