package ir.velbebex.tracker.data

import kotlinx.coroutines.flow.Flow

/**
 * Reads are Flow streams, while writes are plain non-suspending calls that return at most a
 * success flag, a flag with a message, or the created item.
 */
interface DataRepository {
    /** جریان تمام پروژه‌ها */
    val projects: Flow<List<ProjectItem>>

    /** جریان تمام کاربران */
    val users: Flow<List<UserAccount>>

    /** جریان تمام تسک‌های سازمانی */
    val assignedTasks: Flow<List<AssignedTask>>

    /** جریان وضعیت نشست فعلی */
    val currentUser: Flow<UserAccount?>

    /** تلاش برای ورود */
    fun login(username: String, password: String): Boolean

    /** خروج از سیستم */
    fun logout()

    /** تغییر نام کاربری، رمز عبور و تمام نام */
    fun changeUserCredentials(currentUsername: String, newUsername: String, currentPassword: String, newPassword: String, fullName: String): Pair<Boolean, String>

    /** ایجاد یوزر جدید */
    fun createUser(username: String, password: String, fullName: String, department: String, role: UserRole): Boolean

    /** حذف یوزر */
    fun deleteUser(username: String): Boolean

    /** بررسی امکان حذف کاربر */
    fun canDeleteUser(username: String): Pair<Boolean, String>

    /** انتصاب پروژه جدید */
    fun assignProject(title: String, department: String, assigneeUsername: String, weight: Int, kpiTarget: String, targetDateByNima: String? = null, domain: String = "\u0639\u0645\u0648\u0645\u06cc"): ProjectItem

    /** بروزرسانی عملکرد پروژه */
    fun updateProjectProgress(projectId: String, newProgress: Int, note: String, date: String)

    /**
     * Returns nothing, so a caller cannot tell from the result whether projectId matched a
     * project.
     */
    fun commitProjectSchedule(projectId: String, committedDate: String, totalDays: Int)

    /**
     * Unlike commitProjectSchedule, a proposal must carry a reason with its date and day count.
     */
    fun proposeProjectSchedule(projectId: String, proposedDate: String, totalDays: Int, reason: String)

    /** حذف پروژه */
    fun deleteProject(projectId: String): Boolean

    /** انتصاب تسک به کارشناس */
    fun assignTask(projectId: String, title: String, description: String, assigneeUsername: String, priority: String, deadline: String, senderName: String): AssignedTask

    /** تیکت درخواست جدید */
    fun requestTask(
        projectId: String,
        title: String,
        description: String,
        assigneeUsername: String,
        priority: String,
        deadline: String,
        requesterUser: UserAccount,
        domain: String = "\u0639\u0645\u0648\u0645\u06cc"
    ): AssignedTask

    /** تغییر دامنه‌های مسئولیت مدیر */
    fun updateManagerDomains(username: String, action: String, domain: String)

    /** تغییر وضعیت تسک */
    fun updateTaskStatus(taskId: String, newStatus: String)

    /** حذف تسک ارسالی */
    fun deleteTask(taskId: String): Boolean

    /** اعمال داده‌های همگام‌سازی */
    fun applySyncData(projects: List<ProjectItem>, tasks: List<AssignedTask>, users: List<UserAccount>, discussions: List<DiscussionMessage> = emptyList())

    /**
     * Approval and rejection both record actorName; only rejection also requires a reason.
     */
    fun approveTask(taskId: String, actorName: String)

    /**
     * The reason is a required parameter, so every rejection carries one.
     */
    fun rejectTask(taskId: String, reason: String, actorName: String)

    /**
     * Takes only the date, unlike commit and propose, which also pass totalDays.
     */
    fun approveProjectSchedule(projectId: String, approvedDate: String)

    /** جریان زنده گفتگوها */
    val discussions: Flow<List<DiscussionMessage>>

    /** دریافت گفتگوهای یک هدف */
    fun getDiscussionsForTarget(targetType: String, targetId: String): List<DiscussionMessage>

    /** افزودن پیام جدید به گفتگو */
    fun addDiscussionMessage(msg: DiscussionMessage)

    /** جایگزینی پیام موقت با پیام جدید */
    fun replaceDiscussionMessage(tempId: String, newMsg: DiscussionMessage)

    /** دریافت لیست تمام کاربران */
    fun getAllUsers(): List<UserAccount>
}
