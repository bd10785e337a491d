/*
 * Holds the data model for one task assigned to a person within a project.
 */
package ir.velbebex.tracker.data

/**
 * Immutable record in which priority, status, deadline and timestamps are plain Strings. Approval
 * fields default to a task that needs no approval, is already APPROVED, and has empty requester
 * and rejection details.
 */
data class AssignedTask(
    val id: String,
    val projectId: String,
    val projectTitle: String,
    val title: String,
    val description: String,
    val assigneeUsername: String,
    val assigneeName: String,
    val department: String,
    val priority: String,
    val deadline: String,
    val status: String,
    val createdAt: String,
    val assignedBy: String,
    val domain: String = "عمومی",
    val resultNote: String = "",
    val requiresApproval: Boolean = false,
    val approvalStatus: String = "APPROVED",
    val requesterUsername: String = "",
    val requesterName: String = "",
    val requesterDepartment: String = "",
    val approvedBy: String = "",
    val approvedAt: String = "",
    val rejectionReason: String = ""
)
