/*
 * Holds the main screen's state and turns user actions into local repository changes followed by
 * background server calls. Private MutableStateFlow fields for the tab, filters and open dialogs
 * are merged with the repository's user, project, task and discussion flows into one uiState
 * StateFlow, which the screen observes. Most actions follow the same order: check input, write to
 * DataRepository so the UI updates at once, clear the matching dialog flow, then launch a
 * coroutine in viewModelScope for the server call, often catching its exceptions so the local
 * change stands offline. A polling loop and syncWithServer pull server data back into the
 * repository, and SharedPreferences keeps the login for initSession.
 */
package ir.velbebex.tracker.ui.main

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DataRepository
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.network.NetworkClient
import ir.velbebex.tracker.network.deleteProjectOnServer
import ir.velbebex.tracker.network.deleteTaskOnServer
import ir.velbebex.tracker.network.deleteUserOnServer
import ir.velbebex.tracker.network.pollPendingNotifications
import ir.velbebex.tracker.network.syncUserOperation
import ir.velbebex.tracker.network.updateManagerDomainRequest
import ir.velbebex.tracker.notification.NotificationHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The repository is an internal property, so module code that receives this view model, such as
 * the helpers given this@MainScreenViewModel, can reach it as well as the internal flows.
 */
class MainScreenViewModel(
    internal val repository: DataRepository
) : ViewModel() {

    // 1. Core States
    private val _activeTab = MutableStateFlow(ActiveTab.PROJECTS)
    /**
     * The department and domain filters start at the same default string. onDepartmentSelected
     * puts the domain back to that value on every department change, so a domain picked under the
     * previous department never stays selected.
     */
    private val _selectedDepartment = MutableStateFlow("همه")
    private val _selectedDomain = MutableStateFlow("همه") // Sub-scope category
    private val _searchQuery = MutableStateFlow("")

    // 2. Dialog / Interactive Modals States
    private val _editingProject = MutableStateFlow<ProjectItem?>(null)
    /**
     * Non-null while the schedule dialog is shown for that project. onSubmitCommitment,
     * onProposeSchedule and onDismissCommitmentDialog all set it back to null.
     */
    private val _commitmentProject = MutableStateFlow<ProjectItem?>(null)
    
    /**
     * Dialog visibility flags, each with an open and a dismiss method. The submit methods also
     * close their own dialog right after the local write, without waiting for the server.
     */
    private val _isAssignTaskDialogOpen = MutableStateFlow(false)
    private val _isRequestTaskDialogOpen = MutableStateFlow(false)
    private val _isAssignProjectDialogOpen = MutableStateFlow(false)
    private val _isAddUserDialogOpen = MutableStateFlow(false)
    
    // Smart allocation manager dialog
    private val _isManageDomainsDialogOpen = MutableStateFlow(false)
    /**
     * The user whose domains are being edited. onAddDomainToUser and onRemoveDomainFromUser
     * replace it with the freshly read account so the dialog shows the changed list. It becomes
     * null if that lookup finds no match.
     */
    private val _domainManagingUser = MutableStateFlow<UserAccount?>(null)

    // Settings states
    private val _isNetworkSettingsOpen = MutableStateFlow(false)
    
    /**
     * Status text shared by the user-management dialogs, used for both success and error messages.
     * Being internal, module code outside this class can also write it. Opening or closing those
     * dialogs clears it, so an old message never appears in a newly opened one.
     */
    internal val _userManagementMessage = MutableStateFlow<String?>(null)
    
    // 3. Deletion Pop-up States
    private val _userDeleteBlockedMessage = MutableStateFlow<String?>(null)
    /**
     * Set only after canDeleteUser allows the deletion. A refusal goes to
     * _userDeleteBlockedMessage instead, so one request opens at most one of the two dialogs.
     */
    private val _userToDeleteConfirm = MutableStateFlow<UserAccount?>(null)
    /**
     * The task waiting for a rejection reason. onConfirmRejectTask reads it and does nothing while
     * it is null.
     */
    private val _taskToReject = MutableStateFlow<AssignedTask?>(null)
    
    /**
     * Delete-confirmation targets. The open methods set them only when the current user's role is
     * SUPER_ADMIN.
     */
    private val _projectToDeleteConfirm = MutableStateFlow<ProjectItem?>(null)
    private val _taskToDeleteConfirm = MutableStateFlow<AssignedTask?>(null)

    // 4. Secure Credentials Editing State
    private val _userToEditCredentials = MutableStateFlow<UserAccount?>(null)
    
    /**
     * Own-password dialog flag. It is cleared only by the dismiss method or by a successful
     * change, so a failed attempt leaves the dialog open.
     */
    private val _isChangeOwnPasswordOpen = MutableStateFlow(false)
    /**
     * Login feedback. onLogin also puts a progress text here while the remote check runs, and
     * internal visibility lets module code outside this class set the remote outcome.
     */
    internal val _loginError = MutableStateFlow<String?>(null)

    /**
     * The project or task chat that is open. onSendDiscussionMessage returns early while this is
     * null.
     */
    private val _activeDiscussion = MutableStateFlow<ActiveDiscussionTarget?>(null)
    /**
     * Set true by onSendDiscussionMessage. No method in this class sets it back to false.
     */
    internal val _isSendingDiscussionMessage = MutableStateFlow(false)

    /**
     * Keeps the running poll loop so startNotificationPolling can cancel it first. Properties
     * initialize in declaration order, and uiState reads every flow declared above it. A new state
     * flow therefore has to be declared above uiState, or it would still be null when uiState is
     * built.
     */
    private var pollingJob: Job? = null

    /**
     * Runs one sync at once, then loops until the job or viewModelScope is cancelled.
     */
    fun startNotificationPolling(context: Context) {
        // Cancelling first stops repeated calls from stacking parallel loops that would each poll
        // the server.
        pollingJob?.cancel()
        syncWithServer(context) // Initial sync

        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The user is read on every pass. After logout the loop keeps running but skips
                // network work, and it resumes for whoever signs in next. uiState shares with
                // WhileSubscribed(5000), so its value updates only while the state is being
                // collected.
                val username = uiState.value.currentUser?.username
                if (!username.isNullOrBlank()) {
                    // Poll for pending notifications
                    pollPendingNotifications(username, context)
                    // Also sync user data periodically
                    val serverData = withContext(Dispatchers.IO) { syncUserOperation(username, context) }
                    // syncUserOperation runs on the IO dispatcher. A null result leaves the
                    // repository untouched until the next pass.
                    if (serverData != null) {
                        // All four server lists go to the repository in a single call.
                        repository.applySyncData(
                            projects = serverData.projects,
                            tasks = serverData.tasks,
                            users = serverData.users,
                            discussions = serverData.discussions
                        )
                    }
                }
                // The 4000 ms pause comes after the work, so one cycle takes four seconds plus
                // however long polling and sync took. delay is cancellable, which lets cancelling
                // pollingJob end the loop here.
                kotlinx.coroutines.delay(4000)
            }
        }
    }

    // Combine everything into a single UI State Flow
    val uiState: StateFlow<MainUiState> = MainUiStateCombineFlow(arrayOf(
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
    )).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MainUiState(allUsers = repository.getAllUsers())
    )

    /**
     * Re-checks SharedPreferences session credentials if currentUser is null in state or memory.
     */
    fun initSession(context: Context) {
        // This is the same preference file and the same keys that onLogin writes and onLogout
        // clears.
        val sharedPref = context.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
        val savedU = sharedPref.getString("logged_user", null)
        val savedP = sharedPref.getString("logged_pwd", null)
        
        // Both saved values must be non-blank. A half-filled session is ignored and no login is
        // tried.
        if (!savedU.isNullOrBlank() && !savedP.isNullOrBlank()) {
            // Log in locally first
            if (uiState.value.currentUser == null) {
                // Tried only while no user is signed in, so calling initSession again after a
                // login does nothing.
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
        viewModelScope.launch {
            // The repository's user, since uiState may not yet show a sign-in made just before.
            val username = repository.currentUser.first()?.username ?: return@launch
            // Any exception from the sync, network errors included, is swallowed, so the app keeps
            // running on local data.
            try {
                // This calls the overload that takes context, username and this view model. It
                // does not call this method recursively.
                withContext(Dispatchers.IO) { syncWithServer(context, username, this@MainScreenViewModel) }
            } catch (e: Exception) {
                // Background sync failure, fallback to local offline data
            }
        }
    }

    /**
     * Login: local first, then remote server
     */
    fun onLogin(context: Context? = null, username: String, password: String): Boolean {
        // The username is trimmed and lowercased, but the password is only trimmed. For example, "
        // Ali " with " pw " becomes "ali" and "pw", and these cleaned values are what get stored.
        val cleanU = username.trim().lowercase()
        val cleanP = password.trim()

        // Blank input sets an error and returns false without touching the repository or
        // preferences.
        if (cleanU.isBlank() || cleanP.isBlank()) {
            _loginError.value = "لطفاً نام کاربری و رمز عبور را وارد نمایید."
            return false
        }

        // Try local lookup first
        val localSuccess = repository.login(cleanU, cleanP)
        // On local success the error is cleared, the cleaned credentials are saved for
        // initSession, and a background sync starts when a context was given.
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
            // true means the user is signed in now. false covers both blank input and a remote
            // attempt that is still pending.
            return true
        }

        // If local DB fails, check remote server (e.g. an account created on another device)
        _loginError.value = "در حال احراز هویت با سرور آلفاتک..."
        // The remote attempt runs after onLogin has already returned false. Callers see its
        // outcome only through later state changes, such as the current user or _loginError.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { performLogin(cleanU, cleanP, context) }
        }
        return false
    }

    /**
     * Logout and clear session preferences
     */
    fun onLogout(context: Context? = null) {
        // Repository logout comes first, then the error text and saved session are cleared, so
        // initSession finds nothing to restore on the next start.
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

    /**
     * Progress is written locally first, then the server submit is launched and the dialog closes
     * at once. A failed submit leaves only the local change.
     */
    fun onSubmitProgress(projectId: String, progress: Int, note: String, date: String) {
        repository.updateProjectProgress(projectId, progress, note, date)
        
        viewModelScope.launch {
            try {
                submitProgress(projectId, progress, note, date)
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
        // Same order as progress updates: local commit, server submit with errors ignored, then
        // the dialog closes.
        repository.commitProjectSchedule(projectId, targetDate, totalDays)
        
        viewModelScope.launch {
            try {
                submitCommitment(projectId, targetDate, totalDays)
            } catch (e: Exception) {
                // Ignore sync errors
            }
        }
        
        _commitmentProject.value = null
    }

    fun onProposeSchedule(context: Context, projectId: String, proposedDate: String, totalDays: Int, reason: String) {
        // The proposer's full name is captured before the launch. It falls back to a fixed label
        // when no user is signed in.
        val managerName = uiState.value.currentUser?.fullName ?: "مدیر"
        repository.proposeProjectSchedule(projectId, proposedDate, totalDays, reason)
        
        viewModelScope.launch {
            try {
                sendProposeSchedule(projectId, proposedDate, totalDays, reason, managerName)
            } catch (e: Exception) {
                // Ignore sync errors
            }
        }
        
        // Proposing closes the same dialog that a direct commitment uses.
        _commitmentProject.value = null
    }

    fun onApproveSchedule(context: Context, projectId: String, approvedDate: String) {
        // Approval has no dialog to close. It writes locally, then tells the server in the
        // background.
        repository.approveProjectSchedule(projectId, approvedDate)
        
        viewModelScope.launch {
            try {
                approveSchedule(projectId, approvedDate)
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
        // The settings are saved before the sync starts, so the sync launched next begins only
        // after updateSettings has returned.
        NetworkClient.updateSettings(context, local, remote, mode)
        _isNetworkSettingsOpen.value = false
        
        // Auto-sync once saved!
        syncWithServer(context)
    }

    // --- Chat Rooms Hooks ---
    fun onOpenProjectDiscussion(project: ProjectItem) {
        // Project chats show the project's manager as the other party.
        _activeDiscussion.value = ActiveDiscussionTarget("project", project.id, project.title, project.manager)
    }

    fun onOpenTaskDiscussion(task: AssignedTask) {
        // Task chats show the assignee's name, or the username when the name is blank.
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
        // Nothing is sent without an open chat, non-blank trimmed text and a signed-in user. The
        // first missing one returns silently.
        val activeTarget = _activeDiscussion.value ?: return
        val cleanText = text.trim()
        if (cleanText.isBlank()) return

        val currentUserAccount = uiState.value.currentUser ?: return
        // The temporary id is "LOCAL-" plus the current milliseconds. It is also passed to
        // sendDiscussionMessage along with the text.
        val tempId = "LOCAL-${System.currentTimeMillis()}"

        // Add locally instantly
        val localMsg = ir.velbebex.tracker.data.DiscussionMessage(
            id = tempId,
            targetType = activeTarget.targetType.lowercase(),
            targetId = activeTarget.targetId,
            senderUsername = currentUserAccount.username,
            senderName = currentUserAccount.fullName,
            senderRole = currentUserAccount.role.name,
            message = cleanText,
            createdAt = "هم‌اکنون",
            timestamp = System.currentTimeMillis()
        )
        // The message is added before any network work so it shows at once. targetType is stored
        // lowercased, and createdAt holds a fixed display text instead of a real date.
        repository.addDiscussionMessage(localMsg)

        _isSendingDiscussionMessage.value = true

        // Send asynchronously to remote network hub
        viewModelScope.launch {
            // The target captured when the method started is sent. Closing or switching chats
            // during the send does not change where the message goes.
            sendDiscussionMessage(activeTarget, cleanText, currentUserAccount, tempId, context)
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
        // The sender name falls back to a fixed name when no user is signed in, and is used for
        // both the task and the local notification.
        val senderName = uiState.value.currentUser?.fullName ?: "آرش"
        
        // 1. Assign locally
        val newTask = repository.assignTask(
            projectId, title, description, assigneeUsername, priority, deadline, senderName
        )

        // 2. Notify Central Server asynchronously via coroutine
        viewModelScope.launch {
            try {
                // The server call gets the task returned by the repository, so both sides share
                // its id.
                assignTaskAndNotify(newTask)
            } catch (e: Exception) {
                // Ignore server failure, continue to trigger local notification alert
            }
        }

        // 3. Trigger immediate system notification if assigned to the account logged in on this phone
        val currentLoggedInUser = uiState.value.currentUser
        // The comparison ignores case, so current user "ali" matches assignee "Ali". With no
        // signed-in user the nullable equals gives false and no notification fires.
        if (currentLoggedInUser?.username.equals(newTask.assigneeUsername, ignoreCase = true)) {
            NotificationHelper.triggerTaskNotification(
                context = context,
                taskId = newTask.id,
                taskTitle = newTask.title,
                assigneeName = newTask.assigneeName,
                deadline = newTask.deadline,
                priority = newTask.priority,
                senderName = senderName
            )
        }

        // The dialog closes after the local notification check, whatever the server outcome.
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
        // A request needs a signed-in user, who is passed to the repository as the requester.
        // Without one nothing happens and the dialog stays open.
        val currentUser = uiState.value.currentUser ?: return

        // 1. Create locally
        val newTask = repository.requestTask(
            projectId, title, description, assigneeUsername, priority, deadline, currentUser, domain
        )

        // 2. Notify Central Server asynchronously via coroutine
        viewModelScope.launch {
            try {
                // The server call uses the task created locally, including its domain, which
                // defaults to a fixed category string.
                sendRequestedTask(newTask)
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
                // The local approval is by id. The server call gets the task object as it was
                // passed in, plus the approver name.
                approveTaskRequest(task, approverName)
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
        // A blank reason is replaced with a fixed default text before both the local and the
        // server rejection, so both record the same reason.
        val finalReason = if (reason.isBlank()) "عدم ضرورت در مقطع کنونی" else reason

        // 1. Reject locally
        repository.rejectTask(task.id, finalReason, rejecterName)

        // 2. Notify Central Server
        viewModelScope.launch {
            try {
                confirmRejectTask(task, finalReason, rejecterName)
            } catch (e: Exception) {
                // Ignore
            }
        }

        // The dialog clears only after both steps are started. An unset _taskToReject means
        // nothing above ran.
        _taskToReject.value = null
    }

    // --- Deletion Operations ---
    fun onOpenDeleteProjectConfirm(project: ProjectItem) {
        // Only a SUPER_ADMIN can open the confirmation. For anyone else the call does nothing.
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        _projectToDeleteConfirm.value = project
    }

    fun onDismissDeleteProjectConfirm() {
        _projectToDeleteConfirm.value = null
    }

    fun onConfirmDeleteProject(project: ProjectItem) {
        // The role is checked again at confirm time because this method can be called directly,
        // not only from the dialog.
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        repository.deleteProject(project.id)
        // The local delete and dialog close happen before the server call, so the list updates
        // even when offline.
        _projectToDeleteConfirm.value = null

        viewModelScope.launch {
            val user = uiState.value.currentUser
            // The server call gets the project id, a fixed actor id and the current user's full
            // name, with a fixed name as fallback.
            withContext(Dispatchers.IO) { deleteProjectOnServer(project.id, "arash", user?.fullName ?: "آرش") }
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
        // Same SUPER_ADMIN check and order as project deletion: local delete, close the dialog,
        // then notify the server on IO.
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        repository.deleteTask(task.id)
        _taskToDeleteConfirm.value = null

        viewModelScope.launch {
            val user = uiState.value.currentUser
            withContext(Dispatchers.IO) { deleteTaskOnServer(task.id, "arash", user?.fullName ?: "آرش") }
        }
    }

    // --- Credentials & Profile Operations ---
    fun onOpenEditUserCredentials(user: UserAccount) {
        // Only a SUPER_ADMIN can open the editor. Opening it clears any earlier status message.
        if (uiState.value.currentUser?.role != ir.velbebex.tracker.data.UserRole.SUPER_ADMIN) return
        _userToEditCredentials.value = user
        _userManagementMessage.value = null
    }

    fun onDismissEditUserCredentials() {
        _userToEditCredentials.value = null
        _userManagementMessage.value = null
    }

    fun onSubmitEditUserCredentials(targetUser: UserAccount, newUsername: String, newPassword: String, newFullName: String) {
        // Cleaned the same way as login: the username is trimmed and lowercased, the password and
        // name are only trimmed.
        val cleanNewU = newUsername.trim().lowercase()
        val cleanNewP = newPassword.trim()
        val cleanFullName = newFullName.trim()

        // result is a pair of a success flag and an error text. The current username identifies
        // the account, and an empty current password is passed for this admin path.
        val result = repository.changeUserCredentials(
            currentUsername = targetUser.username,
            newUsername = cleanNewU,
            currentPassword = "", // Super Admin bypasses current password input
            newPassword = cleanNewP,
            fullName = cleanFullName
        )

        if (result.first) {
            _userToEditCredentials.value = null
            // The message shows the new full name, or the old one when the new name is blank.
            _userManagementMessage.value = "✓ مشخصات کاربر «${if (cleanFullName.isBlank()) targetUser.fullName else cleanFullName}» به‌روزرسانی شد."

            // Sync to server
            viewModelScope.launch {
                try {
                    // The server update runs only after local success, and targetUser identifies
                    // the account by its old values.
                    withContext(Dispatchers.IO) { submitEditUserCredentials(targetUser, cleanNewU, cleanNewP, cleanFullName) }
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
        // Returns false with no message when no one is signed in.
        val activeUser = uiState.value.currentUser ?: return false
        val cleanOldP = currentPassword.trim()
        val cleanNewP = newPassword.trim()

        if (cleanOldP.isBlank() || cleanNewP.isBlank()) {
            _userManagementMessage.value = "خطا: رمز عبور فعلی و جدید نمی‌تواند خالی باشد."
            return false
        }

        // Check current password correctness
        if (activeUser.passwordHash != cleanOldP) {
            // Stops with an error when the entered current password differs from the account's
            // passwordHash value. The repository is not called in that case.
            _userManagementMessage.value = "خطا: رمز عبور فعلی نادرست است."
            return false
        }

        // The username and full name are passed unchanged, so only the password changes.
        val result = repository.changeUserCredentials(
            currentUsername = activeUser.username,
            newUsername = activeUser.username,
            currentPassword = cleanOldP,
            newPassword = cleanNewP,
            fullName = activeUser.fullName
        )

        if (result.first) {
            _isChangeOwnPasswordOpen.value = false
            _userManagementMessage.value = "✓ رمز عبور شما با موفقیت تغییر یافت."

            // Sync to server
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) { submitChangeOwnPassword(activeUser, cleanOldP, cleanNewP) }
                } catch (e: Exception) {
                    // Ignore if network fails
                }
            }
            // true lets the caller close its UI. Every false path except a missing user leaves an
            // error in _userManagementMessage.
            return true
        } else {
            _userManagementMessage.value = "خطا: ${result.second}"
            return false
        }
    }

    fun onUpdateTaskStatus(taskId: String, newStatus: String) {
        // Status changes stay local, and no server call is made here.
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
        // The project is created locally before any network call. Its returned id is used by both
        // the server call and the local notification.
        val newProj = repository.assignProject(
            title, department, assigneeUsername, weight, kpiTarget, targetDateByNima, domain
        )

        // Sync to remote server for cross-device connectivity
        val currentUser = uiState.value.currentUser
        val assignerName = currentUser?.fullName ?: "آرش"
        
        viewModelScope.launch {
            try {
                // The assigner name and domain are captured before the launch. Any exception is
                // swallowed, and the local notification below runs either way.
                assignProjectAndNotify(targetDateByNima, newProj, assigneeUsername, department, assignerName, domain)
            } catch (e: Exception) {
                // Offline: ignore, local notification below will handle it
            }
        }

        val currentLoggedInUser = uiState.value.currentUser
        // Same case-insensitive check as task assignment. The alert fires on this device only when
        // the signed-in user is the assignee, and it uses the project id as the notification id.
        if (currentLoggedInUser?.username.equals(assigneeUsername, ignoreCase = true)) {
            NotificationHelper.triggerTaskNotification(
                context = context,
                taskId = newProj.id,
                taskTitle = "پروژه استراتژیک جدید: ${newProj.title}",
                assigneeName = newProj.manager,
                deadline = "ظرف ۲۴ ساعت مهلت تعیین زمان‌بندی",
                priority = "فوری و راهبردی",
                senderName = assignerName
            )
        }
        // The dialog closes after the notification check, regardless of the server outcome.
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

        // variancePercent is daysElapsed times 100 divided by totalEstimatedDays, using integer
        // division: 3 of 10 days gives 30, and 1 of 3 gives 33. A total of zero or below gives 0
        // instead of dividing. This method passes the percent on without comparing it to any
        // threshold.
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
        // Opening the dialog clears any earlier status text.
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

        // The department may be blank. Only the username, password and full name are required.
        if (cleanU.isBlank() || cleanP.isBlank() || cleanName.isBlank()) {
            _userManagementMessage.value = "خطا: تکمیل کلیه فیلدها الزامی است."
            return false
        }

        // The repository returns false for a duplicate or invalid username, and the dialog then
        // stays open with an error.
        val success = repository.createUser(cleanU, cleanP, cleanName, cleanDept, role)
        if (success) {
            _isAddUserDialogOpen.value = false
            // On success, a progress text replaces the message. createUser is given the cleaned
            // fields, the role and this view model.
            _userManagementMessage.value = "در حال ثبت کاربر در سرور آلفاتک..."

            // Sync user registration remotely!
            viewModelScope.launch {
                try {
                    createUser(cleanU, cleanP, cleanName, cleanDept, role, this@MainScreenViewModel)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        } else {
            _userManagementMessage.value = "خطا: این نام کاربری قبلاً تعریف شده یا نامعتبر است."
        }
        // The returned value reflects only the local creation, not the server registration.
        return success
    }

    fun onRequestDeleteUser(user: UserAccount) {
        // canDeleteUser returns a pair. When first is false, second is the reason shown in the
        // blocked dialog and no confirmation opens.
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
        // The confirmation closes whether or not the delete worked. The success text and server
        // call follow only on success.
        val success = repository.deleteUser(user.username)
        _userToDeleteConfirm.value = null
        if (success) {
            _userManagementMessage.value = "✓ کاربر «${user.fullName}» با موفقیت حذف گردید."
            
            viewModelScope.launch {
                val actorName = uiState.value.currentUser?.fullName ?: "آرش"
                // The actor name is read inside the coroutine, with a fixed name as fallback.
                withContext(Dispatchers.IO) { deleteUserOnServer(user.username, actorName) }
            }
        } else {
            _userManagementMessage.value = "خطا در حذف کاربر."
        }
    }

    /**
     * Deletes without a confirmation dialog but goes through the same canDeleteUser check. A
     * blocked user sets the same message as onRequestDeleteUser.
     */
    fun onDeleteUser(username: String): Boolean {
        val check = repository.canDeleteUser(username)
        if (!check.first) {
            _userDeleteBlockedMessage.value = check.second
            return false
        }
        
        // The account is found by username, ignoring case. When found, deletion goes through
        // onConfirmDeleteUser, so the message and server call follow the same rules.
        val user = repository.getAllUsers().firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (user != null) {
            onConfirmDeleteUser(user)
            return true
        }
        // When no listed user matches, the repository delete is tried directly and its result is
        // returned, with no message or server call.
        return repository.deleteUser(username)
    }

    fun onOpenManageDomainsDialog(user: UserAccount) {
        // The user is set before the open flag is raised, and closing clears them in the reverse
        // order.
        _domainManagingUser.value = user
        _isManageDomainsDialogOpen.value = true
    }

    fun onDismissManageDomainsDialog() {
        _isManageDomainsDialogOpen.value = false
        _domainManagingUser.value = null
    }

    fun onAddDomainToUser(username: String, domain: String) {
        val cleanDomain = domain.trim()
        // The domain is trimmed, and a blank one is ignored with no local or server change.
        if (cleanDomain.isBlank()) return

        // Update Local Storage
        repository.updateManagerDomains(username, "add", cleanDomain)
        // The account is re-read after the update, matching the username ignoring case, so the
        // dialog shows the new domain list.
        val updatedUser = repository.getAllUsers().firstOrNull { it.username.equals(username, ignoreCase = true) }
        _domainManagingUser.value = updatedUser
        
        // Sync with Server Hub
        viewModelScope.launch {
            val actorName = uiState.value.currentUser?.fullName ?: "آرش"
            // The operation string "add" is the same value given to the repository, so local and
            // server changes match.
            withContext(Dispatchers.IO) { updateManagerDomainRequest(username, "add", cleanDomain, actorName) }
        }
    }

    fun onRemoveDomainFromUser(username: String, domain: String) {
        val cleanDomain = domain.trim()
        // Same as onAddDomainToUser but with "remove": blank input is ignored, the account is
        // re-read, and the server call follows.
        if (cleanDomain.isBlank()) return

        // Update Local Storage
        repository.updateManagerDomains(username, "remove", cleanDomain)
        val updatedUser = repository.getAllUsers().firstOrNull { it.username.equals(username, ignoreCase = true) }
        _domainManagingUser.value = updatedUser
        
        // Sync with Server Hub
        viewModelScope.launch {
            val actorName = uiState.value.currentUser?.fullName ?: "آرش"
            // The actor name is read inside the coroutine, and the call runs on IO without waiting
            // for the UI.
            withContext(Dispatchers.IO) { updateManagerDomainRequest(username, "remove", cleanDomain, actorName) }
        }
    }
}
