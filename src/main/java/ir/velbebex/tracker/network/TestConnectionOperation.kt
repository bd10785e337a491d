/*
 * Probes candidate server roots for /api/status and stops at the first one that answers with a 2xx
 * code, records its label in NetworkClient.lastConnectedType, and returns a success flag with a
 * message. LOCAL tries only the LAN URL and REMOTE tries the remote URL, then the fallback. Any
 * other mode tries all three, with duplicate URLs removed.
 */
package ir.velbebex.tracker.network

// --- Helper: Connection Configuration Test ---
suspend fun testConnectionOperation(): Pair<Boolean, String> {
    val activeMode = NetworkClient.activeMode
    val candidates = if (activeMode == "LOCAL") {
        listOf(Pair(NetworkClient.localUrl, "شبکه داخلی (LAN)"))
    } else if (activeMode == "REMOTE") {
        listOf(
            Pair(NetworkClient.remoteUrl, "اینترنت"),
            Pair("https://fallback-tunnel.example", "اینترنت کمکی")
        ).distinctBy { it.first }
    } else {
        listOf(
            Pair(NetworkClient.localUrl, "شبکه داخلی (LAN)"),
            Pair(NetworkClient.remoteUrl, "اینترنت"),
            Pair("https://fallback-tunnel.example", "اینترنت کمکی")
        ).distinctBy { it.first }
    }

    // Candidate order decides which connection wins.
    for ((rootUrl, connectionLabel) in candidates) {
        try {
            // The 2500 argument is a short timeout, so unreachable hosts fail quickly.
            val connection = NetworkClient.openConnectionWithCandidate(rootUrl, "/api/status", "GET", 2500)
            val code = connection.responseCode
            if (code in 200..299) {
                connection.disconnect()
                NetworkClient.lastConnectedType = connectionLabel
                
                // A working https candidate other than the current remote URL becomes the remote URL
                if (rootUrl.startsWith("https://") && rootUrl != NetworkClient.remoteUrl) {
                    NetworkClient.remoteUrl = rootUrl
                }

                return Pair(true, "اتصال پایدار به $connectionLabel ($rootUrl)")
            }
            // A non-2xx response, or an exception, moves on to the next candidate.
            connection.disconnect()
        } catch (e: Exception) {
            // Silently check next candidate
        }
    }
    
    // The offline label is set only after every candidate has failed.
    NetworkClient.lastConnectedType = "آفلاین"
    return Pair(false, "سرور آفلاین است (خطای دسترسی به اینترنت یا Wi-Fi)")
}
