package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.PMOSummary
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount

// ─── UI State ─────────────────────────────────────────────────────────────────
data class MainUiState(
    val currentUser         : UserAccount?      = null,
    val allUsers            : List<UserAccount> = emptyList(),
    val activeTab           : ActiveTab         = ActiveTab.PROJECTS,
    val projects            : List<ProjectItem> = emptyList(),
    val filteredProjects    : List<ProjectItem> = emptyList(),
    val assignedTasks       : List<AssignedTask> = emptyList(),
    val myTasks             : List<AssignedTask> = emptyList(),
    val pendingApprovalTasks: List<AssignedTask> = emptyList(),
    val departments         : List<String>      = emptyList(),
    val selectedDepartment  : String            = "همه",
    val domains             : List<String>      = emptyList(),
    val selectedDomain      : String            = "همه",
    val searchQuery         : String            = "",
    val summary             : PMOSummary        = PMOSummary(0,0,0,0,0,0),
    val editingProject      : ProjectItem?      = null,
    val commitmentProject   : ProjectItem?      = null,
    val isAssignTaskDialogOpen   : Boolean      = false,
    val isRequestTaskDialogOpen  : Boolean      = false,
    val isAssignProjectDialogOpen: Boolean      = false,
    val isAddUserDialogOpen      : Boolean      = false,
    val isManageDomainsDialogOpen: Boolean      = false,
    val domainManagingUser       : UserAccount? = null,
    val isNetworkSettingsOpen    : Boolean      = false,
    val userManagementMessage    : String?      = null,
    val userDeleteBlockedMessage : String?      = null,

    // Confirmation dialogs
    val userToDeleteConfirm : UserAccount? = null,
    val taskToReject        : AssignedTask?= null,

    // Item-delete confirm for projects and tasks
    val projectToDeleteConfirm : ProjectItem?   = null,
    val taskToDeleteConfirm    : AssignedTask?  = null,

    // User edit credentials dialog
    val userToEditCredentials : UserAccount?   = null,
    val isChangeOwnPasswordOpen: Boolean        = false,

    // Login screen error
    val loginError          : String?           = null,

    // Discussion panel
    val activeDiscussion        : ActiveDiscussionTarget? = null,
    val discussions             : List<DiscussionMessage> = emptyList(),
    val isSendingDiscussionMessage: Boolean               = false,
)
