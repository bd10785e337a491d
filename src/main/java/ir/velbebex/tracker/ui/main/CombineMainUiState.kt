/*
 * Builds one MainUiState from a flat array of the latest values and emits it once. Each of the 29
 * slots is read by fixed position and cast. From the signed-in account's role, the function
 * derives the visible projects, the department and domain options, the filtered project and task
 * lists, and a weighted PMO summary. The array must be filled in the same slot order that is read
 * here.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.PMOSummary
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.data.UserRole

import kotlinx.coroutines.flow.FlowCollector

// ترکیب حالت UI (پشتیبانی از فیلترهای وابسته)
@Suppress("UNCHECKED_CAST")
suspend fun FlowCollector<MainUiState>.combineMainUiState(array: Array<Any?>) {
    // Slots 0 to 28 are positional. `as?` slots become null on a missing or mismatched value.
    // Plain `as` slots throw ClassCastException. List casts check only that the value is a List,
    // not its element type.
    val account = array[0] as? UserAccount
    val accounts = array[1] as List<UserAccount>
    val projects = array[2] as List<ProjectItem>
    val tasks = array[3] as List<AssignedTask>
    val discussions = array[4] as List<DiscussionMessage>
    val activeDiscussion = array[5] as? ActiveDiscussionTarget
    val isSendingDiscussionMessage = array[6] as Boolean
    val activeTab = array[7] as ActiveTab
    val dept = array[8] as String
    val domain = array[9] as String
    val query = array[10] as String
    val editingProject = array[11] as? ProjectItem
    val commitmentProject = array[12] as? ProjectItem
    val isAssignTaskDialogOpen = array[13] as Boolean
    val isRequestTaskDialogOpen = array[14] as Boolean
    val isAssignProjectDialogOpen = array[15] as Boolean
    val isAddUserDialogOpen = array[16] as Boolean
    val isManageDomainsDialogOpen = array[17] as Boolean
    val domainManagingUser = array[18] as? UserAccount
    val isNetworkSettingsOpen = array[19] as Boolean
    val userManagementMessage = array[20] as? String
    val userDeleteBlockedMessage = array[21] as? String
    val userToDeleteConfirm = array[22] as? UserAccount
    val taskToReject = array[23] as? AssignedTask
    val projectToDeleteConfirm = array[24] as? ProjectItem
    val taskToDeleteConfirm = array[25] as? AssignedTask
    val userToEditCredentials = array[26] as? UserAccount
    val isChangeOwnPasswordOpen = array[27] as Boolean
    val loginError = array[28] as? String

    // Role is null when no account is signed in. Every SUPER_ADMIN check then fails, and the later
    // branches take the no-account path.
    val role = account?.role

    // پروژه‌های موردِ نظر
    val visibleProjects =
        when {
            role == UserRole.SUPER_ADMIN -> projects
            // With no account, nothing is visible. Otherwise only projects the user manages or
            // co-manages are shown, matched by exact, case-sensitive username.
            account == null            -> emptyList()
            else                       ->
                projects.filter { it.managerUsername == account.username || it.coManagers.contains(account.username) }
        }

    val visibleDepartments =
        when {
            // The admin gets the sentinel plus each distinct project department in first-seen
            // order. Others get only their own department, without the sentinel.
            role == UserRole.SUPER_ADMIN -> listOf("همه") + projects.map { it.department }.distinct()
            account != null            -> listOf(account.department)
            else                       -> listOf("همه")
        }

    // Project domains follow the chosen department, so picking a department narrows the domain
    // options.
    val visibleDomainProjects =
        if (dept == "همه") visibleProjects else visibleProjects.filter { it.department == dept }

    val accountDomains =
        when {
            role == UserRole.SUPER_ADMIN ->
                if (dept == "همه") accounts.flatMap { it.managedDomains }
                else accounts.filter { it.department == dept }.flatMap { it.managedDomains }
            // A null managedDomains counts as no domains.
            account != null -> account.managedDomains ?: emptyList()
            else            -> emptyList()
        }

    // Order is sentinel, then account domains, then project domains. Blanks are dropped and the
    // first occurrence is kept. For example, sentinel, A, blank, A, B becomes sentinel, A, B.
    val visibleDomains =
        (listOf("همه") + accountDomains + visibleDomainProjects.map { it.domain })
            .filter { it.isNotBlank() }
            .distinct()

    val filteredProjects =
        visibleProjects.filter { p ->
            val depOk = dept == "همه" || p.department == dept
            val domOk = domain == "همه" || p.domain == domain
            // A blank query matches everything. Otherwise the query is a case-insensitive
            // substring match on title, manager, domain or id.
            val qOk   = query.isBlank() ||
                    p.title.contains(query, true) ||
                    p.manager.contains(query, true) ||
                    p.domain.contains(query, true) ||
                    p.id.contains(query, true)
            depOk && domOk && qOk
        }

    val approvalTasks = when {
        // Only the admin gets an approval queue. It is not narrowed by department or domain.
        role == UserRole.SUPER_ADMIN -> tasks.filter { it.approvalStatus == "PENDING_APPROVAL" }
        else -> emptyList()
    }

    val regularTasks = when {
        role == UserRole.SUPER_ADMIN -> tasks.filter { it.approvalStatus != "PENDING_APPROVAL" }
        // A user sees tasks assigned to them that are not pending approval, plus every task they
        // requested in any status. Username matching ignores case here.
        account != null -> tasks.filter { t ->
            (t.assigneeUsername.equals(account.username, true) && t.approvalStatus != "PENDING_APPROVAL") ||
                    t.requesterUsername.equals(account.username, true)
        }
        else -> emptyList()
    }.filter { t ->
        val depOk = dept == "همه" || t.department == dept
        // The department and domain filters apply after the role filter, for every role.
        val domOk = domain == "همه" || t.domain == domain
        depOk && domOk
    }

    // خلاصه‌ی PMO روی همه‌ی پروژه‌های قابل مشاهده (بدون فیلتر) محاسبه می‌شود
    val totalProjects = visibleProjects.size
    // This is a weight-averaged integer. For example, progress 50 with weight 2 and progress 20
    // with weight 1 gives (100 + 20) / 3 = 40. The total weight is clamped to at least 1, so a
    // zero or negative total never divides by zero.
    val averageProgress = if (visibleProjects.isNotEmpty()) {
        val totalWeight = visibleProjects.sumOf { it.weight }.coerceAtLeast(1)
        visibleProjects.sumOf { it.progress * it.weight } / totalWeight
    } else 0
    // A project is critical if its status contains the marker text or its progress is below 25.
    val criticalCount = visibleProjects.count { it.status.contains("بحرانی") || it.progress < 25 }
    val completedCount = visibleProjects.count { it.progress >= 100 }
    val warningCount = visibleProjects.count { it.has24PercentWarning }
    // A project can be both critical and completed, so the subtraction may go below zero, hence
    // the clamp. Warnings are not subtracted.
    val onTrackCount = (totalProjects - criticalCount - completedCount).coerceAtLeast(0)
    val summary = PMOSummary(
        averageProgress,
        totalProjects,
        criticalCount,
        onTrackCount,
        completedCount,
        warningCount
    )

    // Arguments are positional, so their order must match MainUiState's constructor. The
    // unfiltered tasks list is passed alongside regularTasks.
    emit(
        MainUiState(
            account,
            accounts,
            activeTab,
            visibleProjects,
            filteredProjects,
            tasks,
            regularTasks,
            approvalTasks,
            visibleDepartments,
            dept,
            visibleDomains,
            domain,
            query,
            summary,
            editingProject,
            commitmentProject,
            isAssignTaskDialogOpen,
            isRequestTaskDialogOpen,
            isAssignProjectDialogOpen,
            isAddUserDialogOpen,
            isManageDomainsDialogOpen,
            domainManagingUser,
            isNetworkSettingsOpen,
            userManagementMessage,
            userDeleteBlockedMessage,
            userToDeleteConfirm,
            taskToReject,
            projectToDeleteConfirm,
            taskToDeleteConfirm,
            userToEditCredentials,
            isChangeOwnPasswordOpen,
            loginError,
            activeDiscussion,
            discussions,
            isSendingDiscussionMessage
        )
    )
}
