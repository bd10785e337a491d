/*
 * Fetches one user's snapshot from the sync endpoint, shows a local notification for each pending
 * entry, then turns the projects, tasks, users and discussions arrays into model lists bundled in
 * a SyncResult. Notifications fire before the other arrays are parsed, so if a later element fails
 * to parse, they have already been shown even though the function returns null. Any exception,
 * such as unparseable JSON or a non-object array element, is caught and logged, so the caller gets
 * either complete data or null, never a partial result.
 */
package ir.velbebex.tracker.network

import android.content.Context
import android.util.Log
import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.data.UserRole
import ir.velbebex.tracker.notification.NotificationHelper
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// --- Helper: fetches the user's data from the server and raises its pending notifications ---
suspend fun syncUserOperation(username: String, context: Context): SyncResult? {
    // A blank username returns the same null as a failed sync, without any network call, so
    // callers cannot tell the two apart.
    if (username.isBlank()) return null
    return try {
        // The username is trimmed and lowercased before URL-encoding, so "  Sam " and "sam" send
        // the same query.
        val response = NetworkClient.executeRequest("/api/sync?username=${URLEncoder.encode(username.trim().lowercase(), "UTF-8")}")
        val json = JSONObject(response)
        // A missing or non-boolean success field counts as false, which gives null.
        if (json.optBoolean("success", false)) {
            val allNotifs = json.optJSONArray("notifications") ?: JSONArray()
            // Each array entry raises exactly one notification, and notificationsCount later
            // reports this same array length.
            for (i in 0 until allNotifs.length()) {
                val nObj = allNotifs.getJSONObject(i)
                // Missing fields fall back to defaults, and the assignee name defaults to the
                // username being synced.
                NotificationHelper.triggerTaskNotification(
                    context = context,
                    taskId = nObj.optString("taskId", "TSK-0"),
                    taskTitle = nObj.optString("taskTitle", "اقدام جدید"),
                    assigneeName = nObj.optString("assigneeName", username),
                    deadline = nObj.optString("deadline", "فوری"),
                    priority = nObj.optString("priority", "مهم"),
                    senderName = nObj.optString("senderName", "کاوه")
                )
            }

            // Parse Projects
            val projsArr = json.optJSONArray("projects") ?: JSONArray()
            val parsedProjs = mutableListOf<ProjectItem>()
            for (i in 0 until projsArr.length()) {
                val o = projsArr.getJSONObject(i)
                val trajArr = o.optJSONArray("trajectory") ?: JSONArray()
                val traj = mutableListOf<Int>()
                // Non-integer entries become 0, so [10, "x", 40] parses as [10, 0, 40].
                for (j in 0 until trajArr.length()) traj.add(trajArr.optInt(j, 0))
                
                // A missing coManagers array leaves an empty list rather than null.
                val coArr = o.optJSONArray("coManagers")
                val parsedCoManagers = mutableListOf<String>()
                if (coArr != null) {
                    for (j in 0 until coArr.length()) {
                        parsedCoManagers.add(coArr.optString(j))
                    }
                }

                // An empty trajectory is replaced by listOf(0), so consumers always get at least
                // one point; isNull is true for an absent key and for JSON null, and both map the
                // nullable date fields to null instead of an empty string.
                parsedProjs.add(
                    ProjectItem(
                        id = o.optString("id", "PRJ-0"),
                        title = o.optString("title", ""),
                        department = o.optString("department", "عمومی"),
                        manager = o.optString("manager", ""),
                        managerUsername = o.optString("managerUsername", ""),
                        weight = o.optInt("weight", 10),
                        progress = o.optInt("progress", 0),
                        status = o.optString("status", "در حال اجرا"),
                        lastUpdate = o.optString("lastUpdate", "امروز"),
                        trajectory = if (traj.isEmpty()) listOf(0) else traj,
                        latestNote = o.optString("latestNote", ""),
                        kpiTarget = o.optString("kpiTarget", ""),
                        assignedDate = o.optString("assignedDate", "امروز"),
                        committedCompletionDate = if (o.isNull("committedCompletionDate")) null else o.optString("committedCompletionDate"),
                        totalEstimatedDays = o.optInt("totalEstimatedDays", 0),
                        daysElapsed = o.optInt("daysElapsed", 0),
                        requiresCommitmentIn24h = o.optBoolean("requiresCommitmentIn24h", false),
                        has24PercentWarning = o.optBoolean("has24PercentWarning", false),
                        targetDateByNima = if (o.isNull("targetDateByNima")) null else o.optString("targetDateByNima"),
                        proposedDateByManager = if (o.isNull("proposedDateByManager")) null else o.optString("proposedDateByManager"),
                        managerProposalReason = if (o.isNull("managerProposalReason")) null else o.optString("managerProposalReason"),
                        isDateProposalPending = o.optBoolean("isDateProposalPending", false),
                        domain = o.optString("domain", "عمومی"),
                        coManagers = parsedCoManagers
                    )
                )
            }

            // Parse Tasks
            val tasksArr = json.optJSONArray("tasks") ?: JSONArray()
            val parsedTasks = mutableListOf<AssignedTask>()
            for (i in 0 until tasksArr.length()) {
                val o = tasksArr.getJSONObject(i)
                // approvalStatus defaults to APPROVED, so a task sent without that field is
                // treated as already approved.
                parsedTasks.add(
                    AssignedTask(
                        id = o.optString("id", "TSK-0"),
                        projectId = o.optString("projectId", "PRJ-01"),
                        projectTitle = o.optString("projectTitle", ""),
                        title = o.optString("title", ""),
                        description = o.optString("description", ""),
                        assigneeUsername = o.optString("assigneeUsername", ""),
                        assigneeName = o.optString("assigneeName", ""),
                        department = o.optString("department", ""),
                        priority = o.optString("priority", "عادی"),
                        deadline = o.optString("deadline", ""),
                        status = o.optString("status", "در انتظار اقدام"),
                        createdAt = o.optString("createdAt", "امروز"),
                        assignedBy = o.optString("assignedBy", "کاوه"),
                        domain = o.optString("domain", "عمومی"),
                        resultNote = o.optString("resultNote", ""),
                        requiresApproval = o.optBoolean("requiresApproval", false),
                        approvalStatus = o.optString("approvalStatus", "APPROVED"),
                        requesterUsername = o.optString("requesterUsername", ""),
                        requesterName = o.optString("requesterName", ""),
                        requesterDepartment = o.optString("requesterDepartment", ""),
                        approvedBy = o.optString("approvedBy", ""),
                        approvedAt = o.optString("approvedAt", ""),
                        rejectionReason = o.optString("rejectionReason", "")
                    )
                )
            }

            // Parse Users
            val usersArr = json.optJSONArray("allUsers") ?: JSONArray()
            val parsedUsers = mutableListOf<UserAccount>()
            for (i in 0 until usersArr.length()) {
                val o = usersArr.getJSONObject(i)
                val roleStr = o.optString("role", "MANAGER")
                // Only the exact string SUPER_ADMIN maps to that role, and "super_admin", unknown
                // values or a missing role all become MANAGER.
                val roleObj = if (roleStr == "SUPER_ADMIN") UserRole.SUPER_ADMIN else UserRole.MANAGER
                // An absent managedDomains array gives an empty list.
                val domainsArr = o.optJSONArray("managedDomains")
                val parsedDomains = mutableListOf<String>()
                if (domainsArr != null) {
                    for (j in 0 until domainsArr.length()) {
                        parsedDomains.add(domainsArr.optString(j))
                    }
                }
                parsedUsers.add(
                    UserAccount(
                        username = o.optString("username", ""),
                        passwordHash = o.optString("passwordHash", "1234"),
                        fullName = o.optString("fullName", ""),
                        department = o.optString("department", ""),
                        role = roleObj,
                        avatarInitials = o.optString("avatarInitials", "TS"),
                        managedDomains = parsedDomains
                    )
                )
            }

            // Parse Discussions
            val discArr = json.optJSONArray("discussions") ?: JSONArray()
            val parsedDiscussions = mutableListOf<DiscussionMessage>()
            for (i in 0 until discArr.length()) {
                val o = discArr.getJSONObject(i)
                // targetType is lowercased, so "TASK" and "task" from the server yield the same
                // value for later matching.
                parsedDiscussions.add(
                    DiscussionMessage(
                        id = o.optString("id", ""),
                        targetType = o.optString("targetType", "").lowercase(),
                        targetId = o.optString("targetId", ""),
                        senderUsername = o.optString("senderUsername", ""),
                        senderName = o.optString("senderName", ""),
                        senderRole = o.optString("senderRole", ""),
                        message = o.optString("message", ""),
                        createdAt = o.optString("createdAt", ""),
                        timestamp = o.optLong("timestamp", 0L)
                    )
                )
            }

            // notificationsCount counts the notifications triggered above, not the parsed tasks.
            SyncResult(
                projects = parsedProjs,
                tasks = parsedTasks,
                users = parsedUsers,
                notificationsCount = allNotifs.length(),
                discussions = parsedDiscussions
            )
        } else null
    } catch (e: Exception) {
        // The message can be null for some exceptions, which logs as "Sync failed: null".
        Log.d("VelbebexNet", "Sync failed: ${e.message}")
        null
    }
}
