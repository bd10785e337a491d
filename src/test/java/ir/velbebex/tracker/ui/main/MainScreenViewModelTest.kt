/*
 * Runs MainScreenViewModel's user actions end to end under Robolectric, using a real
 * DefaultDataRepository and a NetworkClient that points at a StubServer for both URLs. Each case
 * builds the ViewModel through a ViewModelStore and keeps uiState collected on the main
 * dispatcher. Because most actions launch coroutines in viewModelScope, the cases poll the state
 * or the server's JSON until the work lands. signIn treats the follow-up sync as finished once
 * viewModelScope's active child jobs fall back to the count taken while the model was idle.
 * Assertions check the ViewModel's state, the server's stored items and the notifications posted
 * to the application.
 */
package ir.velbebex.tracker.ui.main

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.viewModelFactory
import ir.velbebex.tracker.StubServer
import ir.velbebex.tracker.data.DefaultDataRepository
import ir.velbebex.tracker.data.UserRole
import ir.velbebex.tracker.idleMain
import ir.velbebex.tracker.network.NetworkClient
import ir.velbebex.tracker.network.testConnectionOperation
import ir.velbebex.tracker.postedNotifications
import ir.velbebex.tracker.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The jobs, run from the ViewModel as MainScreen creates it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MainScreenViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The store owns the ViewModel. Clearing it ends viewModelScope, and without a clear the
     * provider would return the old instance.
     */
    private val store = ViewModelStore()
    private val server = StubServer()
    private lateinit var vm: MainScreenViewModel
    /**
     * Keeps a subscriber on uiState so that its value stays current; each newViewModel call
     * replaces it.
     */
    private lateinit var collector: Job
    /** How many coroutines the ViewModel keeps running when it has nothing to do (uiState's sharing). */
    private var idleJobs = 0

    /**
     * Read afresh on every access, which lets waitUntil poll it.
     */
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        // Both URLs point at the stub server in LOCAL mode, so every request reaches it.
        NetworkClient.init(context)
        NetworkClient.updateSettings(context, server.url, server.url, "LOCAL")
        vm = newViewModel()
    }

    @After
    fun tearDown() {
        // The collector stops first, then the store ends the model's coroutines, and only then
        // does the server close.
        collector.cancel()
        store.clear()
        server.close()
    }

    private fun newViewModel(): MainScreenViewModel {
        // The factory runs only when the store holds no MainScreenViewModel yet.
        val model = ViewModelProvider(store, viewModelFactory {
            initializer { MainScreenViewModel(DefaultDataRepository(context)) }
        })[MainScreenViewModel::class.java]
        // Dispatchers.Main runs on Robolectric's main looper, and idleMain is called next so that
        // this collector and the model's startup work have run before the baseline is counted.
        collector = CoroutineScope(Dispatchers.Main).launch { model.uiState.collect {} }
        idleMain()
        // The baseline holds only the coroutines that stay alive when the model is idle.
        idleJobs = launched(model)
        return model
    }

    private fun signIn(username: String, password: String = "1234") {
        vm.onLogin(context, username, password)
        // The user is set before the sync ends, so both waits are needed before a case can read
        // synced data.
        waitUntil("$username signed in") { state.currentUser?.username == username }
        waitUntil("the sign-in's sync") { launched(vm) == idleJobs }
    }

    /**
     * Counts the active children of viewModelScope's Job, one for each launched coroutine still
     * running.
     */
    private fun launched(model: MainScreenViewModel) = model.viewModelScope.coroutineContext.job.children.count { it.isActive }

    private fun switchUser(username: String) {
        vm.onLogout(context)
        signIn(username)
    }

    /**
     * first throws when the id is missing, which fails the case at once.
     */
    private fun project(id: String) = state.projects.first { it.id == id }
    private fun task(id: String) = state.assignedTasks.first { it.id == id }

    private fun serverItems(kind: String): List<JSONObject> =
        server.state().getJSONArray(kind).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Gives null when no object has that string value; the delete cases check for this.
     */
    private fun serverItem(kind: String, key: String, value: String) = serverItems(kind).firstOrNull { it.optString(key) == value }

    @Test
    fun serverOnlyAccountSignsInAndIsStoredLocally() {
        server.call("/api/users", JSONObject(mapOf("username" to "nima", "password" to "pw", "fullName" to "نیما", "department" to "مالی", "role" to "MANAGER")))
        // onLogin gives false because the account exists only on the server. Sign-in still
        // completes through the server, and the account is saved locally with its plain password
        // as passwordHash.
        assertFalse(vm.onLogin(context, "nima", "pw"))
        waitUntil("server sign-in") { state.currentUser?.username == "nima" }
        assertTrue(vm.repository.getAllUsers().any { it.username == "nima" && it.passwordHash == "pw" })
    }

    @Test
    fun dashboardShowsEachRoleItsProjectsAndFilters() {
        signIn("rahimi")
        val seed = DefaultDataRepository()
        runBlocking { syncWithServer(context, "rahimi", vm) }
        // After a sync the local lists equal a fresh repository's seed, so the stub server starts
        // from the same data.
        assertEquals(runBlocking { seed.projects.first() }, runBlocking { vm.repository.projects.first() })
        assertEquals(runBlocking { seed.assignedTasks.first() }, runBlocking { vm.repository.assignedTasks.first() })
        // A manager sees only two projects and one department, and has nothing awaiting approval.
        assertEquals(setOf("PRJ-01", "PRJ-NEW-01"), state.filteredProjects.map { it.id }.toSet())
        assertEquals(listOf("لجستیک و انبار"), state.departments)
        assertTrue(state.pendingApprovalTasks.isEmpty())

        switchUser("arman")
        // The super admin sees all ten projects, one counted for the 24-percent warning, and one
        // request to approve.
        assertEquals(10, state.summary.totalProjects)
        assertEquals(1, state.summary.warning24PercentCount)
        assertEquals(listOf("REQ-SITE-01"), state.pendingApprovalTasks.map { it.id })
        vm.onDepartmentSelected("خدمات پس از فروش (RMA)")
        // Filters apply asynchronously, and the department, the search text and the domain narrow
        // the list in turn.
        waitUntil("department filter") { state.filteredProjects.map { it.id } == listOf("PRJ-02", "PRJ-WARN-01") }
        assertTrue(state.domains.containsAll(listOf("همه", "پذیرش گارانتی")))
        vm.onSearchQueryChanged("warn")
        waitUntil("search") { state.filteredProjects.map { it.id } == listOf("PRJ-WARN-01") }
        vm.onDomainSelected("پذیرش گارانتی")
        waitUntil("domain filter") { state.filteredProjects.isEmpty() }
        // The summary still counts all ten projects, so the filters do not change it.
        assertEquals(10, state.summary.totalProjects)
    }

    @Test
    fun progressReportUpdatesTheProjectHereAndOnTheServer() {
        signIn("rahimi")
        vm.onOpenEditDialog(project("PRJ-01"))
        vm.onSubmitProgress("PRJ-01", 80, "خط سورتینگ تکمیل شد", "۱ دی")
        // Submitting also closes the edit dialog, and at 80 the status becomes the finalisation
        // label.
        waitUntil("local progress") { project("PRJ-01").progress == 80 && state.editingProject == null }
        assertEquals("پیشتاز (نهایی‌سازی)", project("PRJ-01").status)
        waitUntil("server progress") { serverItem("projects", "id", "PRJ-01")!!.getInt("progress") == 80 }
    }

    @Test
    fun scheduleIsCommittedProposedAndApproved() {
        signIn("rahimi")
        // The commitment comes first, then the proposal, which sets the pending flag both here and
        // on the server.
        vm.onSubmitCommitment("PRJ-NEW-01", "۱۰ دی", 40)
        waitUntil("server commitment") { serverItem("projects", "id", "PRJ-NEW-01")!!.optString("committedCompletionDate") == "۱۰ دی" }
        vm.onProposeSchedule(context, "PRJ-NEW-01", "۲۰ دی", 50, "کمبود نیرو")
        waitUntil("server proposal") { serverItem("projects", "id", "PRJ-NEW-01")!!.getBoolean("isDateProposalPending") }
        assertTrue(project("PRJ-NEW-01").isDateProposalPending)

        switchUser("arman")
        // Approval clears the pending flag and makes the proposed date the committed one, both
        // locally and on the server.
        vm.onApproveSchedule(context, "PRJ-NEW-01", "۲۰ دی")
        waitUntil("local approval") { !project("PRJ-NEW-01").isDateProposalPending }
        assertEquals("۲۰ دی", project("PRJ-NEW-01").committedCompletionDate)
        waitUntil("server approval") { !serverItem("projects", "id", "PRJ-NEW-01")!!.getBoolean("isDateProposalPending") }
        assertEquals("۲۰ دی", serverItem("projects", "id", "PRJ-NEW-01")!!.getString("committedCompletionDate"))
    }

    @Test
    fun assignedProjectGoesToTheServerAndNotifiesOnlyTheSignedInAssignee() {
        signIn("arman")
        vm.onAssignProjectAndNotify(context, "پروژه آزمون", "مالی و حسابداری", "finance", 10, "KPI", "۱ بهمن", "تراز و دفاتر")
        waitUntil("local project") { state.projects.first().title == "پروژه آزمون" }
        val id = state.projects.first().id
        // Assigning a project also stores a task with the same id on the server.
        waitUntil("server project and task") { serverItem("projects", "id", id) != null && serverItem("tasks", "id", id) != null }
        assertEquals("finance", serverItem("projects", "id", id)!!.getString("managerUsername"))
        // No notification is posted, because the assignee is not the signed-in user.
        assertTrue(postedNotifications(context).isEmpty())

        vm.onAssignProjectAndNotify(context, "پروژه خودم", "مدیریت راهبردی", "arman", 5, "KPI")
        // Self-assignment posts its notification before the call returns, so no wait is needed,
        // and the dialog closes.
        assertTrue(postedNotifications(context).single().contains("پروژه خودم"))
        assertFalse(state.isAssignProjectDialogOpen)
    }

    @Test
    fun assignedTaskGoesToTheServerAndNotifiesOnlyTheSignedInAssignee() {
        signIn("arman")
        vm.onAssignTaskAndNotify(context, "PRJ-01", "بازبینی قفسه‌ها", "شرح", "rahimi", "مهم", "۵ دی")
        waitUntil("local task") { state.assignedTasks.first().title == "بازبینی قفسه‌ها" }
        val id = state.assignedTasks.first().id
        waitUntil("server task") { serverItem("tasks", "id", id) != null }
        assertEquals("rahimi", serverItem("tasks", "id", id)!!.getString("assigneeUsername"))
        // Again, only an assignment to the signed-in user posts a notification.
        assertTrue(postedNotifications(context).isEmpty())

        vm.onAssignTaskAndNotify(context, "PRJ-01", "گزارش هفتگی", "شرح", "arman", "عادی", "")
        assertTrue(postedNotifications(context).single().contains("گزارش هفتگی"))
    }

    @Test
    fun requestedTaskIsApprovedOrRejectedWithTheDefaultReason() {
        signIn("rahimi")
        vm.onRequestTaskAndNotify(context, "PRJ-01", "اسکنر جدید", "شرح", "dev", "مهم", "")
        vm.onRequestTaskAndNotify(context, "PRJ-01", "قفسه اضافه", "شرح", "dev", "عادی", "")
        waitUntil("local requests") { state.assignedTasks.count { it.requesterUsername == "rahimi" } == 2 }
        // The newest request is listed first, so the later request comes out first here.
        val (second, first) = state.assignedTasks.filter { it.requesterUsername == "rahimi" }.map { it.id }
        waitUntil("server requests") { serverItems("tasks").count { it.getString("requesterUsername") == "rahimi" } == 2 }

        switchUser("arman")
        vm.onApproveTaskRequest(context, task(first))
        vm.onOpenRejectDialog(task(second))
        // A whitespace-only reason is replaced by the default rejection reason, and taskToReject
        // is cleared.
        vm.onConfirmRejectTask("  ")
        waitUntil("local decisions") { task(first).approvalStatus == "APPROVED" && task(second).approvalStatus == "REJECTED" }
        assertEquals("عدم ضرورت در مقطع کنونی", task(second).rejectionReason)
        assertNull(state.taskToReject)
        waitUntil("server decisions") { serverItem("tasks", "id", first)!!.getString("approvalStatus") == "APPROVED" }
        waitUntil("server rejection") { serverItem("tasks", "id", second)!!.getString("rejectionReason") == "عدم ضرورت در مقطع کنونی" }
    }

    @Test
    fun taskStatusChanges() {
        signIn("rahimi")
        vm.onUpdateTaskStatus("TSK-101", "تکمیل شده")
        waitUntil("status") { task("TSK-101").status == "تکمیل شده" }
    }

    @Test
    fun onlyTheSuperAdminDeletesProjectsAndTasksAfterConfirming() {
        // karimi is not the super admin, so no confirmation opens and the project stays.
        signIn("karimi")
        vm.onOpenDeleteProjectConfirm(project("PRJ-02"))
        vm.onConfirmDeleteProject(project("PRJ-02"))
        assertNull(state.projectToDeleteConfirm)
        assertTrue(state.projects.any { it.id == "PRJ-02" })

        switchUser("arman")
        vm.onOpenDeleteProjectConfirm(project("PRJ-02"))
        waitUntil("confirmation") { state.projectToDeleteConfirm?.id == "PRJ-02" }
        vm.onConfirmDeleteProject(project("PRJ-02"))
        vm.onOpenDeleteTaskConfirm(task("TSK-102"))
        waitUntil("task confirmation") { state.taskToDeleteConfirm?.id == "TSK-102" }
        vm.onConfirmDeleteTask(task("TSK-102"))
        waitUntil("local deletes") { state.projects.none { it.id == "PRJ-02" } && state.assignedTasks.none { it.id == "TSK-102" } }
        waitUntil("server deletes") { serverItem("projects", "id", "PRJ-02") == null && serverItem("tasks", "id", "TSK-102") == null }
    }

    @Test
    fun usersAreAddedEditedAndDeletedUnlessTheyHaveWork() {
        signIn("arman")
        // An empty password is refused with the required-fields message.
        assertFalse(vm.onCreateUser("sara", "", "سارا", "مالی", UserRole.MANAGER))
        waitUntil("message") { state.userManagementMessage == "خطا: تکمیل کلیه فیلدها الزامی است." }
        // The account is created as "Sara" and later found as "sara", so the username is
        // lower-cased.
        assertTrue(vm.onCreateUser("Sara", "pw", "سارا", "مالی", UserRole.MANAGER))
        waitUntil("server's answer") { state.userManagementMessage == "✓ کاربر «سارا» در سرور ثبت شد و آماده ورود است." }
        server.call("/api/users", JSONObject(mapOf("username" to "nima", "password" to "pw", "fullName" to "نیما", "department" to "مالی", "role" to "MANAGER")))
        // nima already exists on the server, so the server refuses. The user is still added
        // locally, true is returned and the warning message shows.
        assertTrue(vm.onCreateUser("nima", "pw", "نیما", "مالی", UserRole.MANAGER))
        waitUntil("server's refusal") { state.userManagementMessage == "⚠️ کاربر به صورت محلی ثبت شد اما ارتباط با سرور برقرار نشد." }

        // Renames sara to sara2 with a new password, and the server then accepts a login with the
        // new pair.
        vm.onSubmitEditUserCredentials(state.allUsers.first { it.username == "sara" }, "sara2", "pw2", "")
        waitUntil("edited") { state.allUsers.any { it.username == "sara2" } }
        waitUntil("server edit") { server.call("/api/login", JSONObject().put("username", "sara2").put("password", "pw2")).getBoolean("success") }

        // karimi still has work, so deletion is blocked with a message naming him and no
        // confirmation opens.
        vm.onRequestDeleteUser(state.allUsers.first { it.username == "karimi" })
        waitUntil("refusal") { state.userDeleteBlockedMessage?.contains("آقای کریمی") == true }
        assertNull(state.userToDeleteConfirm)
        vm.onRequestDeleteUser(state.allUsers.first { it.username == "sara2" })
        waitUntil("confirmation") { state.userToDeleteConfirm?.username == "sara2" }
        vm.onConfirmDeleteUser(state.userToDeleteConfirm!!)
        // onDeleteUser deletes at once, with no confirmation step.
        assertTrue(vm.onDeleteUser("site_admin"))
        waitUntil("local deletes") { state.allUsers.none { it.username == "sara2" || it.username == "site_admin" } }
        waitUntil("server deletes") { serverItems("allUsers").none { it.getString("username") in setOf("sara2", "site_admin") } }
    }

    @Test
    fun userCreatedHereSignsInOnAFreshInstall() {
        signIn("arman")
        vm.onCreateUser("reza", "pw", "رضا", "فروش", UserRole.MANAGER)
        waitUntil("server's answer") { state.userManagementMessage?.startsWith("✓") == true }
        vm.onLogout(context)
        // A new model is built on a new repository, as on a fresh install.
        collector.cancel()
        store.clear()
        vm = newViewModel()
        // reza is missing locally, so signIn can only succeed through the server.
        assertTrue(vm.repository.getAllUsers().none { it.username == "reza" })
        signIn("reza", "pw")
    }

    @Test
    fun managerDomainsAreAddedAndRemovedHereAndOnTheServer() {
        signIn("arman")
        vm.onOpenManageDomainsDialog(state.allUsers.first { it.username == "rahimi" })
        vm.onAddDomainToUser("rahimi", "انبار جدید")
        vm.onRemoveDomainFromUser("rahimi", "انبار انرژی")
        waitUntil("dialog user") { state.domainManagingUser?.managedDomains?.contains("انبار جدید") == true }
        assertFalse(state.domainManagingUser!!.managedDomains.contains("انبار انرژی"))
        // On the server the removed domain is gone and the added one is appended at the end.
        waitUntil("server domains") {
            serverItem("allUsers", "username", "rahimi")!!.getJSONArray("managedDomains").toString() ==
                JSONArray(listOf("انبار شهر سنگ", "کارهای کلی و ترابری", "انبار جدید")).toString()
        }
    }

    @Test
    fun ownPasswordChangeNeedsBothFieldsAndTheCurrentPassword() {
        signIn("rahimi")
        // A blank field is refused without a message; a wrong current password is refused with
        // one.
        assertFalse(vm.onSubmitChangeOwnPassword("", "x"))
        assertFalse(vm.onSubmitChangeOwnPassword("0000", "5678"))
        waitUntil("message") { state.userManagementMessage == "خطا: رمز عبور فعلی نادرست است." }
        assertTrue(vm.onSubmitChangeOwnPassword("1234", "5678"))
        waitUntil("server password") { server.call("/api/login", JSONObject().put("username", "rahimi").put("password", "5678")).getBoolean("success") }
        switchUser("arman")
        // Afterwards the old password no longer signs rahimi in locally.
        assertFalse(vm.repository.login("rahimi", "1234"))
    }

    @Test
    fun discussionMessageShowsAtOnceAndIsReplacedByTheServersCopy() {
        signIn("arman")
        vm.onOpenProjectDiscussion(project("PRJ-01"))
        waitUntil("panel") { state.activeDiscussion?.targetId == "PRJ-01" }
        vm.onSendDiscussionMessage(context, "لطفاً گزارش بدهید")
        // Just after sending, either the send is still marked in progress or the server's copy has
        // already arrived.
        assertTrue(state.isSendingDiscussionMessage || state.discussions.any { it.id.startsWith("MSG-") })
        // In the end exactly one message remains, the server's copy with an MSG- id.
        waitUntil("server copy") { state.discussions.singleOrNull()?.id?.startsWith("MSG-") == true && !state.isSendingDiscussionMessage }
        assertEquals("لطفاً گزارش بدهید", serverItems("discussions").single().getString("message"))
        vm.onCloseDiscussion()
        waitUntil("closed") { state.activeDiscussion == null }
    }

    @Test
    fun networkSettingsAreSavedAndTheConnectionTested() {
        vm.onOpenNetworkSettings()
        vm.onSaveNetworkSettings(context, server.url, "127.0.0.1:9", "LOCAL")
        waitUntil("closed") { !state.isNetworkSettingsOpen }
        // init reloads the saved settings, which shows that they were stored.
        NetworkClient.init(context)
        assertEquals(server.url, NetworkClient.localUrl)
        assertEquals("https://127.0.0.1:9", NetworkClient.remoteUrl)
        assertTrue(runBlocking { testConnectionOperation() }.first)
        // The connection test sets its own LAN label, not the one that executeRequest uses.
        assertEquals("شبکه داخلی (LAN)", NetworkClient.lastConnectedType)
        vm.onSaveNetworkSettings(context, "http://127.0.0.1:9", server.url, "LOCAL")
        // With the local address unreachable in LOCAL mode, the test fails and the label turns
        // offline.
        assertFalse(runBlocking { testConnectionOperation() }.first)
        assertEquals("آفلاین", NetworkClient.lastConnectedType)
    }

    @Test
    fun pollingPostsQueuedTasksAndReplacesLocalListsWithTheServers() {
        signIn("arman")
        server.call("/api/tasks", JSONObject(mapOf("id" to "TSK-S1", "title" to "بررسی سرور", "assigneeUsername" to "arman", "assigneeName" to "آرمان", "senderName" to "سرور")))
        vm.startNotificationPolling(context)
        waitUntil("notification") { postedNotifications(context).any { it.contains("بررسی سرور") } }
        // The synced list follows the server's order, with its new task first.
        waitUntil("sync") { state.assignedTasks.map { it.id } == listOf("TSK-S1", "TSK-SITE-01", "TSK-101", "TSK-102", "TSK-103", "REQ-SITE-01") }
        // Only the new task is notified, not the tasks already known.
        assertEquals(1, postedNotifications(context).size)
    }

    @Test
    fun delayAlertPostsItsNotification() {
        // No one is signed in here, and the alert for the warning project is posted at once.
        vm.checkAndTrigger24PercentAlert(context, runBlocking { vm.repository.projects.first() }.first { it.id == "PRJ-WARN-01" })
        assertTrue(postedNotifications(context).single().contains("10 روز (33٪ زمان)"))
    }
}
