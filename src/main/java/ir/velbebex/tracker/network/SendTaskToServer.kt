/*
 * Builds a JSON body from an AssignedTask's fields and POSTs it to /api/tasks on the IO
 * dispatcher, so callers can suspend from the main thread. The Boolean result is the only report
 * of success.
 */
package ir.velbebex.tracker.network

import android.util.Log
import ir.velbebex.tracker.data.AssignedTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendTaskToServer(task: AssignedTask): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply {
            put("id", task.id); put("projectId", task.projectId); put("projectTitle", task.projectTitle)
            put("domain", task.domain); put("title", task.title); put("description", task.description)
            put("assigneeUsername", task.assigneeUsername); put("assigneeName", task.assigneeName)
            put("department", task.department); put("priority", task.priority); put("deadline", task.deadline)
            // The task's assignedBy value is sent under the key senderName, and no key named
            // assignedBy appears in the payload.
            put("senderName", task.assignedBy); put("requiresApproval", task.requiresApproval)
            put("approvalStatus", task.approvalStatus); put("requesterUsername", task.requesterUsername)
            put("requesterName", task.requesterName); put("requesterDepartment", task.requesterDepartment)
            // senderUsername carries the same value as requesterUsername, so the two keys always
            // match in the request.
            put("senderUsername", task.requesterUsername)
        }
        // The reply's "success" flag must be true; any exception is logged at debug level
        // and reported as false.
        NetworkClient.executeRequest("/api/tasks", "POST", json.toString()).jsonFlag("success")
    } catch (e: Exception) {
        Log.d("VelbebexNet", "Send task to server failed: ${e.message}")
        false
    }
}
