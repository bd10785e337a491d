/*
 * Uploads a ProjectItem as a JSON object to the projects endpoint and returns whether the server
 * accepted it.
 */
package ir.velbebex.tracker.network

import android.util.Log

import ir.velbebex.tracker.data.ProjectItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendProjectToServer(project: ProjectItem): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("id", project.id)
                put("title", project.title)
                put("department", project.department)
                put("manager", project.manager)
                // The manager's username is sent under the assignee key, so the server receives
                // the manager as the assignee.
                put("assigneeUsername", project.managerUsername)
                put("weight", project.weight)
                put("kpiTarget", project.kpiTarget)
                put("targetDateByKaveh", project.targetDateByNima)
                // The estimate is sent under the key totalDays, the same key the commitment
                // request uses.
                put("totalDays", project.totalEstimatedDays)
            }
            // Only a reply whose "success" flag is true counts as accepted. Failures are logged at debug
            // level and return false.
            NetworkClient.executeRequest("/api/projects", "POST", payload.toString()).jsonFlag("success")
        } catch (e: Exception) {
            // The error is logged at debug level only.
            Log.d("VelbebexNet", "Send project to server failed: ${e.message}")
            false
        }
    }
}
