package ir.velbebex.tracker.ui.main

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DataRepository
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.network.NetworkClient
import ir.velbebex.tracker.notification.NotificationHelper

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(
    private val repository: DataRepository
) : ViewModel() {

    // 1. Core States
    private val _activeTab = MutableStateFlow(ActiveTab.PROJECTS)
    private val _selectedDepartment = MutableStateFlow("همه")
    private val _selectedDomain = MutableStateFlow("همه") // Sub-scope category
    private val _searchQuery = MutableStateFlow("")

    // 2. Dialog / Interactive Modals States
    private val _editingProject = MutableStateFlow<ProjectItem?>(null)
    private val _commitmentProject = MutableStateFlow<ProjectItem?>(null)
    
    private val _isAssignTaskDialogOpen = MutableStateFlow(false)
    private val _isRequestTaskDialogOpen = MutableStateFlow(false)
    private val _isAssignProjectDialogOpen = MutableStateFlow(false)
    private val _isAddUserDialogOpen = MutableStateFlow(false)
    
    // Smart allocation manager dialog
    private val _isManageDomainsDialogOpen = MutableStateFlow(false)
    private val _domainManagingUser = MutableStateFlow<UserAccount?>(null)

    // Settings states
    private val _isNetworkSettingsOpen = MutableStateFlow(false)
    
    private val _userManagementMessage = MutableStateFlow<String?>(null)
    
    // 3. Deletion Pop-up States
    private val _userDeleteBlockedMessage = MutableStateFlow<String?>(null)
    private val _userToDeleteConfirm = MutableStateFlow<UserAccount?>(null)
    private val _taskToReject = MutableStateFlow<AssignedTask?>(null)
    
    private val _projectToDeleteConfirm = MutableStateFlow<ProjectItem?>(null)
    private val _taskToDeleteConfirm = MutableStateFlow<AssignedTask?>(null)

    // 4. Secure Credentials Editing State
    private val _userToEditCredentials = MutableStateFlow<UserAccount?>(null)
    
    private val _isChangeOwnPasswordOpen = MutableStateFlow(false)
    private val _loginError = MutableStateFlow<String?>(null)

    private val _activeDiscussion = MutableStateFlow<ActiveDiscussionTarget?>(null)
    private val _isSendingDiscussionMessage = MutableStateFlow(false)

    private var pollingJob: Job? = null

    fun startNotificationPolling(context: Context) {
        pollingJob?.cancel()
        syncWithServer(context) // Initial sync

        pollingJob = viewModelScope.launch {
            while (isActive) {
                val username = uiState.value.currentUser?.username
                if (!username.isNullOrBlank()) {
                    // Poll for pending notifications
                    NetworkClient.pollPendingNotifications(context, username)
                    // Also sync user data periodically
                    val serverData = NetworkClient.syncUser(context, username)
                    if (serverData != null) {
                        repository.applySyncData(
                            projects = serverData.projects,
                            tasks = serverData.tasks,
                            users = serverData.users,
                            discussions = serverData.discussions
                        )
                    }
                }
                kotlinx.coroutines.delay(4000)
            }
        }
    }

    // Combine everything into a single UI State Flow
    val uiState: StateFlow<MainUiState> = combine(
        repository.currentUser,
        repository.users,
        repository.projects,
        repository.assignedTasks,
        repository.discussions,
        _activeDiscussion,
        _isSendingDiscussionMessage,
        _activeTab,
        _selectedDepartment,
        _selectedDomain,
        _searchQuery,
        _editingProject,
        _commitmentProject,
        _isAssignTaskDialogOpen,
        _isRequestTaskDialogOpen,
        _isAssignProjectDialogOpen,
        _isAddUserDialogOpen,
        _isManageDomainsDialogOpen,
        _domainManagingUser,
        _isNetworkSettingsOpen,
        _userManagementMessage,
        _userDeleteBlockedMessage,
        _userToDeleteConfirm,
        _taskToReject,
        _projectToDeleteConfirm,
        _taskToDeleteConfirm,
        _userToEditCredentials,
        _isChangeOwnPasswordOpen,
        _loginError
    ) { params: Array<Any?> ->
        MainUiState(
            currentUser = params[0] as UserAccount?,
            allUsers = params[1] as List<UserAccount>,
            projects = params[2] as List<ProjectItem>,
            tasks = params[3] as List<AssignedTask>,
            discussions = params[4] as List<ir.velbebex.tracker.data.DiscussionMessage>,
            activeDiscussionTarget = params[5] as ActiveDiscussionTarget?,
            isSendingDiscussionMessage = params[6] as Boolean,
            activeTab = params[7] as ActiveTab,
            selectedDepartment = params[8] as String,
            selectedDomain = params[9] as String,
            searchQuery = params[10] as String,
            editingProject = params[11] as ProjectItem?,
            commitmentProject = params[12] as ProjectItem?,
            isAssignTaskDialogOpen = params[13] as Boolean,
            isRequestTaskDialogOpen = params[14] as Boolean,
            isAssignProjectDialogOpen = params[15] as Boolean,
            isAddUserDialogOpen = params[16] as Boolean,
            isManageDomainsDialogOpen = params[17] as Boolean,
            domainManagingUser = params[18] as UserAccount?,
            isNetworkSettingsOpen = params[19] as Boolean,
            userManagementMessage = params[20] as String?,
            userDeleteBlockedMessage = params[21] as String?,
            userToDeleteConfirm = params[22] as UserAccount?,
            taskToReject = params[23] as AssignedTask?,
            projectToDeleteConfirm = params[24] as ProjectItem?,
            taskToDeleteConfirm = params[25] as ir.velbebex.tracker.data.AssignedTask?,
            userToEditCredentials = params[26] as ir.velbebex.tracker.data.UserAccount?,
            isChangeOwnPasswordOpen = params[27] as Boolean,
            loginErrorMessage = params[28] as String?
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MainUiState(allUsers = repository.allUsers)
    )

    /**
     * Re-checks SharedPreferences session credentials if currentUser is null in state or memory.
     */
    fun initSession(context: Context) {
        val sharedPref = context.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
        val savedU = sharedPref.getString("logged_user", null)
        val savedP = sharedPref.getString("logged_pwd", null)
        
        if (!savedU.isNullOrBlank() && !savedP.isNullOrBlank()) {
            // Log in locally first
            if (uiState.value.currentUser == null) {
                val success = repository.login(savedU, savedP)
                if (success) {
                    // Sync projects, tasks, users, and discussions with the server in background
                    syncWithServer(context)
                } else {
                    // Try to log in remotely in case the account is not cached locally yet
                    onLogin(context, savedU, savedP)
                }
            }
        }
    }

    /**
     * Synchronizes projects, tasks, users, and discussions from the server and saves them to the local database.
     */
    fun syncWithServer(context: Context) {
        val username = uiState.value.currentUser?.username ?: return
        viewModelScope.launch {
            try {
                val serverData = NetworkClient.syncUser(context, username)
                if (serverData != null) {
                    repository.applySyncData(
                        projects = serverData.projects,
                        tasks = serverData.tasks,
                        users = serverData.users,
                        discussions = serverData.discussions
                    )
                }
            } catch (e: Exception) {
                // Background sync failure, fallback to local offline data
            }
        }
    }

    /**
     * Login: local first, then remote server
     */
    fun onLogin(context: Context? = null, username: String, password: String): Boolean {
        val cleanU = username.trim().lowercase()
        val cleanP = password.trim()

        if (cleanU.isBlank() || cleanP.isBlank()) {
            _loginError.value = "لطفاً نام کاربری و رمز عبور را وارد نمایید."
            return false
        }

        // Try local lookup first
        val localSuccess = repository.login(cleanU, cleanP)
        if (localSuccess) {
            _loginError.value = null
            // Save login state
            context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("logged_user", cleanU)
                ?.putString("logged_pwd", cleanP)
                ?.apply()

            // Sync up remote state in the background
            if (context != null) {
                syncWithServer(context)
            }
            return true
        }

        // If local DB fails, check remote server (e.g. an account created on another device)
        _loginError.value = "در حال احراز هویت با سرور آلفاتک..."
        viewModelScope.launch {
            val remoteProfile = NetworkClient.authenticate(cleanU, cleanP)
            if (remoteProfile != null) {
                // Save to local db so they can use it on next offline launch
                repository.inviteRemoteUser(remoteProfile)
                
                _loginError.value = null
                // Save login session
                context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putString("logged_user", remoteProfile.username)
                    ?.putString("logged_pwd", remoteProfile.password)
                    ?.apply()

                // Sync with server
                if (context != null) {
                    syncWithServer(context)
                }
            } else {
                // Failed both locally and remotely
                _loginError.value = "نام کاربری یا رمز عبور اشتباه است."
            }
        }
        return false
    }

    /**
     * Logout and clear session preferences
     */
    fun onLogout(context: Context? = null) {
        repository.logout()
        _loginError.value = null
        context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
            ?.edit()
            ?.clear()
            ?.apply()
    }

    // --- Navigation & Filter Actions ---

    fun onTabChanged(tab: ActiveTab) {
        _activeTab.value = tab
    }

    fun onDepartmentSelected(department: String) {
        _selectedDepartment.value = department
        _selectedDomain.value = "همه" // Reset domain detail selection
    }

    fun onDomainSelected(domain: String) {
        _selectedDomain.value = domain
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }


    // --- Project Updating & Progress Actions ---

    fun onOpenEditDialog(project: ProjectItem) {
        _editingProject.value = project
    }

    fun onDismissEditDialog() {
        _editingProject.value = null
    }

    fun onSubmitProgress(projectId: String, progress: Int, note: String, date: String) {
        repository.updateProjectProgress(projectId, progress, note, date)
        
        viewModelScope.launch {
            try {
                val body = mapOf(
                    "progress" to progress,
                    "note" to note,
                    "date" to date,
                    "updatedBy" to "کاوه رستمی",
                    "customSlaMsg" to "۴۸ ساعت آینده"
                )
                NetworkClient.apiService.updateProjectProgress(projectId, body)
            } catch (e: Exception) {
                // Ignore sync errors
            }
        }
        
        _editingProject.value = null
    }

    // --- Adaptive Scheduling & Timeline Temporal Management Actions ---

    fun onOpenCommitmentDialog(project: ProjectItem) {
        _commitmentProject.value = project
    }

    fun onDismissCommitmentDialog() {
        _commitmentProject.value = null
    }

    fun onSubmitCommitment(projectId: String, targetDate: String, totalDays: Int) {
        repository.commitProjectSchedule(projectId, targetDate, totalDays)
        
        viewModelScope.launch {
            try {
                val body = mapOf(
                    "committedDate" to targetDate,
                    "estimatedDays" to totalDays
                )
                NetworkClient.apiService.commitProjectSchedule(projectId, body)
            } catch (e: Exception) {
                // Ignore sync errors
            }
        }
        
        _commitmentProject.value = null
    }

    fun onProposeSchedule(context: Context, projectId: String, proposedDate: String, totalDays: Int, reason: String) {
        val managerName = uiState.value.currentUser?.fullName ?: "مدیر"
        repository.proposeProjectSchedule(projectId, proposedDate, totalDays, reason)
        
        viewModelScope.launch {
            try {
                val body = mapOf(
                    "proposedDate" to proposedDate,
                    "estimatedDays" to totalDays,
                    "reason" to reason,
                    "managerName" to managerName
                )
                NetworkClient.apiService.proposeProjectSchedule(projectId, body)
            } catch (e: Exception) {
                // Ignore sync errors
            }
        }
        
        _commitmentProject.value = null
    }

    fun onApproveSchedule(context: Context, projectId: String, approvedDate: String) {
        repository.approveProjectSchedule(projectId, approvedDate)
        
        viewModelScope.launch {
            try {
                NetworkClient.apiService.approveProjectSchedule(projectId, mapOf("approvedDate" to approvedDate))
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    // --- Advanced Network Settings Actions ---

    fun onOpenNetworkSettings() {
        _isNetworkSettingsOpen.value = true
    }

    fun onDismissNetworkSettings() {
        _isNetworkSettingsOpen.value = false
    }

    fun onSaveNetworkSettings(context: Context, local: String, remote: String, mode: String) {
        NetworkClient.updateSettings(context, local, remote, mode)
        _isNetworkSettingsOpen.value = false
        
        // Auto-sync once saved!
        syncWithServer(context)
    }

    // --- Chat Rooms Hooks ---
    fun onOpenProjectDiscussion(project: ProjectItem) {
        _activeDiscussion.value = ActiveDiscussionTarget("project", project.id, project.title, project.manager)
    }

    fun onOpenTaskDiscussion(task: AssignedTask) {
        _activeDiscussion.value = ActiveDiscussionTarget("task", task.id, task.title, task.assigneeName.ifBlank { task.assigneeUsername })
    }

    fun onCloseDiscussion() {
        _activeDiscussion.value = null
    }

    /**
     * Sends a discussion message: Saves locally for instant feedback, then sends async to server
     * to broadcast or store centrally.
     */
    fun onSendDiscussionMessage(context: Context, text: String) {
        val activeTarget = _activeDiscussion.value ?: return
        val cleanText = text.trim()
        if (cleanText.isBlank()) return

        val currentUserAccount = uiState.value.currentUser ?: return
        val tempId = "LOCAL-${System.currentTimeMillis()}"

        // Add locally instantly
        val localMsg = ir.velbebex.tracker.data.DiscussionMessage(
            id = tempId,
            targetType = activeTarget.targetType.lowercase(),
            targetId = activeTarget.targetId,
            senderUsername = currentUserAccount.username,
            senderName = currentUserAccount.fullName,
            senderRole = currentUserAccount.role.name,
            text = cleanText,
            status = "هم‌اکنون",
            timestamp = System.currentTimeMillis()
        )
        repository.addDiscussionMessage(localMsg)

        _isSendingDiscussionMessage.value = true

        // Send asynchronously to remote network hub
        viewModelScope.launch {
            try {
                // Check local hub connection
                val isLocal = NetworkClient.isLocalAvailable()
                if (isLocal) {
                    // Send directly to local hub
                    val response = NetworkClient.getLocalService().postDiscussionMessage(
                        type = activeTarget.targetType.lowercase(),
                        targetId = activeTarget.targetId,
                        req = ir.velbebex.tracker.network.DiscussionMessageRequest(
                            senderUsername = currentUserAccount.username,
                            senderName = currentUserAccount.fullName,
                            senderRole = currentUserAccount.role.name,
                            text = cleanText
                        )
                    )
                    if (response != null) {
                        repository.replacePendingDiscussionMessage(tempId, response)
                    }
                } else {
                    // Fallback to remote hub
                    NetworkClient.getRemoteService(context).postDiscussionMessage(
                        type = activeTarget.targetType.lowercase(),
                        targetId = activeTarget.targetId,
                        req = ir.velbebex.tracker.network.DiscussionMessageRequest(
                            senderUsername = currentUserAccount.username,
                            senderName = currentUserAccount.fullName,
                            senderRole = currentUserAccount.role.name,
                            text = cleanText
                        )
                    )
                    // Re-sync data to get server-assigned ID
                    syncWithServer(context)
                }
            } catch (e: Exception) {
                // Ignore network errors, message stays saved locally!
            } finally {
                _isSendingDiscussionMessage.value = false
            }
        }
    }

    // --- Management / Delegation Actions ---

    fun onOpenAssignTaskDialog() {
        _isAssignTaskDialogOpen.value = true
    }

    fun onDismissAssignTaskDialog() {
        _isAssignTaskDialogOpen.value = false
    }

    /**
     * Saves the task locally, then sends notification trigger to the central web server database!
     */
    fun onAssignTaskAndNotify(
        context: Context,
        projectId: String,
        title: String,
        description: String,
        assigneeUsername: String,
        priority: String,
        deadline: String
    ) {
        val senderName = uiState.value.currentUser?.fullName ?: "آرش"
        
        // 1. Assign locally
        val newTask = repository.assignTask(
            projectId, title, description, assigneeUsername, priority, deadline, senderName
        )

        // 2. Notify Central Server asynchronously via coroutine
        viewModelScope.launch {
            try {
                NetworkClient.apiService.notifyTaskAssignment(
                    mapOf(
                        "taskId" to newTask.id,
                        "taskTitle" to newTask.title,
                        "assigneeUsername" to newTask.assigneeUsername,
                        "assigneeName" to newTask.assigneeName,
                        "deadline" to newTask.deadline,
                        "priority" to newTask.priority,
                        "assignerName" to newTask.assignerName
                    )
                )
            } catch (e: Exception) {
                // Ignore server failure, continue to trigger local notification alert
            }
        }

        // 3. Trigger immediate system notification if assigned to the account logged in on this phone
        val currentLoggedInUser = uiState.value.currentUser
        if (currentLoggedInUser?.username.equals(newTask.assigneeUsername, ignoreCase = true)) {
            NotificationHelper.triggerTaskNotification(
                context = context,
                taskId = newTask.id,
                taskTitle = newTask.title,
                assigneeName = newTask.assigneeName,
                deadline = newTask.deadline,
                priority = newTask.priority,
                assignerName = senderName
            )
        }

        _isAssignTaskDialogOpen.value = false
    }

    fun onOpenRequestTaskDialog() {
        _isRequestTaskDialogOpen.value = true
    }

    fun onDismissRequestTaskDialog() {
        _isRequestTaskDialogOpen.value = false
    }

    fun onRequestTaskAndNotify(
        context: Context,
        projectId: String,
        title: String,
        description: String,
        assigneeUsername: String,
        priority: String,
        deadline: String,
        domain: String = "عمومی"
    ) {
        val currentUser = uiState.value.currentUser ?: return

        // 1. Create locally
        val newTask = repository.requestTask(
            projectId, title, description, assigneeUsername, priority, deadline, currentUser, domain
        )

        // 2. Notify Central Server asynchronously via coroutine
        viewModelScope.launch {
            try {
                NetworkClient.apiService.requestTask(
                    mapOf(
                        "id" to newTask.id,
                        "projectId" to newTask.projectId,
                        "projectTitle" to newTask.projectTitle,
                        "title" to newTask.title,
                        "description" to newTask.description,
                        "assigneeUsername" to newTask.assigneeUsername,
                        "assigneeName" to newTask.assigneeName,
                        "assignerName" to newTask.assignerName,
                        "priority" to newTask.priority,
                        "status" to newTask.status,
                        "progress" to newTask.progress,
                        "createdAt" to newTask.createdAt,
                        "deadline" to newTask.deadline,
                        "historyLogs" to newTask.historyLogs
                    )
                )
            } catch (e: Exception) {
                // Ignore offline failures
            }
        }

        _isRequestTaskDialogOpen.value = false
    }

    fun onApproveTaskRequest(context: Context, task: AssignedTask) {
        val approverName = uiState.value.currentUser?.fullName ?: "آرش"

        // 1. Approve locally
        repository.approveTask(task.id, approverName)

        // 2. Notify Central Server
        viewModelScope.launch {
            try {
                NetworkClient.apiService.approveTaskRequest(task.id, mapOf("approverName" to approverName))
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    fun onOpenRejectDialog(task: AssignedTask) {
        _taskToReject.value = task
    }

    fun onDismissRejectDialog() {
        _taskToReject.value = null
    }

    fun onConfirmRejectTask(reason: String) {
        val task = _taskToReject.value ?: return
        val rejecterName = uiState.value.currentUser?.fullName ?: "آرش"
        val finalReason = if (reason.isBlank()) "عدم ضرورت در مقطع کنونی" else reason

        // 1. Reject locally
        repository.rejectTask(task.id, finalReason, rejecterName)

        // 2. Notify Central Server
        viewModelScope.launch {
            try {
                NetworkClient.apiService.rejectTaskRequest(
                    task.id,
                    mapOf(
                        "rejecterName" to rejecterName,
                        "reason" to finalReason
                    )
                )
            } catch (e: Exception) {
                // Ignore
            }
        }

        _taskToReject.value = null
    }

    // --- Deletion Operations ---
    fun onOpenDeleteProjectConfirm(project: ProjectItem) {
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        _projectToDeleteConfirm.value = project
    }

    fun onDismissDeleteProjectConfirm() {
        _projectToDeleteConfirm.value = null
    }

    fun onConfirmDeleteProject(project: ProjectItem) {
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        repository.deleteProject(project.id)
        _projectToDeleteConfirm.value = null

        viewModelScope.launch {
            val user = uiState.value.currentUser
            NetworkClient.deleteProjectOnServer(project.id, "arash", user?.fullName ?: "آرش")
        }
    }

    fun onOpenDeleteTaskConfirm(task: AssignedTask) {
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        _taskToDeleteConfirm.value = task
    }

    fun onDismissDeleteTaskConfirm() {
        _taskToDeleteConfirm.value = null
    }

    fun onConfirmDeleteTask(task: AssignedTask) {
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        repository.deleteTask(task.id)
        _taskToDeleteConfirm.value = null

        viewModelScope.launch {
            val user = uiState.value.currentUser
            NetworkClient.deleteTaskOnServer(task.id, "arash", user?.fullName ?: "آرش")
        }
    }

    // --- Credentials & Profile Operations ---
    fun onOpenEditUserCredentials(user: UserAccount) {
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        _userToEditCredentials.value = user
        _userManagementMessage.value = null
    }

    fun onDismissEditUserCredentials() {
        _userToEditCredentials.value = null
        _userManagementMessage.value = null
    }

    fun onSubmitEditUserCredentials(targetUser: UserAccount, newUsername: String, newPassword: String, newFullName: String) {
        val cleanNewU = newUsername.trim().lowercase()
        val cleanNewP = newPassword.trim()
        val cleanFullName = newFullName.trim()

        val result = repository.changeUserCredentials(
            oldUsername = targetUser.username,
            newUsername = cleanNewU,
            currentPassword = "", // Super Admin bypasses current password input
            newPassword = cleanNewP,
            newFullName = cleanFullName
        )

        if (result.first) {
            _userToEditCredentials.value = null
            _userManagementMessage.value = "✓ مشخصات کاربر «${if (cleanFullName.isBlank()) targetUser.fullName else cleanFullName}» به‌روزرسانی شد."

            // Sync to server
            viewModelScope.launch {
                try {
                    val body = mapOf(
                        "newUsername" to cleanNewU,
                        "newPassword" to cleanNewP,
                        "newFullName" to cleanFullName
                    )
                    val response = NetworkClient.apiService.editUserCredentials(targetUser.username, body)
                    if (!response.isSuccessful) {
                        // Try fallback to local if remote access fails
                        NetworkClient.editUserCredentialsFallback(context = null, targetUser.username, body)
                    }
                } catch (e: Exception) {
                    // Ignore if network fails, local repository update is already applied
                }
            }
        } else {
            _userManagementMessage.value = "خطا: ${result.second}"
        }
    }

    fun onOpenChangeOwnPassword() {
        _isChangeOwnPasswordOpen.value = true
        _userManagementMessage.value = null
    }

    fun onDismissChangeOwnPassword() {
        _isChangeOwnPasswordOpen.value = false
        _userManagementMessage.value = null
    }

    fun onSubmitChangeOwnPassword(currentPassword: String, newPassword: String): Boolean {
        val activeUser = uiState.value.currentUser ?: return false
        val cleanOldP = currentPassword.trim()
        val cleanNewP = newPassword.trim()

        if (cleanOldP.isBlank() || cleanNewP.isBlank()) {
            _userManagementMessage.value = "خطا: رمز عبور فعلی و جدید نمی‌تواند خالی باشد."
            return false
        }

        // Check current password correctness
        if (activeUser.passwordHash != cleanOldP) {
            _userManagementMessage.value = "خطا: رمز عبور فعلی نادرست است."
            return false
        }

        val result = repository.changeUserCredentials(
            oldUsername = activeUser.username,
            newUsername = activeUser.username,
            currentPassword = cleanOldP,
            newPassword = cleanNewP,
            newFullName = activeUser.fullName
        )

        if (result.first) {
            _isChangeOwnPasswordOpen.value = false
            _userManagementMessage.value = "✓ رمز عبور شما با موفقیت تغییر یافت."

            // Sync to server
            viewModelScope.launch {
                try {
                    val body = mapOf(
                        "currentPassword" to cleanOldP,
                        "newPassword" to cleanNewP
                    )
                    val response = NetworkClient.apiService.changeOwnPassword(activeUser.username, body)
                    if (!response.isSuccessful) {
                        // Try fallback to local if remote access fails
                        NetworkClient.changeOwnPasswordFallback(context = null, activeUser.username, body)
                    }
                } catch (e: Exception) {
                    // Ignore if network fails
                }
            }
            return true
        } else {
            _userManagementMessage.value = "خطا: ${result.second}"
            return false
        }
    }

    fun onUpdateTaskStatus(taskId: String, newStatus: String) {
        repository.updateTaskStatus(taskId, newStatus)
    }

    fun onOpenAssignProjectDialog() {
        _isAssignProjectDialogOpen.value = true
    }

    fun onDismissAssignProjectDialog() {
        _isAssignProjectDialogOpen.value = false
    }

    /**
     * Assign new Project and fire app notification to targeted User Account.
     */
    fun onAssignProjectAndNotify(
        context: Context,
        title: String,
        department: String,
        assigneeUsername: String,
        weight: Int,
        kpiTarget: String,
        targetDateByNima: String? = null,
        domain: String = "عمومی"
    ) {
        val newProj = repository.assignProject(
            title, department, assigneeUsername, weight, kpiTarget, targetDateByNima, domain
        )

        // Sync to remote server for cross-device connectivity
        val currentUser = uiState.value.currentUser
        val assignerName = currentUser?.fullName ?: "آرش"
        
        viewModelScope.launch {
            try {
                val body = mapOf(
                    "projectId" to newProj.id,
                    "projectTitle" to newProj.title,
                    "domain" to domain,
                    "assigneeUsername" to assigneeUsername,
                    "departmentName" to department,
                    "assignerName" to assignerName,
                    "targetDateByNima" to targetDateByNima
                )
                NetworkClient.apiService.notifyProjectAssigned(body)
            } catch (e: Exception) {
                // Offline: ignore, local notification below will handle it
            }
        }

        val currentLoggedInUser = uiState.value.currentUser
        if (currentLoggedInUser?.username.equals(assigneeUsername, ignoreCase = true)) {
            NotificationHelper.triggerTaskNotification(
                context = context,
                taskId = newProj.id,
                taskTitle = "پروژه استراتژیک جدید: ${newProj.title}",
                assigneeName = newProj.manager,
                deadline = "ظرف ۲۴ ساعت مهلت تعیین زمان‌بندی",
                priority = "فوری و راهبردی",
                assignerName = assignerName
            )
        }
        _isAssignProjectDialogOpen.value = false
    }

    /**
     * Triggers the 24% delay alert for the project with its elapsed-time percentage.
     */
    fun checkAndTrigger24PercentAlert(context: Context, project: ProjectItem) {
        // Percentage of the estimated days already elapsed
        val variancePercent = if (project.totalEstimatedDays > 0) {
            (project.daysElapsed * 100) / project.totalEstimatedDays
        } else 0

        NotificationHelper.trigger24PercentDelayAlert(
            context = context,
            projectId = project.id,
            projectTitle = project.title,
            currentUserName = project.manager,
            variancePercent = variancePercent,
            daysElapsed = project.daysElapsed
        )
    }

    // --- User Management Actions ---
    fun onOpenAddUserDialog() {
        _isAddUserDialogOpen.value = true
        _userManagementMessage.value = null
    }

    fun onDismissAddUserDialog() {
        _isAddUserDialogOpen.value = false
        _userManagementMessage.value = null
    }

    fun onCreateUser(
        username: String,
        password: String,
        fullName: String,
        department: String,
        role: ir.velbebex.tracker.data.UserRole
    ): Boolean {
        val cleanU = username.trim().lowercase()
        val cleanP = password.trim()
        val cleanName = fullName.trim()
        val cleanDept = department.trim()

        if (cleanU.isBlank() || cleanP.isBlank() || cleanName.isBlank()) {
            _userManagementMessage.value = "خطا: تکمیل کلیه فیلدها الزامی است."
            return false
        }

        val success = repository.createUser(cleanU, cleanP, cleanName, cleanDept, role)
        if (success) {
            _isAddUserDialogOpen.value = false
            _userManagementMessage.value = "در حال ثبت کاربر در سرور آلفاتک..."

            // Sync user registration remotely!
            viewModelScope.launch {
                try {
                    val remoteUser = ir.velbebex.tracker.network.UserAccountDao(
                        username = cleanU,
                        password = cleanP,
                        fullName = cleanName,
                        department = cleanDept,
                        role = role.name
                    )
                    NetworkClient.apiService.inviteUserRemotely(remoteUser)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        } else {
            _userManagementMessage.value = "خطا: این نام کاربری قبلاً تعریف شده یا نامعتبر است."
        }
        return success
    }

    fun onRequestDeleteUser(user: UserAccount) {
        val check = repository.canDeleteUser(user.username)
        if (!check.first) {
            _userDeleteBlockedMessage.value = check.second
            return
        }
        _userToDeleteConfirm.value = user
    }

    fun onDismissUserDeleteBlockedDialog() {
        _userDeleteBlockedMessage.value = null
    }

    fun onDismissUserDeleteConfirmDialog() {
        _userToDeleteConfirm.value = null
    }

    fun onConfirmDeleteUser(user: UserAccount) {
        val success = repository.deleteUser(user.username)
        _userToDeleteConfirm.value = null
        if (success) {
            _userManagementMessage.value = "✓ کاربر «${user.fullName}» با موفقیت حذف گردید."
            
            viewModelScope.launch {
                val curUserName = uiState.value.currentUser?.fullName ?: "آرش"
                NetworkClient.deleteUserOnServer(user.username, curUserName)
            }
        } else {
            _userManagementMessage.value = "خطا در حذف کاربر."
        }
    }

    fun onDeleteUser(username: String): Boolean {
        val check = repository.canDeleteUser(username)
        if (!check.first) {
            _userDeleteBlockedMessage.value = check.second
            return false
        }
        
        val user = repository.allUsers.firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (user != null) {
            onConfirmDeleteUser(user)
            return true
        }
        return repository.deleteUser(username)
    }

    fun onOpenManageDomainsDialog(user: UserAccount) {
        _domainManagingUser.value = user
        _isManageDomainsDialogOpen.value = true
    }

    fun onDismissManageDomainsDialog() {
        _isManageDomainsDialogOpen.value = false
        _domainManagingUser.value = null
    }

    fun onAddDomainToUser(username: String, domain: String) {
        val cleanDomain = domain.trim()
        if (cleanDomain.isBlank()) return

        // Update Local Storage
        repository.updateManagerDomains(username, "add", cleanDomain)
        val updatedUser = repository.allUsers.firstOrNull { it.username.equals(username, ignoreCase = true) }
        _domainManagingUser.value = updatedUser
        
        // Sync with Server Hub
        viewModelScope.launch {
            val curUserName = uiState.value.currentUser?.fullName ?: "آرش"
            NetworkClient.updateManagerDomain(username, "add", cleanDomain, curUserName)
        }
    }

    fun onRemoveDomainFromUser(username: String, domain: String) {
        val cleanDomain = domain.trim()
        if (cleanDomain.isBlank()) return

        // Update Local Storage
        repository.updateManagerDomains(username, "remove", cleanDomain)
        val updatedUser = repository.allUsers.firstOrNull { it.username.equals(username, ignoreCase = true) }
        _domainManagingUser.value = updatedUser
        
        // Sync with Server Hub
        viewModelScope.launch {
            val curUserName = uiState.value.currentUser?.fullName ?: "آرش"
            NetworkClient.updateManagerDomain(username, "remove", cleanDomain, curUserName)
        }
    }
}
