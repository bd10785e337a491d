/*
 * Returns true only when the status reply contains ONLINE; any thrown exception gives false.
 */
package ir.velbebex.tracker.network

internal suspend fun checkServerOnline(): Boolean {
    return try {
        val response = NetworkClient.executeRequest("/api/status")
        response.contains("ONLINE")
    } catch (e: Exception) {
        false
    }
}
