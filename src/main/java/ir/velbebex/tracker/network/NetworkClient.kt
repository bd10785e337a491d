/*
 * Holds the server addresses and connection mode, persists them in shared preferences, and sends
 * every JSON request to the backend with failover across several base URLs. `init` loads the saved
 * settings and `updateSettings` replaces them. Every public suspend call moves onto
 * `Dispatchers.IO` and goes through `executeRequest`, which tries the candidate URLs in the order
 * the mode gives. `executeRequest` also writes the shared `lastConnectedType` and may change
 * `remoteUrl`, so those fields show the outcome of the most recent request. Call `init` before any
 * request, or the fields keep their compiled-in defaults and ignore saved settings.
 */
package ir.velbebex.tracker.network

import android.content.Context
import android.util.Log
import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.data.UserRole
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTP network client.
 * Handles:
 * 1. Configurable server URLs persisted in shared preferences.
 * 2. Automatic failover: remote server -> LAN -> fallback tunnel.
 * 3. Polling pending notifications.
 * 4. Authentication and data sync.
 */
object NetworkClient {
    /**
     * Log tag and preference keys; the keys must stay stable, or values saved by earlier installs
     * are no longer found.
     */
    private const val TAG = "VelbebexNet"
    private const val PREFS_NAME = "velbebex_network"
    private const val KEY_LOCAL_URL = "local_server_url"
    private const val KEY_REMOTE_URL = "remote_server_url"
    private const val KEY_ACTIVE_MODE = "active_mode"
    private const val KEY_CONFIG_VERSION = "network_config_v"
    /**
     * Saved configs with a lower stored version get their URLs reset to the defaults in `init`, so
     * raising this number forces every install back to the default addresses once.
     */
    private const val CURRENT_CONFIG_VERSION = 17

    const val DEFAULT_LOCAL_URL = "http://192.168.70.244:8090"
    const val DEFAULT_REMOTE_URL = "http://203.0.113.10:8090"
    const val FALLBACK_REMOTE_URL_1 = "https://fallback-tunnel.example"

    /**
     * In-memory copies of the settings that `executeRequest` reads; they change only through
     * `init`, `updateSettings` and, for `remoteUrl`, a successful HTTPS fallback in
     * `executeRequest`.
     */
    var localUrl: String = DEFAULT_LOCAL_URL
        private set
    /**
     * The setter is internal rather than private because `executeRequest` reassigns this after a
     * fallback succeeds.
     */
    var remoteUrl: String = DEFAULT_REMOTE_URL
        internal set
    /**
     * Any value other than "LOCAL" or "REMOTE" is treated as AUTO by `executeRequest`, including a
     * misspelled mode.
     */
    var activeMode: String = "AUTO" // "AUTO", "LOCAL", "REMOTE"
        private set

    /**
     * Display label of the last candidate that answered, or the offline label after every
     * candidate failed; it stays at its initial label until the first request finishes.
     */
    var lastConnectedType: String = "نامشخص"
        internal set

    /**
     * Loads the persisted URLs and mode into the fields; a missing preference falls back to the
     * defaults.
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A fresh install reads version 0 here, so it always takes the reset branch below.
        val savedVer = prefs.getInt(KEY_CONFIG_VERSION, 0)

        // If the saved config is older than CURRENT_CONFIG_VERSION, overwrite the URLs with the defaults
        if (savedVer < CURRENT_CONFIG_VERSION) {
            // Only the two URLs and the version are reset; the saved mode is kept, so a user's
            // LOCAL or REMOTE choice survives a version bump.
            prefs.edit()
                .putString(KEY_LOCAL_URL, DEFAULT_LOCAL_URL)
                .putString(KEY_REMOTE_URL, DEFAULT_REMOTE_URL)
                .putInt(KEY_CONFIG_VERSION, CURRENT_CONFIG_VERSION)
                .apply()
        }

        // The elvis fallbacks cover a stored null, which `getString` can return even when a
        // default is passed.
        localUrl = prefs.getString(KEY_LOCAL_URL, DEFAULT_LOCAL_URL) ?: DEFAULT_LOCAL_URL
        remoteUrl = prefs.getString(KEY_REMOTE_URL, DEFAULT_REMOTE_URL) ?: DEFAULT_REMOTE_URL
        activeMode = prefs.getString(KEY_ACTIVE_MODE, "AUTO") ?: "AUTO"
    }

    fun updateSettings(context: Context, newLocal: String, newRemote: String, newMode: String) {
        var sanitizedLocal = newLocal.trim()
        if (!sanitizedLocal.startsWith("http://") && !sanitizedLocal.startsWith("https://")) {
            sanitizedLocal = "http://$sanitizedLocal"
        }
        var sanitizedRemote = newRemote.trim()
        if (!sanitizedRemote.startsWith("http://") && !sanitizedRemote.startsWith("https://")) {
            sanitizedRemote = "https://$sanitizedRemote"
        }

        // The fields are set before the asynchronous `apply`, so requests made right away already
        // use the new values.
        localUrl = sanitizedLocal
        remoteUrl = sanitizedRemote
        activeMode = newMode

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_LOCAL_URL, sanitizedLocal)
            .putString(KEY_REMOTE_URL, sanitizedRemote)
            .putString(KEY_ACTIVE_MODE, newMode)
            .apply()
    }

    /**
     * Opens an HTTP connection to the candidate base URL with timeouts and JSON headers.
     */
    internal fun openConnectionWithCandidate(
        candidateUrl: String,
        endpoint: String,
        method: String = "GET",
        timeoutMs: Int = 3000
    ): HttpURLConnection {
        val url = URL("$candidateUrl$endpoint")
        // The cast assumes an http or https scheme; any other scheme throws ClassCastException,
        // which `executeRequest` catches as a failed candidate. The same timeout is used for
        // connecting and for each read.
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
    }

    /**
     * Executes a request with cascading failover: Remote -> IP LAN -> Tunnel.
     * Respects the user configuration mode as well.
     */
    internal fun executeRequest(endpoint: String, method: String = "GET", payload: String? = null): String {
        // The mode is read once, so a settings change during the loop does not alter the candidate
        // list of this request.
        val mode = activeMode
        // Builds the ordered base URLs to try, each paired with its display label; `distinctBy` on
        // the URL drops repeats, so if `remoteUrl` equals the fallback tunnel, REMOTE mode tries
        // only one entry.
        val candidates = when (mode) {
            "LOCAL" -> listOf(Pair(localUrl, "داخلی (LAN)"))
            "REMOTE" -> listOf(
                Pair(remoteUrl, "سرور ثابت اختصاصی"),
                Pair(FALLBACK_REMOTE_URL_1, "اینترنت کمکی")
            ).distinctBy { it.first }
            else -> { // AUTO
                // AUTO order is remote, then LAN, then tunnel. The first candidate with a 2xx
                // reply wins and the rest are not contacted.
                listOf(
                    Pair(remoteUrl, "سرور ثابت اختصاصی"),
                    Pair(localUrl, "داخلی (LAN)"),
                    Pair(FALLBACK_REMOTE_URL_1, "اینترنت کمکی")
                ).distinctBy { it.first }
            }
        }

        // Keeps only the last thrown exception, so the caller sees why the final candidate failed,
        // not the first.
        var lastException: Exception? = null
        for ((candidateUrl, candidateLabel) in candidates) {
            var connection: HttpURLConnection? = null
            try {
                // The LAN address gets a short 1500 ms budget only when other candidates follow;
                // every other case uses 3500 ms. In AUTO with three distinct URLs, a dead LAN
                // costs at most about 1.5 s to connect plus 1.5 s to read, while in LOCAL mode it
                // gets the full 3500 ms.
                val timeout = if (candidates.size > 1 && candidateUrl == localUrl) 1500 else 3500
                connection = openConnectionWithCandidate(candidateUrl, endpoint, method, timeout)
                
                // `doOutput` must be set before `outputStream` is first used. Closing the writer
                // finishes the body before `responseCode` starts reading the reply.
                if (payload != null) {
                    connection.doOutput = true
                    val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
                    writer.write(payload)
                    writer.flush()
                    writer.close()
                }

                // Reading the status code sends the request and waits for the response; connect
                // and read timeouts surface here as exceptions.
                val code = connection.responseCode
                // A non-2xx status records no exception and simply moves on; if every candidate
                // answers that way, the generic IOException below is thrown.
                if (code in 200..299) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
                    val body = reader.readText()
                    reader.close()
                    // The label is written only on success, so a caller reading
                    // `lastConnectedType` right after a successful call sees the server that
                    // answered.
                    lastConnectedType = candidateLabel
                    // When an HTTPS candidate other than the current remote answers, it becomes
                    // `remoteUrl` in memory only. The next AUTO list then starts with that
                    // address, and `distinctBy` merges it with the tunnel entry. `init` or
                    // `updateSettings` later restores the saved value.
                    if (candidateUrl.startsWith("https://") && candidateUrl != remoteUrl) {
                        remoteUrl = candidateUrl
                    }
                    return body
                }
            } catch (e: Exception) {
                lastException = e
                Log.d(TAG, "Connection to $candidateUrl failed: ${e.message}")
            } finally {
                // Runs after success, error status and exception alike; the body was already read
                // into memory, so returning is not affected.
                connection?.disconnect()
            }
        }

        // Reached only when no candidate returned 2xx; the offline label stays until a later
        // request succeeds.
        lastConnectedType = "آفلاین"
        throw lastException ?: IOException("All candidate endpoints failed.")
    }

    // 1. Check Server Online Status (Ping)
    suspend fun checkServerOnline(): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val resp = executeRequest("/api/ping", "GET")
            resp.contains("online")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Outcome of `loginOnServer`: `user` and `allUsers` are filled only on success, and
     * `errorMessage` only on failure.
     */
    data class LoginResult(val success: Boolean, val user: UserAccount? = null, val allUsers: List<UserAccount> = emptyList(), val errorMessage: String? = null)

    /**
     * Like the other Boolean senders, success means a 2xx reply whose raw text contains "success";
     * a network error, a non-2xx status from every candidate, or any other reply gives false.
     */
    suspend fun sendApproveTaskToServer(taskId: String, actorName: String = "مدیر"): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply { put("actorName", actorName) }.toString()
            val resp = executeRequest("/api/tasks/$taskId/approve", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    suspend fun sendRejectTaskToServer(taskId: String, reason: String, actorName: String = "مدیر"): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("reason", reason)
                put("actorName", actorName)
            }.toString()
            val resp = executeRequest("/api/tasks/$taskId/reject", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    /**
     * Posts a progress value with its note and date for one project; the values go to the server
     * unchanged.
     */
    suspend fun sendProgressToServer(projectId: String, progress: Int, note: String, date: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("progressValue", progress)
                put("note", note)
                put("date", date)
            }.toString()
            val resp = executeRequest("/api/projects/$projectId/progress", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    suspend fun sendCommitmentToServer(projectId: String, targetDate: String, totalDays: Int): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("targetDate", targetDate)
                put("totalDays", totalDays)
            }.toString()
            val resp = executeRequest("/api/projects/$projectId/commit", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    suspend fun sendProposeDateToServer(projectId: String, proposedDate: String, totalDays: Int, reason: String, managerName: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("proposedDate", proposedDate)
                put("totalDays", totalDays)
                put("reason", reason)
                put("managerName", managerName)
            }.toString()
            val resp = executeRequest("/api/projects/$projectId/propose_date", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    suspend fun sendApproveDateToServer(projectId: String, approvedDate: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply { put("approvedDate", approvedDate) }.toString()
            val resp = executeRequest("/api/projects/$projectId/approve_date", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    /**
     * Sends the role as the enum constant name, the same form `loginOnServer` reads back with
     * `UserRole.valueOf`.
     */
    suspend fun sendUserToServer(username: String, password: String, fullName: String, department: String, role: UserRole): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("username", username)
                put("password", password)
                put("fullName", fullName)
                put("department", department)
                put("role", role.name)
            }.toString()
            val resp = executeRequest("/api/users", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    /**
     * Posts the credentials, parses the reply as JSON and builds the signed-in account plus any
     * user list sent with it. A body that is not JSON, or a success reply missing "user",
     * "username", "password" or "fullName", throws and becomes a failed result carrying the
     * exception message.
     */
    suspend fun loginOnServer(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("username", username)
                put("password", password)
            }.toString()
            val resp = executeRequest("/api/login", "POST", payload)
            val json = JSONObject(resp)
            if (json.optString("status") == "success") {
                val uItem = json.getJSONObject("user")
                val loggedInUser = UserAccount(
                    username = uItem.getString("username"),
                    passwordHash = uItem.getString("password"),
                    fullName = uItem.getString("fullName"),
                    department = uItem.optString("department", ""),
                    role = try { UserRole.valueOf(uItem.getString("role")) } catch (e: Exception) { UserRole.MANAGER },
                    avatarInitials = uItem.optString("avatarInitials", "TS")
                )
                // `allUsers` is optional; without it the result carries an empty list. A single
                // malformed entry throws and fails the whole login.
                val allUsersList = mutableListOf<UserAccount>()
                val usersArr = json.optJSONArray("allUsers")
                if (usersArr != null) {
                    for (i in 0 until usersArr.length()) {
                        val item = usersArr.getJSONObject(i)
                        val itemRole = try { UserRole.valueOf(item.getString("role")) } catch (e: Exception) { UserRole.MANAGER }
                        allUsersList.add(
                            UserAccount(
                                username = item.getString("username"),
                                passwordHash = item.getString("password"),
                                fullName = item.getString("fullName"),
                                department = item.optString("department", ""),
                                role = itemRole,
                                avatarInitials = item.optString("avatarInitials", "TS")
                            )
                        )
                    }
                }
                LoginResult(true, loggedInUser, allUsersList)
            } else {
                // Any status other than "success", including a missing one, is a failure; the
                // server's "message" is used when present.
                LoginResult(false, errorMessage = json.optString("message", "خطای نامشخص"))
            }
        } catch (e: Exception) {
            LoginResult(false, errorMessage = e.message)
        }
    }

    /**
     * Unlike the Boolean senders, this checks the parsed "status" field and returns the outcome
     * with a user-facing text: a fixed confirmation on success, the server message on refusal, or
     * the exception text when the request or parsing fails.
     */
    suspend fun changeCredentials(currentUsername: String, newUsername: String, currentPassword: String, newPassword: String, fullName: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("currentUsername", currentUsername)
                put("newUsername", newUsername)
                put("currentPassword", currentPassword)
                put("newPassword", newPassword)
                put("fullName", fullName)
            }.toString()
            val resp = executeRequest("/api/change_credentials", "POST", payload)
            val json = JSONObject(resp)
            if (json.optString("status") == "success") true to "اطلاعات با موفقیت تغییر یافت."
            else false to json.optString("message", "ناموفق")
        } catch (e: Exception) {
            false to e.localizedMessage
        }
    }

    /**
     * Same ping as `checkServerOnline`, but the success text includes `lastConnectedType`, which
     * `executeRequest` has just set to the label of the answering candidate.
     */
    suspend fun testConnection(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val resp = executeRequest("/api/ping", "GET")
            if (resp.contains("online")) true to "سرور برقرار است ($lastConnectedType)"
            else false to "ارتباط با سرور قطع است."
        } catch (e: Exception) {
            false to "ارتباط با سرور قطع است."
        }
    }

    /**
     * Sends a domain change for one manager; `action` and `domain` are passed to the server
     * unchanged, and the result uses the same "success" substring test.
     */
    suspend fun updateManagerDomain(username: String, action: String, domain: String, actorName: String = "مدیر"): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("username", username)
                put("action", action)
                put("domain", domain)
                put("actorName", actorName)
            }.toString()
            val resp = executeRequest("/api/managers/domains", "POST", payload)
            resp.contains("success")
        } catch (e: Exception) { false }
    }

    /**
     * The three delete calls follow the `changeCredentials` pattern: a parsed "status", a fixed
     * confirmation on success, the server message or "ناموفق" otherwise, and the exception text on
     * error.
     */
    suspend fun deleteUserOnServer(username: String, actorName: String = "مدیر"): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("username", username)
                put("actorName", actorName)
            }.toString()
            val resp = executeRequest("/api/users/delete", "POST", payload)
            val json = JSONObject(resp)
            if (json.optString("status") == "success") true to "کاربر با موفقیت حذف شد."
            else false to json.optString("message", "ناموفق")
        } catch (e: Exception) { false to e.localizedMessage }
    }

    suspend fun deleteProjectOnServer(projectId: String, actorUsername: String = "admin", actorName: String = "مدیر"): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("projectId", projectId)
                put("actorUsername", actorUsername)
                put("actorName", actorName)
            }.toString()
            val resp = executeRequest("/api/projects/delete", "POST", payload)
            val json = JSONObject(resp)
            if (json.optString("status") == "success") true to "پروژه با موفقیت حذف شد."
            else false to json.optString("message", "ناموفق")
        } catch (e: Exception) { false to e.localizedMessage }
    }

    suspend fun deleteTaskOnServer(taskId: String, actorUsername: String = "admin", actorName: String = "مدیر"): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val payload = JSONObject().apply {
                put("taskId", taskId)
                put("actorUsername", actorUsername)
                put("actorName", actorName)
            }.toString()
            val resp = executeRequest("/api/tasks/delete", "POST", payload)
            val json = JSONObject(resp)
            if (json.optString("status") == "success") true to "تسک با موفقیت حذف شد."
            else false to json.optString("message", "ناموفق")
        } catch (e: Exception) { false to e.localizedMessage }
    }

    /**
     * Builds the outgoing message locally first, so every path returns a message and the caller
     * never sees an exception. The local id comes from the clock, so two sends in the same
     * millisecond share an id.
     */
    suspend fun sendDiscussionMessage(targetType: String, targetId: String, message: String, senderUsername: String, senderName: String, senderRole: String): DiscussionMessage = withContext(Dispatchers.IO) {
        val msg = DiscussionMessage(
            id = "LOCAL-${System.currentTimeMillis()}",
            targetType = targetType,
            targetId = targetId,
            senderUsername = senderUsername,
            senderName = senderName,
            senderRole = senderRole,
            message = message,
            createdAt = "هم‌اکنون"
        )
        
        // `timestamp` is not passed above, so the payload carries the default `DiscussionMessage`
        // assigns.
        return@withContext try {
            val payload = JSONObject().apply {
                put("messageId", msg.id)
                put("targetType", msg.targetType)
                put("targetId", msg.targetId)
                put("senderUsername", msg.senderUsername)
                put("senderName", msg.senderName)
                put("senderRole", msg.senderRole)
                put("message", msg.message)
                put("timestamp", msg.timestamp)
                put("createdAt", msg.createdAt)
            }.toString()
            val resp = executeRequest("/api/discussions", "POST", payload)
            // Inner try: a 2xx reply that is not valid JSON still returns the local message and
            // does not fall through to the outer catch.
            try {
                val json = JSONObject(resp)
                if (json.optString("status") == "success") {
                    // On success, the server's "reply_message" becomes the returned message, and
                    // each missing field is taken from the sent message. Only its text defaults to
                    // empty instead of to the sent text.
                    val replyObj = json.optJSONObject("reply_message")
                    if (replyObj != null) {
                        DiscussionMessage(
                            id = replyObj.optString("messageId", msg.id),
                            targetType = replyObj.optString("targetType", msg.targetType),
                            targetId = replyObj.optString("targetId", msg.targetId),
                            senderUsername = replyObj.optString("senderUsername", msg.senderUsername),
                            senderName = replyObj.optString("senderName", msg.senderName),
                            senderRole = replyObj.optString("senderRole", msg.senderRole),
                            message = replyObj.optString("message", ""),
                            timestamp = replyObj.optLong("timestamp", msg.timestamp),
                            createdAt = replyObj.optString("createdAt", msg.createdAt)
                        )
                    } else {
                        // A success without a reply object returns a system acknowledgment that
                        // keeps the sent id, target and timestamp but replaces the sender and
                        // text.
                        msg.copy(senderUsername = "system", senderName = "سیستم", senderRole = "MANAGER", message = "پیام شما دریافت شد.")
                    }
                } else msg
            } catch (e: Exception) { msg }
        } catch (e: Exception) { msg }
    }
}

/** The boolean [key] of this JSON reply; false when it is missing. A reply that is not JSON throws. */
internal fun String.jsonFlag(key: String): Boolean = JSONObject(this).optBoolean(key, false)
