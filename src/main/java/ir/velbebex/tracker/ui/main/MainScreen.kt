/*
 * Draws the whole interface, both signed out and signed in, from the single MainUiState flow, and
 * turns every user action into a call on MainScreenViewModel. MainScreen picks one full-screen
 * view: the sign-in form, the discussion panel or the tabbed lists. It always composes MainDialogs
 * over that view, and MainDialogs shows each dialog whose state field or flag is set. Screen state
 * lives in the view model; composables here keep only the draft text of open forms, and they check
 * it before calling back. No dialog hides itself: each one disappears only when the view model
 * clears its field.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ir.velbebex.tracker.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import ir.velbebex.tracker.data.AssignedTask
import ir.velbebex.tracker.data.DefaultDataRepository
import ir.velbebex.tracker.data.DiscussionMessage
import ir.velbebex.tracker.data.PMOSummary
import ir.velbebex.tracker.data.ProjectItem
import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.data.UserRole
import ir.velbebex.tracker.network.NetworkClient
import ir.velbebex.tracker.network.testConnectionOperation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// وضعیت‌هایی که برای یک وظیفه قابل انتخاب‌اند
private val TaskStatuses = listOf("در انتظار اقدام", "در حال انجام", "تکمیل شده")

// اولویت‌های وظیفه
private val TaskPriorities = listOf("فوری و حیاتی", "مهم", "عادی")

// حالت‌های اتصال شبکه و برچسب آن‌ها
private val NetworkModes = listOf(
    "AUTO" to "خودکار",
    "LOCAL" to "شبکه داخلی",
    "REMOTE" to "اینترنت"
)

/**
 * The app's one screen: the sign-in form when no one is signed in, otherwise the projects, tasks
 * and users tabs, the discussion panel and every dialog of [MainUiState]. The app has no other
 * destination yet, so [onNavigateTo] is not called.
 */
@Composable
fun MainScreen(onNavigateTo: (NavKey) -> Unit) {
    val context = LocalContext.current
    // The factory lambda runs only when the current store holds no view model of this type yet. It
    // gives the repository the application context, not the Activity.
    val viewModel: MainScreenViewModel = viewModel {
        MainScreenViewModel(DefaultDataRepository(context.applicationContext))
    }
    // Every state change recomposes the screen from this one snapshot, and the lists are read from
    // it each time rather than kept locally.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, so the three calls run once when MainScreen enters composition, and again
    // only if it leaves and comes back. They run in the order written: client init, then
    // initSession, then startNotificationPolling.
    LaunchedEffect(Unit) {
        NetworkClient.init(context)
        viewModel.initSession(context)
        viewModel.startNotificationPolling(context)
    }

    // Forces right-to-left layout for the Persian interface whatever the device locale is.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        val user = uiState.currentUser
        val discussion = uiState.activeDiscussion
        // A missing user wins over everything, and an open discussion replaces the tabs entirely.
        // For example, a signed-in user with activeDiscussion set sees only the panel until
        // onCloseDiscussion clears it.
        when {
            user == null -> LoginContent(uiState, viewModel)
            discussion != null -> DiscussionPanel(discussion, user, uiState, viewModel)
            else -> SignedInContent(user, uiState, viewModel)
        }
        // Composed after whichever view was chosen, so dialogs can appear in every branch,
        // including the sign-in form.
        MainDialogs(uiState, viewModel)
    }
}

// ─── Sign-in ─────────────────────────────────────────────────────────────────

@Composable
private fun LoginContent(uiState: MainUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    // rememberSaveable keeps the typed credentials across rotation and Activity recreation; they
    // reach the view model only when the button is pressed.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // consumeWindowInsets stops imePadding from adding insets the Scaffold padding already covers,
    // so the form sits just above the keyboard and scrolls when it does not fit.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("ولبکس ترکر", style = MaterialTheme.typography.headlineMedium)
            Text("ورود به سامانه پیگیری پروژه‌ها", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("نام کاربری") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("login_username")
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("رمز عبور") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().testTag("login_password")
            )
            // Shown only while the view model holds a sign-in error.
            uiState.loginError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // Nothing is checked here; blank fields go to onLogin unchanged, and any failure comes
            // back through loginError.
            Button(
                onClick = { viewModel.onLogin(context, username, password) },
                modifier = Modifier.fillMaxWidth().testTag("login_button")
            ) {
                Text("ورود")
            }
            // This works before sign-in because MainDialogs draws the network settings dialog
            // ahead of its signed-in check.
            TextButton(onClick = { viewModel.onOpenNetworkSettings() }) {
                Text("تنظیمات شبکه")
            }
        }
    }
}

// ─── Signed in: header and tabs ──────────────────────────────────────────────

@Composable
private fun SignedInContent(user: UserAccount, uiState: MainUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val isSuperAdmin = user.role == UserRole.SUPER_ADMIN
    // The users tab is offered only to super admins; a manager gets projects and tasks.
    val tabs = if (isSuperAdmin) ActiveTab.entries.toList() else listOf(ActiveTab.PROJECTS, ActiveTab.TASKS)
    // Falls back to projects when the stored tab is not offered. For example, activeTab USERS for
    // a manager yields PROJECTS, so indexOf below never returns -1.
    val currentTab = if (uiState.activeTab in tabs) uiState.activeTab else ActiveTab.PROJECTS

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("ولبکس ترکر", style = MaterialTheme.typography.titleLarge)
                Text("${user.fullName} — ${roleLabel(user.role)}", style = MaterialTheme.typography.bodyMedium)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(onClick = { viewModel.onOpenChangeOwnPassword() }) { Text("تغییر رمز عبور") }
                    OutlinedButton(onClick = { viewModel.onOpenNetworkSettings() }) { Text("تنظیمات شبکه") }
                    OutlinedButton(onClick = { viewModel.onLogout(context) }) { Text("خروج") }
                }
                // Feedback from user and password actions is shown in the header as well as inside
                // their dialogs; text starting with the error word turns red.
                uiState.userManagementMessage?.let { MessageText(it) }
            }
            PrimaryTabRow(selectedTabIndex = tabs.indexOf(currentTab)) {
                tabs.forEach { tab ->
                    Tab(
                        selected = tab == currentTab,
                        onClick = { viewModel.onTabChanged(tab) },
                        text = { Text(tabLabel(tab)) }
                    )
                }
            }
            // USERS can be reached only by a super admin, because currentTab is limited to the
            // tabs list above.
            when (currentTab) {
                ActiveTab.PROJECTS -> ProjectsTab(isSuperAdmin, uiState, viewModel)
                ActiveTab.TASKS -> TasksTab(isSuperAdmin, uiState, viewModel)
                ActiveTab.USERS -> UsersTab(user, uiState, viewModel)
            }
        }
    }
}

// ─── Projects tab ────────────────────────────────────────────────────────────

@Composable
private fun ProjectsTab(isSuperAdmin: Boolean, uiState: MainUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Super admins create projects and assign tasks; other users get only the request
                // dialog.
                if (isSuperAdmin) {
                    Button(onClick = { viewModel.onOpenAssignProjectDialog() }) { Text("تعریف پروژه جدید") }
                    Button(onClick = { viewModel.onOpenAssignTaskDialog() }) { Text("ارجاع وظیفه") }
                } else {
                    Button(onClick = { viewModel.onOpenRequestTaskDialog() }) { Text("درخواست وظیفه") }
                }
            }
        }
        item {
            // Departments and domains use the same string as chip value and label; the view model
            // decides how a selection narrows filteredProjects.
            ChoiceChips(
                label = "واحد",
                options = uiState.departments.map { it to it },
                selected = uiState.selectedDepartment,
                onSelect = { viewModel.onDepartmentSelected(it) }
            )
        }
        item {
            ChoiceChips(
                label = "حوزه",
                options = uiState.domains.map { it to it },
                selected = uiState.selectedDomain,
                onSelect = { viewModel.onDomainSelected(it) }
            )
        }
        item {
            // Each keystroke goes to the view model, which owns the query text and recomputes the
            // filtered list.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = { viewModel.onSearchQueryChanged(it) },
                label = { Text("جستجو (عنوان، مدیر، حوزه یا کد)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item { SummaryCard(uiState.summary) }
        // The empty notice and the items call are both emitted, so an empty list shows only the
        // notice after the summary.
        if (uiState.filteredProjects.isEmpty()) {
            item { Text("پروژه‌ای یافت نشد.") }
        }
        // Items carry no key, so scroll state inside each card follows the list position rather
        // than the project id.
        items(uiState.filteredProjects) { project ->
            ProjectCard(
                project = project,
                isSuperAdmin = isSuperAdmin,
                onReport = { viewModel.onOpenEditDialog(project) },
                onCommit = { viewModel.onOpenCommitmentDialog(project) },
                onApprove = { date -> viewModel.onApproveSchedule(context, project.id, date) },
                onDiscuss = { viewModel.onOpenProjectDiscussion(project) },
                onDelete = { viewModel.onOpenDeleteProjectConfirm(project) },
                onAlert = { viewModel.checkAndTrigger24PercentAlert(context, project) }
            )
        }
    }
}

/**
 * Read-only totals from PMOSummary; overall progress goes through ProgressLine, so out-of-range
 * values still draw a valid bar.
 */
@Composable
private fun SummaryCard(summary: PMOSummary) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("خلاصه دفتر مدیریت پروژه (PMO)", style = MaterialTheme.typography.titleMedium)
            ProgressLine(summary.overallProgress, "پیشرفت کل")
            Text("کل پروژه‌ها: ${summary.totalProjects}")
            Text("بحرانی: ${summary.criticalCount} | در مسیر: ${summary.onTrackCount} | تکمیل‌شده: ${summary.completedCount}")
            Text("هشدار تأخیر ۲۴٪: ${summary.warning24PercentCount}")
        }
    }
}

/**
 * The label prints the raw number while the bar clamps it. For example, 130 prints 130٪ with a
 * full bar, -5 prints -5٪ with an empty bar, and 45 fills 0.45 of the bar.
 */
@Composable
private fun ProgressLine(progress: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $progress٪")
        Spacer(Modifier.width(8.dp))
        LinearProgressIndicator(
            progress = { progress.coerceIn(0, 100) / 100f },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Draws one project and hands each button to a callback, so the card never touches the view model.
 * Which buttons appear depends on the role flag and the project's own flags.
 */
@Composable
private fun ProjectCard(
    project: ProjectItem,
    isSuperAdmin: Boolean,
    onReport: () -> Unit,
    onCommit: () -> Unit,
    onApprove: (String) -> Unit,
    onDiscuss: () -> Unit,
    onDelete: () -> Unit,
    onAlert: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(project.title, style = MaterialTheme.typography.titleMedium)
            Text("مدیر پروژه: ${project.manager}")
            Text("واحد: ${project.department} | حوزه: ${project.domain}")
            ProgressLine(project.progress, "پیشرفت")
            Text("وضعیت: ${project.status}")
            Text("آخرین به‌روزرسانی: ${project.lastUpdate}")
            // A missing committed date shows a not-recorded text instead of null.
            Text("تاریخ تعهد تکمیل: ${project.committedCompletionDate ?: "ثبت نشده"}")
            // The target-deadline line appears only when a target date is set.
            project.targetDateByNima?.let { Text("مهلت تعیین‌شده مدیر کل: $it") }
            Text("شاخص کلیدی (KPI): ${project.kpiTarget}")
            if (project.latestNote.isNotBlank()) {
                Text("آخرین گزارش: ${project.latestNote}", style = MaterialTheme.typography.bodySmall)
            }
            // requiresCommitmentIn24h and isDateProposalPending are read as given; the card only
            // displays them.
            if (project.requiresCommitmentIn24h) {
                Text("باید ظرف ۲۴ ساعت تاریخ تعهد ثبت شود.", color = MaterialTheme.colorScheme.error)
            }
            if (project.isDateProposalPending) {
                Text(
                    "پیشنهاد تاریخ جدید: ${project.proposedDateByManager ?: "-"} — دلیل: ${project.managerProposalReason ?: "-"}",
                    color = MaterialTheme.colorScheme.tertiary
                )
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(onClick = onReport) { Text("گزارش پیشرفت") }
                OutlinedButton(onClick = onCommit) { Text("زمان‌بندی") }
                // Copied to a local so that the null check and the value handed to onApprove are
                // the same string.
                val proposedDate = project.proposedDateByManager
                // Approval needs all three conditions: super admin, a pending proposal and a
                // proposed date. For example, a pending flag with a null date shows no button.
                if (isSuperAdmin && project.isDateProposalPending && proposedDate != null) {
                    Button(onClick = { onApprove(proposedDate) }) { Text("تأیید تاریخ پیشنهادی") }
                }
                OutlinedButton(onClick = onDiscuss) { Text("گفتگو") }
                // The alert button appears only on projects already flagged with the 24 percent
                // warning; pressing it asks the view model to check the project and notify.
                if (project.has24PercentWarning) {
                    OutlinedButton(onClick = onAlert) { Text("هشدار ۲۴٪") }
                }
                // Delete only asks the view model to open a confirmation; nothing is removed from
                // here.
                if (isSuperAdmin) {
                    TextButton(onClick = onDelete) { Text("حذف پروژه") }
                }
            }
        }
    }
}

// ─── Tasks tab ───────────────────────────────────────────────────────────────

@Composable
private fun TasksTab(isSuperAdmin: Boolean, uiState: MainUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The approval section is emitted only for super admins with at least one pending request,
        // so an empty queue shows no heading.
        if (isSuperAdmin && uiState.pendingApprovalTasks.isNotEmpty()) {
            item { Text("درخواست‌های در انتظار تأیید", style = MaterialTheme.typography.titleMedium) }
            items(uiState.pendingApprovalTasks) { task ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        TaskDetails(task)
                        // Falls back to the requester's username when the display name is blank.
                        Text("درخواست‌دهنده: ${task.requesterName.ifBlank { task.requesterUsername }}")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Approval acts at once, while rejection first opens RejectTaskDialog
                            // to collect an optional reason.
                            Button(onClick = { viewModel.onApproveTaskRequest(context, task) }) { Text("تأیید درخواست") }
                            OutlinedButton(onClick = { viewModel.onOpenRejectDialog(task) }) { Text("رد درخواست") }
                        }
                    }
                }
            }
        }
        item { Text("وظایف", style = MaterialTheme.typography.titleMedium) }
        // With no tasks, only the heading and this notice show.
        if (uiState.myTasks.isEmpty()) {
            item { Text("وظیفه‌ای وجود ندارد.") }
        }
        items(uiState.myTasks) { task ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TaskDetails(task)
                    // The highlighted chip is the one whose text equals task.status exactly, so a
                    // status outside TaskStatuses leaves none selected. Tapping any chip, even the
                    // current one, calls onUpdateTaskStatus.
                    ChoiceChips(
                        label = "تغییر وضعیت",
                        options = TaskStatuses.map { it to it },
                        selected = task.status,
                        onSelect = { viewModel.onUpdateTaskStatus(task.id, it) }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { viewModel.onOpenTaskDiscussion(task) }) { Text("گفتگو") }
                        // Deleting a task, like deleting a project, is offered only to super
                        // admins and goes through a confirmation.
                        if (isSuperAdmin) {
                            TextButton(onClick = { viewModel.onOpenDeleteTaskConfirm(task) }) { Text("حذف وظیفه") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Emits its texts straight into the caller's layout, so it is always called inside a Column. Lines
 * for a blank description or a blank rejection reason are skipped.
 */
@Composable
private fun TaskDetails(task: AssignedTask) {
    Text(task.title, style = MaterialTheme.typography.titleMedium)
    if (task.description.isNotBlank()) {
        Text(task.description, style = MaterialTheme.typography.bodySmall)
    }
    Text("پروژه: ${task.projectTitle}")
    // Falls back to the assignee's username when no name is stored.
    Text("مسئول: ${task.assigneeName.ifBlank { task.assigneeUsername }}")
    Text("اولویت: ${task.priority} | مهلت: ${task.deadline}")
    Text("وضعیت: ${task.status}")
    // Approval codes become Persian labels; any other code prints unchanged.
    Text("تأیید: ${approvalLabel(task.approvalStatus)}")
    if (task.rejectionReason.isNotBlank()) {
        Text("دلیل رد: ${task.rejectionReason}", color = MaterialTheme.colorScheme.error)
    }
}

// ─── Users tab (super admin) ─────────────────────────────────────────────────

@Composable
private fun UsersTab(currentUser: UserAccount, uiState: MainUiState, viewModel: MainScreenViewModel) {
    // Lists every account in allUsers; SignedInContent offers this tab only to super admins.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Button(onClick = { viewModel.onOpenAddUserDialog() }) { Text("افزودن کاربر") }
        }
        items(uiState.allUsers) { user ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(user.fullName, style = MaterialTheme.typography.titleMedium)
                    Text("نام کاربری: ${user.username}")
                    Text("واحد: ${user.department} | نقش: ${roleLabel(user.role)}")
                    // Domain line only for users with at least one managed domain, joined with a
                    // Persian comma.
                    if (user.managedDomains.isNotEmpty()) {
                        Text("حوزه‌ها: ${user.managedDomains.joinToString("، ")}")
                    }
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedButton(onClick = { viewModel.onOpenEditUserCredentials(user) }) { Text("ویرایش مشخصات") }
                        OutlinedButton(onClick = { viewModel.onOpenManageDomainsDialog(user) }) { Text("مدیریت حوزه‌ها") }
                        // The signed-in user gets no delete button on their own card. Usernames
                        // are compared ignoring case, so Admin and admin count as one account.
                        if (!user.username.equals(currentUser.username, ignoreCase = true)) {
                            // MainDialogs draws both the delete confirmation and the
                            // blocked-deletion notice that can follow this request.
                            TextButton(onClick = { viewModel.onRequestDeleteUser(user) }) { Text("حذف کاربر") }
                        }
                    }
                }
            }
        }
    }
}

// ─── Discussion panel ────────────────────────────────────────────────────────

@Composable
private fun DiscussionPanel(
    target: ActiveDiscussionTarget,
    user: UserAccount,
    uiState: MainUiState,
    viewModel: MainScreenViewModel
) {
    val context = LocalContext.current
    // Keyed on the target, so the draft clears when the panel switches to another project or task,
    // but survives recomposition for the same one.
    var text by remember(target.targetType, target.targetId) { mutableStateOf("") }
    // All discussions arrive in one list, and this keeps only those of the open target. The type
    // matches without case and the id matches exactly: PROJECT matches project, but id P1 does not
    // match p1.
    val messages = uiState.discussions.filter {
        it.targetType.equals(target.targetType, ignoreCase = true) && it.targetId == target.targetId
    }
    // While the panel is shown, the system back gesture closes the discussion instead of leaving
    // the screen.
    BackHandler { viewModel.onCloseDiscussion() }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("گفتگو: ${target.title}", style = MaterialTheme.typography.titleMedium)
                    Text("طرف گفتگو: ${target.counterpartName}", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = { viewModel.onCloseDiscussion() }) { Text("بستن گفتگو") }
            }
            HorizontalDivider()
            // weight(1f) gives the message list all the height left between the header and the
            // input row, which keeps the input at the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                if (messages.isEmpty()) {
                    item { Text("هنوز پیامی ثبت نشده است.") }
                }
                // A message counts as mine when its sender username equals the signed-in username,
                // ignoring case.
                items(messages) { message ->
                    MessageCard(message, isMine = message.senderUsername.equals(user.username, ignoreCase = true))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("متن پیام") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // The draft is cleared right after the call, without waiting for the send to
                // finish. The button stays disabled for blank text and while
                // isSendingDiscussionMessage is true, which blocks a second tap during a send.
                Button(
                    onClick = {
                        viewModel.onSendDiscussionMessage(context, text)
                        text = ""
                    },
                    enabled = text.isNotBlank() && !uiState.isSendingDiscussionMessage
                ) {
                    Text("ارسال")
                }
            }
        }
    }
}

@Composable
private fun MessageCard(message: DiscussionMessage, isMine: Boolean) {
    // Own messages use the primary container color; other messages keep the default card colors.
    val colors = if (isMine) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(modifier = Modifier.padding(8.dp)) {
            // The sender name falls back to the username when blank; createdAt prints as stored.
            Text(message.senderName.ifBlank { message.senderUsername }, style = MaterialTheme.typography.labelLarge)
            Text(message.message)
            Text(message.createdAt, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ─── Dialogs ─────────────────────────────────────────────────────────────────

@Composable
private fun MainDialogs(uiState: MainUiState, viewModel: MainScreenViewModel) {
    val context = LocalContext.current

    // Drawn before the signed-in check, so it also opens from the sign-in form.
    if (uiState.isNetworkSettingsOpen) {
        NetworkSettingsDialog(
            onSave = { local, remote, mode -> viewModel.onSaveNetworkSettings(context, local, remote, mode) },
            onDismiss = { viewModel.onDismissNetworkSettings() }
        )
    }
    // بقیه پنجره‌ها فقط برای کاربر واردشده معنا دارند
    val user = uiState.currentUser ?: return

    // Each dialog below follows one nullable field or flag in the state. Several can be composed
    // at once if several are set, and each closes only when the view model clears its own field.
    uiState.editingProject?.let { project ->
        ProgressDialog(
            project = project,
            onSubmit = { progress, note, date -> viewModel.onSubmitProgress(project.id, progress, note, date) },
            onDismiss = { viewModel.onDismissEditDialog() }
        )
    }
    // Commit and propose share one dialog; the chips inside choose which callback runs.
    uiState.commitmentProject?.let { project ->
        CommitmentDialog(
            project = project,
            onCommit = { date, days -> viewModel.onSubmitCommitment(project.id, date, days) },
            onPropose = { date, days, reason -> viewModel.onProposeSchedule(context, project.id, date, days, reason) },
            onDismiss = { viewModel.onDismissCommitmentDialog() }
        )
    }
    // The assign form starts with no assignee and drops the domain argument it receives.
    if (uiState.isAssignTaskDialogOpen) {
        TaskFormDialog(
            title = "ارجاع وظیفه",
            confirmLabel = "ارجاع",
            uiState = uiState,
            defaultAssignee = "",
            onSubmit = { projectId, title, description, assignee, priority, deadline, _ ->
                viewModel.onAssignTaskAndNotify(context, projectId, title, description, assignee, priority, deadline)
            },
            onDismiss = { viewModel.onDismissAssignTaskDialog() }
        )
    }
    // A request starts with the signed-in user as assignee and passes on the domain derived from
    // the chosen project.
    if (uiState.isRequestTaskDialogOpen) {
        TaskFormDialog(
            title = "درخواست وظیفه",
            confirmLabel = "ارسال درخواست",
            uiState = uiState,
            defaultAssignee = user.username,
            onSubmit = { projectId, title, description, assignee, priority, deadline, domain ->
                viewModel.onRequestTaskAndNotify(context, projectId, title, description, assignee, priority, deadline, domain)
            },
            onDismiss = { viewModel.onDismissRequestTaskDialog() }
        )
    }
    if (uiState.isAssignProjectDialogOpen) {
        AssignProjectDialog(
            uiState = uiState,
            onSubmit = { title, department, assignee, weight, kpi, targetDate, domain ->
                viewModel.onAssignProjectAndNotify(context, title, department, assignee, weight, kpi, targetDate, domain)
            },
            onDismiss = { viewModel.onDismissAssignProjectDialog() }
        )
    }
    // The add-user dialog shows userManagementMessage inside itself, so success or error text
    // appears without closing it.
    if (uiState.isAddUserDialogOpen) {
        AddUserDialog(
            message = uiState.userManagementMessage,
            onSubmit = { username, password, fullName, department, role ->
                viewModel.onCreateUser(username, password, fullName, department, role)
            },
            onDismiss = { viewModel.onDismissAddUserDialog() }
        )
    }
    // Both the flag and a held user are required. The callbacks always use the held username,
    // while the listed domains come from the fresh copy when one exists.
    val managingUser = uiState.domainManagingUser
    if (uiState.isManageDomainsDialogOpen && managingUser != null) {
        // فهرست تازه‌ی کاربران بر نسخه‌ی نگه‌داشته‌شده مقدم است
        val fresh = uiState.allUsers.firstOrNull { it.username.equals(managingUser.username, ignoreCase = true) }
        ManageDomainsDialog(
            user = fresh ?: managingUser,
            onAdd = { domain -> viewModel.onAddDomainToUser(managingUser.username, domain) },
            onRemove = { domain -> viewModel.onRemoveDomainFromUser(managingUser.username, domain) },
            onDismiss = { viewModel.onDismissManageDomainsDialog() }
        )
    }
    // The blocked-deletion notice has only an acknowledgement button; that button and an outside
    // tap both clear the message.
    uiState.userDeleteBlockedMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.onDismissUserDeleteBlockedDialog() },
            title = { Text("حذف کاربر ممکن نیست") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { viewModel.onDismissUserDeleteBlockedDialog() }) { Text("متوجه شدم") }
            }
        )
    }
    // The user is deleted only through onConfirmDeleteUser, after this confirmation.
    uiState.userToDeleteConfirm?.let { target ->
        ConfirmDialog(
            title = "حذف کاربر",
            text = "کاربر «${target.fullName}» (${target.username}) حذف شود؟",
            onConfirm = { viewModel.onConfirmDeleteUser(target) },
            onDismiss = { viewModel.onDismissUserDeleteConfirmDialog() }
        )
    }
    // Rejection goes through the view model's held taskToReject, so only the reason travels with
    // the callback.
    uiState.taskToReject?.let { task ->
        RejectTaskDialog(
            task = task,
            onConfirm = { reason -> viewModel.onConfirmRejectTask(reason) },
            onDismiss = { viewModel.onDismissRejectDialog() }
        )
    }
    uiState.projectToDeleteConfirm?.let { project ->
        ConfirmDialog(
            title = "حذف پروژه",
            text = "پروژه «${project.title}» حذف شود؟",
            onConfirm = { viewModel.onConfirmDeleteProject(project) },
            onDismiss = { viewModel.onDismissDeleteProjectConfirm() }
        )
    }
    uiState.taskToDeleteConfirm?.let { task ->
        ConfirmDialog(
            title = "حذف وظیفه",
            text = "وظیفه «${task.title}» حذف شود؟",
            onConfirm = { viewModel.onConfirmDeleteTask(task) },
            onDismiss = { viewModel.onDismissDeleteTaskConfirm() }
        )
    }
    // Editing another user's credentials shows the same userManagementMessage text as the add-user
    // dialog.
    uiState.userToEditCredentials?.let { target ->
        EditCredentialsDialog(
            target = target,
            message = uiState.userManagementMessage,
            onSubmit = { newUsername, newPassword, newFullName ->
                viewModel.onSubmitEditUserCredentials(target, newUsername, newPassword, newFullName)
            },
            onDismiss = { viewModel.onDismissEditUserCredentials() }
        )
    }
    // Own password changes report back through userManagementMessage as well.
    if (uiState.isChangeOwnPasswordOpen) {
        ChangeOwnPasswordDialog(
            message = uiState.userManagementMessage,
            onSubmit = { current, new -> viewModel.onSubmitChangeOwnPassword(current, new) },
            onDismiss = { viewModel.onDismissChangeOwnPassword() }
        )
    }
}

/**
 * Shared shell for form dialogs: the content scrolls inside the dialog body, and confirm runs
 * onConfirm without closing anything itself. Cancel, an outside tap and back all call onDismiss.
 */
@Composable
private fun FormDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } }
    )
}

/**
 * The confirm button always reads delete; every caller here is a deletion prompt.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    FormDialog(title = title, confirmLabel = "حذف", onConfirm = onConfirm, onDismiss = onDismiss) {
        Text(text)
    }
}

@Composable
private fun ProgressDialog(
    project: ProjectItem,
    onSubmit: (Int, String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Drafts start from the project's current progress. They are remembered without a key, so they
    // live as long as the dialog stays composed.
    var progress by remember { mutableStateOf(project.progress.toString()) }
    var note by remember { mutableStateOf("") }
    // The date starts as the Persian word for today.
    var date by remember { mutableStateOf("امروز") }
    var error by remember { mutableStateOf<String?>(null) }
    FormDialog(
        title = "گزارش پیشرفت: ${project.title}",
        confirmLabel = "ثبت گزارش",
        onConfirm = {
            val value = progress.trim().toIntOrNull()
            if (value == null || value !in 0..100) {
                // For example, " 75 " trims to 75 and is sent, while "abc" parses to null and 120
                // is out of range; both of those show this error and keep the dialog open.
                error = "درصد پیشرفت باید عددی بین ۰ تا ۱۰۰ باشد."
            } else {
                // The note is trimmed and may be empty, and a date made only of spaces is sent as
                // today.
                onSubmit(value, note.trim(), date.trim().ifBlank { "امروز" })
            }
        },
        onDismiss = onDismiss
    ) {
        FormField(progress, { progress = it }, "درصد پیشرفت", KeyboardType.Number)
        FormField(note, { note = it }, "توضیح گزارش", singleLine = false)
        FormField(date, { date = it }, "تاریخ گزارش (مثلاً ۳۰ آبان ۱۴۰۵)")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun CommitmentDialog(
    project: ProjectItem,
    onCommit: (String, Int) -> Unit,
    onPropose: (String, Int, String) -> Unit,
    onDismiss: () -> Unit
) {
    // false means commit to the schedule and true means propose another date; the chips below map
    // their values commit and propose onto this flag.
    var propose by remember { mutableStateOf(false) }
    // The date field starts from the committed date, else the target deadline, else empty.
    var date by remember { mutableStateOf(project.committedCompletionDate ?: project.targetDateByNima ?: "") }
    // Days start from the project's estimated total; a value of 0 is shown but rejected on
    // confirm.
    var days by remember { mutableStateOf(project.totalEstimatedDays.toString()) }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    FormDialog(
        title = "زمان‌بندی: ${project.title}",
        confirmLabel = if (propose) "ارسال پیشنهاد" else "ثبت تعهد",
        onConfirm = {
            val totalDays = days.trim().toIntOrNull()
            when {
                // Checks run in order: first a date and a positive whole day count, then a reason
                // when proposing. For example, a proposal with 0 days and no reason shows only the
                // first error.
                date.isBlank() || totalDays == null || totalDays <= 0 ->
                    error = "تاریخ و تعداد روز (عدد مثبت) را وارد کنید."
                propose && reason.isBlank() ->
                    error = "دلیل پیشنهاد تاریخ جدید را بنویسید."
                // Both paths trim the date, and only the proposal sends a reason.
                propose -> onPropose(date.trim(), totalDays, reason.trim())
                else -> onCommit(date.trim(), totalDays)
            }
        },
        onDismiss = onDismiss
    ) {
        ChoiceChips(
            label = "نوع اقدام",
            options = listOf("commit" to "تعهد به زمان‌بندی", "propose" to "پیشنهاد تاریخ دیگر"),
            selected = if (propose) "propose" else "commit",
            onSelect = { propose = it == "propose" }
        )
        project.targetDateByNima?.let { Text("مهلت تعیین‌شده مدیر کل: $it") }
        FormField(date, { date = it }, "تاریخ تکمیل")
        FormField(days, { days = it }, "کل روزهای برآوردی", KeyboardType.Number)
        // The reason field is hidden while committing; its text is kept but not sent if the user
        // switches back.
        if (propose) {
            FormField(reason, { reason = it }, "دلیل پیشنهاد", singleLine = false)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun TaskFormDialog(
    title: String,
    confirmLabel: String,
    uiState: MainUiState,
    defaultAssignee: String,
    onSubmit: (projectId: String, title: String, description: String, assignee: String, priority: String, deadline: String, domain: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Defaults to the first project; with no projects the id is empty, and confirm always fails
    // validation.
    var projectId by remember { mutableStateOf(uiState.projects.firstOrNull()?.id ?: "") }
    var taskTitle by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf(defaultAssignee) }
    // Priority starts at the middle entry of TaskPriorities.
    var priority by remember { mutableStateOf(TaskPriorities[1]) }
    var deadline by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Only users with the MANAGER role are offered as assignees. A default assignee outside that
    // group gets no highlighted chip but still counts as chosen.
    val managers = uiState.allUsers.filter { it.role == UserRole.MANAGER }
    FormDialog(
        title = title,
        confirmLabel = confirmLabel,
        onConfirm = {
            if (projectId.isBlank() || taskTitle.isBlank() || assignee.isBlank()) {
                // Deadline and description may be empty; only project, title and assignee are
                // required.
                error = "پروژه، عنوان و مسئول وظیفه را مشخص کنید."
            } else {
                // The domain comes from the selected project, or the Persian word for general when
                // no project has that id.
                val domain = uiState.projects.firstOrNull { it.id == projectId }?.domain ?: "عمومی"
                onSubmit(projectId, taskTitle.trim(), description.trim(), assignee, priority, deadline.trim(), domain)
            }
        },
        onDismiss = onDismiss
    ) {
        // Project chips use the id as value and the title as label, so two projects with one title
        // stay distinct.
        ChoiceChips(
            label = "پروژه",
            options = uiState.projects.map { it.id to it.title },
            selected = projectId,
            onSelect = { projectId = it }
        )
        FormField(taskTitle, { taskTitle = it }, "عنوان وظیفه")
        FormField(description, { description = it }, "شرح وظیفه", singleLine = false)
        ChoiceChips(
            label = "مسئول",
            options = managers.map { it.username to it.fullName },
            selected = assignee,
            onSelect = { assignee = it }
        )
        ChoiceChips(
            label = "اولویت",
            options = TaskPriorities.map { it to it },
            selected = priority,
            onSelect = { priority = it }
        )
        FormField(deadline, { deadline = it }, "مهلت انجام")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun AssignProjectDialog(
    uiState: MainUiState,
    onSubmit: (title: String, department: String, assignee: String, weight: Int, kpi: String, targetDate: String?, domain: String) -> Unit,
    onDismiss: () -> Unit
) {
    var title by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf("") }
    // Weight starts at 10 and must parse to a positive whole number, so 0 and 2.5 are both
    // rejected.
    var weight by remember { mutableStateOf("10") }
    var kpi by remember { mutableStateOf("") }
    var targetDate by remember { mutableStateOf("") }
    // Domain starts as the Persian word for general and falls back to it if cleared.
    var domain by remember { mutableStateOf("عمومی") }
    var error by remember { mutableStateOf<String?>(null) }
    val managers = uiState.allUsers.filter { it.role == UserRole.MANAGER }
    FormDialog(
        title = "تعریف پروژه جدید",
        confirmLabel = "ثبت و ابلاغ",
        onConfirm = {
            val weightValue = weight.trim().toIntOrNull()
            if (title.isBlank() || department.isBlank() || assignee.isBlank() || weightValue == null || weightValue <= 0) {
                // Title, department, assignee and weight are required; the KPI may be empty.
                error = "عنوان، واحد، مدیر پروژه و وزن (عدد مثبت) الزامی است."
            } else {
                // A blank target date is sent as null rather than as an empty string.
                onSubmit(
                    title.trim(), department.trim(), assignee, weightValue, kpi.trim(),
                    targetDate.trim().ifBlank { null }, domain.trim().ifBlank { "عمومی" }
                )
            }
        },
        onDismiss = onDismiss
    ) {
        FormField(title, { title = it }, "عنوان پروژه")
        ChoiceChips(
            label = "مدیر پروژه",
            options = managers.map { it.username to it.fullName },
            selected = assignee,
            onSelect = { username ->
                assignee = username
                // واحد مدیر انتخاب‌شده پیش‌فرض واحد پروژه است
                if (department.isBlank()) {
                    // Fills the department only while it is blank. For example, picking a manager
                    // from unit A sets A, and picking another manager afterwards keeps A.
                    department = managers.firstOrNull { it.username == username }?.department ?: ""
                }
            }
        )
        FormField(department, { department = it }, "واحد")
        FormField(domain, { domain = it }, "حوزه")
        FormField(weight, { weight = it }, "وزن پروژه", KeyboardType.Number)
        FormField(kpi, { kpi = it }, "شاخص کلیدی عملکرد (KPI)")
        FormField(targetDate, { targetDate = it }, "مهلت تکمیل (اختیاری)")
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun AddUserDialog(
    message: String?,
    onSubmit: (String, String, String, String, UserRole) -> Unit,
    onDismiss: () -> Unit
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(UserRole.MANAGER) }
    // Nothing is checked in this dialog: raw, untrimmed values go to onCreateUser, and any
    // rejection comes back as the message shown below.
    FormDialog(
        title = "افزودن کاربر",
        confirmLabel = "ثبت کاربر",
        onConfirm = { onSubmit(username, password, fullName, department, role) },
        onDismiss = onDismiss
    ) {
        FormField(username, { username = it }, "نام کاربری")
        FormField(password, { password = it }, "رمز عبور", KeyboardType.Password, isPassword = true)
        FormField(fullName, { fullName = it }, "نام و نام خانوادگی")
        FormField(department, { department = it }, "واحد")
        // Chips carry the enum name as value and valueOf turns it back, so every offered value
        // maps to a role.
        ChoiceChips(
            label = "نقش",
            options = UserRole.entries.map { it.name to roleLabel(it) },
            selected = role.name,
            onSelect = { role = UserRole.valueOf(it) }
        )
        message?.let { MessageText(it) }
    }
}

/**
 * Has only a close button; adding and removing act at once through the callbacks, and the list
 * redraws from whichever user is passed in.
 */
@Composable
private fun ManageDomainsDialog(
    user: UserAccount,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var newDomain by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("حوزه‌های ${user.fullName}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (user.managedDomains.isEmpty()) {
                    Text("حوزه‌ای ثبت نشده است.")
                }
                user.managedDomains.forEach { domain ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(domain, modifier = Modifier.weight(1f))
                        TextButton(onClick = { onRemove(domain) }) { Text("حذف حوزه") }
                    }
                }
                HorizontalDivider()
                FormField(newDomain, { newDomain = it }, "حوزه جدید")
                // Disabled for blank input; the draft is sent untrimmed and cleared right after
                // the call.
                Button(
                    onClick = {
                        onAdd(newDomain)
                        newDomain = ""
                    },
                    enabled = newDomain.isNotBlank()
                ) {
                    Text("افزودن حوزه")
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("بستن") } }
    )
}

@Composable
private fun NetworkSettingsDialog(
    onSave: (String, String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // The scope is cancelled when the dialog leaves composition, and that also cancels a test
    // still running.
    val scope = rememberCoroutineScope()
    // Fields start from the values NetworkClient holds when the dialog first composes, and edits
    // stay local until onSave.
    var local by remember { mutableStateOf(NetworkClient.localUrl) }
    var remote by remember { mutableStateOf(NetworkClient.remoteUrl) }
    // The chips below offer the keys AUTO, LOCAL and REMOTE; a stored mode outside these shows no
    // chip selected.
    var mode by remember { mutableStateOf(NetworkClient.activeMode) }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }
    FormDialog(
        title = "تنظیمات شبکه",
        confirmLabel = "ذخیره",
        onConfirm = { onSave(local, remote, mode) },
        onDismiss = onDismiss
    ) {
        FormField(local, { local = it }, "نشانی سرور داخلی (LAN)", KeyboardType.Uri)
        FormField(remote, { remote = it }, "نشانی سرور اینترنتی", KeyboardType.Uri)
        ChoiceChips(
            label = "حالت اتصال",
            options = NetworkModes,
            selected = mode,
            onSelect = { mode = it }
        )
        // testing disables the button until the result arrives, so only one test runs at a time.
        // The call runs on the IO dispatcher, and the result is written back in the dialog's own
        // scope.
        OutlinedButton(
            onClick = {
                testing = true
                scope.launch {
                    // آزمایش با تنظیمات ذخیره‌شده انجام می‌شود
                    val (ok, message) = withContext(Dispatchers.IO) { testConnectionOperation() }
                    // The test returns a success flag and a message, shown with a check or a cross
                    // mark in front.
                    testResult = (if (ok) "✓ " else "✗ ") + message
                    testing = false
                }
            },
            enabled = !testing
        ) {
            Text(if (testing) "در حال آزمایش..." else "آزمایش اتصال")
        }
        testResult?.let { Text(it) }
        // Read from NetworkClient each time the dialog recomposes.
        Text("نوع آخرین اتصال: ${NetworkClient.lastConnectedType}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun RejectTaskDialog(task: AssignedTask, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    // Confirm always goes through; an empty reason is simply sent as it is.
    FormDialog(
        title = "رد درخواست «${task.title}»",
        confirmLabel = "رد درخواست",
        onConfirm = { onConfirm(reason.trim()) },
        onDismiss = onDismiss
    ) {
        FormField(reason, { reason = it }, "دلیل رد (اختیاری)", singleLine = false)
    }
}

@Composable
private fun EditCredentialsDialog(
    target: UserAccount,
    message: String?,
    onSubmit: (String, String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Username and full name start from the current account, while the password starts empty; all
    // three go to the view model untrimmed.
    var username by remember { mutableStateOf(target.username) }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf(target.fullName) }
    FormDialog(
        title = "ویرایش مشخصات ${target.fullName}",
        confirmLabel = "ذخیره",
        onConfirm = { onSubmit(username, password, fullName) },
        onDismiss = onDismiss
    ) {
        FormField(username, { username = it }, "نام کاربری جدید")
        FormField(password, { password = it }, "رمز عبور جدید", KeyboardType.Password, isPassword = true)
        FormField(fullName, { fullName = it }, "نام کامل جدید")
        message?.let { MessageText(it) }
    }
}

@Composable
private fun ChangeOwnPasswordDialog(
    message: String?,
    onSubmit: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Both passwords go to the view model unchecked, and the outcome appears as the message below.
    FormDialog(
        title = "تغییر رمز عبور",
        confirmLabel = "تغییر رمز",
        onConfirm = { onSubmit(current, newPassword) },
        onDismiss = onDismiss
    ) {
        FormField(current, { current = it }, "رمز عبور فعلی", KeyboardType.Password, isPassword = true)
        FormField(newPassword, { newPassword = it }, "رمز عبور جدید", KeyboardType.Password, isPassword = true)
        message?.let { MessageText(it) }
    }
}

// ─── Small helpers ───────────────────────────────────────────────────────────

@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    isPassword: Boolean = false
) {
    // Masking depends only on isPassword; keyboardType Password changes the keyboard but does not
    // hide the text, so password callers set both.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

// گزینه‌ها به صورت (مقدار، برچسب) در یک ردیف افقی قابل پیمایش
@Composable
private fun ChoiceChips(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip is selected when its value equals selected. A value absent from options
            // highlights nothing, and duplicate values highlight together.
            options.forEach { (value, text) ->
                FilterChip(
                    selected = value == selected,
                    onClick = { onSelect(value) },
                    label = { Text(text) }
                )
            }
        }
    }
}

@Composable
private fun MessageText(message: String) {
    // Messages beginning with the Persian word for error get the error color; all others get the
    // primary color.
    val isError = message.startsWith("خطا")
    Text(
        message,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The when has no else branch, so adding a UserRole fails to compile until a label is added here.
 */
private fun roleLabel(role: UserRole): String = when (role) {
    UserRole.SUPER_ADMIN -> "مدیر کل"
    UserRole.MANAGER -> "سرگروه"
}

/**
 * Exhaustive over ActiveTab, like roleLabel, so a new tab needs a label before it compiles.
 */
private fun tabLabel(tab: ActiveTab): String = when (tab) {
    ActiveTab.PROJECTS -> "پروژه‌ها"
    ActiveTab.TASKS -> "وظایف"
    ActiveTab.USERS -> "کاربران"
}

/**
 * Any other code is shown unchanged.
 */
private fun approvalLabel(status: String): String = when (status) {
    "APPROVED" -> "تأیید شده"
    "PENDING_APPROVAL" -> "در انتظار تأیید مدیر کل"
    "REJECTED" -> "رد شده"
    else -> status
}
