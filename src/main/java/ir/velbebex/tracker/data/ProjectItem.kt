package ir.velbebex.tracker.data

/**
 * Dates are plain strings and progress, weight and day counts are unchecked Ints, so no format or
 * range is enforced here. Equality and copy() cover every field, including the trajectory and
 * coManagers lists.
 */
data class ProjectItem(
    val id: String,
    val title: String,
    val department: String,
    val manager: String, // Name of the PM
    val managerUsername: String, // Username of the PM
    val weight: Int,
    val progress: Int,
    val status: String,
    val lastUpdate: String,
    val trajectory: List<Int>, // History of progress values
    val latestNote: String,
    val kpiTarget: String,
    val assignedDate: String, // Date assigned
    val committedCompletionDate: String?, // Committed completion date or null
    val totalEstimatedDays: Int, // Total days allocated
    val daysElapsed: Int, // Days passed since assignment
    val requiresCommitmentIn24h: Boolean,
    val has24PercentWarning: Boolean,
    val targetDateByNima: String? = null, // Target date set by the Super Admin
    val proposedDateByManager: String? = null, // New date proposed by Manager
    val managerProposalReason: String? = null, // Reason why manager proposed a different date
    val isDateProposalPending: Boolean = false, // If true, Manager proposed a new date to the Super Admin
    val domain: String = "عمومی", // ماژول اصلی
    val coManagers: List<String> = emptyList() // لیستی از یوزرنیم‌های همپروژه‌ای
)
