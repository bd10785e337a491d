/*
 * Keeps the tracker's users, signed-in user, projects, assigned tasks and discussion messages in
 * memory. Each collection lives in a private MutableStateFlow, and a read-only Flow of it is
 * exposed for observers. Every mutation replaces the whole list through `update` or a direct
 * assignment, with `copy` on the matching item, so collectors always get a fresh immutable
 * snapshot. When a Context is supplied, the signed-in username is kept in a private
 * SharedPreferences file: login and credential changes write it, logout removes it, and
 * construction reads it back. Projects and tasks move through a sequence of calls: assign, commit
 * or propose then approve, report progress, and approve or reject a task request.
 */
package ir.velbebex.tracker.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The Context is optional; with null, every SharedPreferences step is skipped and the session
 * survives only as long as this object.
 */
class DefaultDataRepository(private val context: android.content.Context? = null) : DataRepository {

    /**
     * Seeded accounts used as the starting user list; `login` and `canDeleteUser` match against
     * them by the `username` field, case-insensitively.
     */
    private val initialUsers = listOf(
        UserAccount("arman", "1234", "آرمان", "مدیریت راهبردی", UserRole.SUPER_ADMIN, "A", listOf("نظارت راهبردی کلان")),
        UserAccount("dev", "1234", "تیم برنامه‌نویسی و نرم‌افزار", "فنی و نرم‌افزار", UserRole.MANAGER, "بر", listOf("بک‌اند و API", "فرانت‌اند و UI", "دیتابیس", "اتوماسیون")),
        UserAccount("rahimi", "1234", "آقای رحیمی", "لجستیک و انبار", UserRole.MANAGER, "رح", listOf("انبار انرژی", "انبار شهر سنگ", "کارهای کلی و ترابری")),
        UserAccount("karimi", "1234", "آقای کریمی", "خدمات پس از فروش (RMA)", UserRole.MANAGER, "ک", listOf("پذیرش گارانتی", "داغی و تسویه تأمین‌کنندگان", "تعمیرگاه مرکزی")),
        UserAccount("finance", "1234", "مدیریت مالی", "مالی و حسابداری", UserRole.MANAGER, "مال", listOf("تراز و دفاتر", "خزانه‌داری و چک", "بهای تمام‌شده")),
        UserAccount("marketing", "1234", "مدیریت مارکتینگ", "مارکتینگ و سئو", UserRole.MANAGER, "مار", listOf("سئو و محتوا", "کمپین‌های فروش", "همکاران B2B")),
        UserAccount("procurement", "1234", "مدیریت بازرگانی", "تدارکات و بازرگانی", UserRole.MANAGER, "باز", listOf("تأمین کالا", "دکان‌ها و مارکت‌پلیس", "مرجوعی‌ها")),
        UserAccount("sales", "1234", "مدیر فروش", "فروش سازمانی B2B", UserRole.MANAGER, "فر", listOf("سفارشات عمده", "تخصیص اعتبار همکاران")),
        UserAccount("logistics", "1234", "مدیر ترابری", "ترابری و لجستیک", UserRole.MANAGER, "تر", listOf("ترابری شهرستان", "پیک شهری تهران", "بیجک و باربری")),
        UserAccount("site", "1234", "مدیر سایت (فنی و پلتفرم)", "فنی و وب‌سایت", UserRole.MANAGER, "وب", listOf("CRM", "UI / فرانت", "مجله آرین‌کالا", "زیرساخت سرور")),
        UserAccount("site_admin", "1234", "مدیر سایت (فنی و پلتفرم)", "فنی و وب‌سایت", UserRole.MANAGER, "وب", listOf("CRM", "UI / فرانت", "مجله آرین‌کالا", "زیرساخت سرور"))
    )

    // New projects and tasks take the next number, so no two get the same id.
    private val lastId = java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis())

    /**
     * Holds the live user list; it starts as the seed and then changes through createUser,
     * deleteUser, changeUserCredentials, updateManagerDomains and applySyncData.
     */
    private val _users = MutableStateFlow(initialUsers)
    override val users: Flow<List<UserAccount>> = _users.asStateFlow()

    /**
     * Null means nobody is signed in; login, logout, changeUserCredentials, updateManagerDomains
     * and the init block are the only writers.
     */
    private val _currentUser = MutableStateFlow<UserAccount?>(null)
    override val currentUser: Flow<UserAccount?> = _currentUser.asStateFlow()

    /**
     * Property initializers and init blocks run in declaration order, so this block can use only
     * initialUsers and _currentUser; initialProjects, initialTasks and their flows are still unset
     * here.
     */
    init {
        if (context != null) {
            // Opens the same preferences name and key that login, logout and changeUserCredentials
            // write, so a saved session is restored on the next construction.
            val prefs = context.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
            val savedUser = prefs.getString("logged_user", null)
            if (!savedUser.isNullOrBlank()) {
                // The lookup runs against the seed list, which is also everything _users holds at
                // this point; a blank or unmatched saved name leaves the user signed out.
                val found = initialUsers.firstOrNull { it.username.equals(savedUser, ignoreCase = true) }
                if (found != null) {
                    _currentUser.value = found
                }
            }
        }
    }

    /**
     * Seed projects covering each state the screens handle: ordinary in-progress items, one with
     * has24PercentWarning set, and one awaiting a commitment, with a null committed date, zero
     * total days and requiresCommitmentIn24h true.
     */
    private val initialProjects = listOf(
        ProjectItem(
            id = "PRJ-01",
            title = "استقرار انبار مرکزی مکانیزه انرژی و سورتینگ سریع",
            department = "لجستیک و انبار",
            manager = "آقای رحیمی",
            managerUsername = "rahimi",
            weight = 20,
            progress = 35,
            status = "در حال اجرا (نیازمند تسریع)",
            lastUpdate = "۲۹ آبان ۱۴۰۵",
            trajectory = listOf(15, 25, 35),
            latestNote = "قفسه‌بندی سالن B و نصب بارکدخوان‌ها تکمیل شد؛ تست خط سورتینگ ایستگاه ۱۲ در حال انجام است.",
            kpiTarget = "کاهش میانگین زمان جمع‌آوری سفارشات به زیر ۹۰ دقیقه",
            assignedDate = "۱ آبان ۱۴۰۵",
            committedCompletionDate = "۳۰ دی ۱۴۰۵",
            totalEstimatedDays = 90,
            daysElapsed = 29,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-02",
            title = "سیستم ثبت و رهگیری خسارت تأمین‌کنندگان گارانتی (RMA)",
            department = "خدمات پس از فروش (RMA)",
            manager = "آقای کریمی",
            managerUsername = "karimi",
            weight = 15,
            progress = 20,
            status = "بحرانی (تأخیر در تأییدیه)",
            lastUpdate = "۲۸ آبان ۱۴۰۵",
            trajectory = listOf(10, 15, 20),
            latestNote = "مغایرت‌گیری داغی‌های گارانتی انجام شد؛ منتظر صدور اعلامیه بدهکار بازرگانی هستیم.",
            kpiTarget = "بازیافت ۱۰۰٪ هزینه اقلام مرجوعی معیوب از ۶۰ تأمین‌کننده",
            assignedDate = "۵ آبان ۱۴۰۵",
            committedCompletionDate = "۱۵ دی ۱۴۰۵",
            totalEstimatedDays = 70,
            daysElapsed = 25,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-03",
            title = "داشبورد هوشمند مغایرت‌گیری کدینگ حقوق و دستمزد",
            department = "مالی و حسابداری",
            manager = "مدیریت مالی",
            managerUsername = "finance",
            weight = 10,
            progress = 85,
            status = "پیشتاز (نهایی‌سازی)",
            lastUpdate = "۲۹ آبان ۱۴۰۵",
            trajectory = listOf(50, 70, 85),
            latestNote = "تست تطبیق معین‌های حقوق با فایل‌های بیمه تأمین اجتماعی بدون مغایرت انجام گرفت.",
            kpiTarget = "انطباق ۱۰۰ درصدی سرفصل‌های کدینگ هزینه حقوق با قوانین",
            assignedDate = "۱۰ مهر ۱۴۰۵",
            committedCompletionDate = "۵ آذر ۱۴۰۵",
            totalEstimatedDays = 55,
            daysElapsed = 50,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-04",
            title = "سئو و رنکینگ محصولات کانتنت‌محور مگ و فروشگاه",
            department = "مارکتینگ و سئو",
            manager = "مدیریت مارکتینگ",
            managerUsername = "marketing",
            weight = 15,
            progress = 70,
            status = "در حال پیشرفت مثبت",
            lastUpdate = "۲۹ آبان ۱۴۰۵",
            trajectory = listOf(40, 55, 70),
            latestNote = "رشد ۲۳.۴٪ کاربران جدید و جذب ۱۴۶ هزار کلیک ارگانیک با رتبه ۱ لغات کلیدی عمده.",
            kpiTarget = "رسیدن به رتبه زیر ۳ در ۱۰۰ کلمه کلیدی پرفروش",
            assignedDate = "۱۵ مهر ۱۴۰۵",
            committedCompletionDate = "۳۰ آذر ۱۴۰۵",
            totalEstimatedDays = 75,
            daysElapsed = 45,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-05",
            title = "اتوماسیون سفارش‌گذاری خودکار کسری کالا و دکان‌های همکار",
            department = "تدارکات و بازرگانی",
            manager = "مدیریت بازرگانی",
            managerUsername = "procurement",
            weight = 15,
            progress = 40,
            status = "در حال اجرا",
            lastUpdate = "۲۷ آبان ۱۴۰۵",
            trajectory = listOf(20, 30, 40),
            latestNote = "اتصال پایلوت وب‌سرویس موجودی و استعلام لحظه‌ای قیمت با تأمین‌کنندگان عمده.",
            kpiTarget = "به صفر رساندن کسری کالا در پردازش سبد همکاران",
            assignedDate = "۱ آبان ۱۴۰۵",
            committedCompletionDate = "۳۰ دی ۱۴۰۵",
            totalEstimatedDays = 90,
            daysElapsed = 29,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-06",
            title = "باشگاه مشتریان B2B و ساماندهی سقف اعتباری همکاران",
            department = "فروش سازمانی B2B",
            manager = "مدیریت فروش",
            managerUsername = "sales",
            weight = 10,
            progress = 25,
            status = "در حال اجرا",
            lastUpdate = "۲۶ آبان ۱۴۰۵",
            trajectory = listOf(10, 18, 25),
            latestNote = "فرمول‌بندی سطوح طلایی و نقره‌ای بر اساس حجم خرید ماهانه و رتبه چک‌های صیادی.",
            kpiTarget = "پوشش ۹۹.۴٪ معاملات عمده با کمترین ریسک اعتباری",
            assignedDate = "۱۵ آبان ۱۴۰۵",
            committedCompletionDate = "۳۰ بهمن ۱۴۰۵",
            totalEstimatedDays = 105,
            daysElapsed = 15,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-07",
            title = "بهینه‌سازی ناوگان توزیع مویرگی تهران و ۱۶ ایستگاه ارسال",
            department = "ترابری و لجستیک",
            manager = "مدیریت ترابری",
            managerUsername = "logistics",
            weight = 10,
            progress = 50,
            status = "در حال اجرا (مطلوب)",
            lastUpdate = "۲۸ آبان ۱۴۰۵",
            trajectory = listOf(25, 38, 50),
            latestNote = "سیستم مسیریابی هوشمند پیک‌ها در مناطق بازار و علاءالدین فعال گردید.",
            kpiTarget = "تحویل همان‌روز سفارشات پایتخت بالای ۹۰٪",
            assignedDate = "۱۰ آبان ۱۴۰۵",
            committedCompletionDate = "۱۵ دی ۱۴۰۵",
            totalEstimatedDays = 65,
            daysElapsed = 20,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-WARN-01",
            title = "ساماندهی داغی‌های راکد و استرداد وجه از شرکت‌های گارانتی متفرقه",
            department = "خدمات پس از فروش (RMA)",
            manager = "آقای کریمی",
            managerUsername = "karimi",
            weight = 5,
            progress = 0,
            status = "🚨 اخطار تأخیر ۲۴٪ زمانی (عدم ثبت پیشرفت)",
            lastUpdate = "۱۹ آبان ۱۴۰۵",
            trajectory = listOf(0),
            latestNote = "پروژه واگذار شده و زمان تعهد ۳۰ روز بوده؛ ۱۰ روز (۳۳٪ زمان) گذشته اما پیشرفتی ثبت نشده است!",
            kpiTarget = "تسویه ۴۵۰ میلیون تومان داغی انبار گارانتی",
            assignedDate = "۱۹ آبان ۱۴۰۵",
            committedCompletionDate = "۱۹ آذر ۱۴۰۵",
            totalEstimatedDays = 30,
            daysElapsed = 10,
            requiresCommitmentIn24h = false,
            has24PercentWarning = true
        ),
        ProjectItem(
            id = "PRJ-NEW-01",
            title = "طراحی پایانه سورتینگ سفارشات اکسپرس شهرستان",
            department = "لجستیک و انبار",
            manager = "آقای رحیمی",
            managerUsername = "rahimi",
            weight = 10,
            progress = 0,
            status = "⏱ منتظر تعیین تاریخ تعهد تکمیل (مهلت ۲۴ ساعته)",
            lastUpdate = "۲۹ آبان ۱۴۰۵",
            trajectory = listOf(0),
            latestNote = "پروژه امروز ارجاع شده است. مدیر انبار باید ظرف ۲۴ ساعت تاریخ تعهد تکمیل را ثبت نماید.",
            kpiTarget = "جداسازی بارهای بیجک با خطای زیر ۰.۱ درصد",
            assignedDate = "۲۹ آبان ۱۴۰۵",
            committedCompletionDate = null,
            totalEstimatedDays = 0,
            daysElapsed = 0,
            requiresCommitmentIn24h = true,
            has24PercentWarning = false
        ),
        ProjectItem(
            id = "PRJ-SITE-01",
            title = "ارتقای زیرساخت سرور و سرعت لود سایت store.example و پایش سبد خرید",
            department = "فنی و وب‌سایت",
            manager = "مدیر سایت",
            managerUsername = "site",
            weight = 10,
            progress = 65,
            status = "در حال اجرا (مطلوب)",
            lastUpdate = "۲۹ آبان ۱۴۰۵",
            trajectory = listOf(30, 50, 65),
            latestNote = "کاهش زمان لود صفحات دسته‌بندی جانبی موبایل و بهینه‌سازی کش سبد خرید با ۴۰ هزار بازدید هفتگی.",
            kpiTarget = "رساندن نمره Google PageSpeed به بالای ۸۵ و پایداری ۹۹.۹٪ آپ‌تایم پلتفرم",
            assignedDate = "۱۰ مهر ۱۴۰۵",
            committedCompletionDate = "۳۰ دی ۱۴۰۵",
            totalEstimatedDays = 90,
            daysElapsed = 50,
            requiresCommitmentIn24h = false,
            has24PercentWarning = false
        )
    )

    /**
     * Seed tasks; the first four use positional arguments in constructor order, and the last uses
     * named ones to show a request awaiting approval, with approvalStatus PENDING_APPROVAL and
     * requester fields filled.
     */
    private val initialTasks = listOf(
        AssignedTask("TSK-SITE-01", "PRJ-SITE-01", "ارتقای زیرساخت سرور و سرعت لود سایت store.example و پایش سبد خرید", "بهینه‌سازی پاسخ‌دهی سرور در صفحات پربازدید cart/list و search", "مدیر محترم سایت؛ با توجه به ثبت ۴۰,۲۵۰ بازدید از سبد خرید و ۹۱,۴۹۶ بازدید از جستجو در هفته اخیر، بازبینی کوئری‌ها و کش اولویت فوری دارد.", "site", "مدیر سایت", "فنی و وب‌سایت", "فوری و حیاتی", "۱ آذر ۱۴۰۵", "در حال انجام", "۲۹ آبان ۱۴۰۵", "آرمان"),
        AssignedTask("TSK-101", "PRJ-01", "استقرار انبار مرکزی مکانیزه انرژی و سورتینگ سریع", "نصب نهایی بارکدخوان‌های خط ۱۲ و گزارش زمان تفکیک", "آقای رحیمی گرامی؛ لطفاً تست نهایی اسکنرهای بی‌سیم سالن B تا فردا ظهر تکمیل و لاگ زمان جمع‌آوری ثبت گردد.", "rahimi", "آقای رحیمی", "لجستیک و انبار", "فوری و حیاتی", "۳۰ آبان ۱۴۰۵", "در حال انجام", "۲۹ آبان ۱۴۰۵", "آرمان"),
        AssignedTask("TSK-102", "PRJ-02", "سیستم ثبت و رهگیری خسارت تأمین‌کنندگان گارانتی (RMA)", "پیگیری تأییدیه سند بستانکاری داغی‌های آونگ و تسکو از بازرگانی", "آقای کریمی عزیز؛ لیست قطعی اقلام معیوب غیرقابل تعمیر به مبلغ ۱.۲ میلیارد تومان آماده ارسال به حسابداری است.", "karimi", "آقای کریمی", "خدمات پس از فروش (RMA)", "فوری و حیاتی", "۱ آذر ۱۴۰۵", "در انتظار اقدام", "۲۹ آبان ۱۴۰۵", "آرمان"),
        AssignedTask("TSK-103", "PRJ-03", "داشبورد هوشمند مغایرت‌گیری کدینگ حقوق و دستمزد", "گزارش نهایی کدینگ آبان ماه جهت تطبیق حسابرسی", "همکاران محترم مالی؛ خروجی مغایرت‌های معین حقوق پرسنل جهت اعمال در دفاتر قانونی نهایی شود.", "finance", "مدیریت مالی", "مالی و حسابداری", "مهم", "۲ آذر ۱۴۰۵", "در حال انجام", "۲۸ آبان ۱۴۰۵", "آرمان"),
        AssignedTask(
            id = "REQ-SITE-01",
            projectId = "PRJ-SITE-01",
            projectTitle = "ارتقای زیرساخت سرور و سرعت لود سایت store.example و پایش سبد خرید",
            title = "پیاده‌سازی وب‌سرویس اتصال دکان‌های همکار و موجودی لحظه‌ای",
            description = "درخواست مدیر سایت از تیم برنامه‌نویسی: جهت جلوگیری از ثبت سفارش کالاهای ناموجود، نیازمند متد وب‌سرویس استعلام لحظه‌ای موجودی و کش ردیس در سبد خرید هستیم.",
            assigneeUsername = "dev",
            assigneeName = "تیم برنامه‌نویسی و نرم‌افزار",
            department = "فنی و نرم‌افزار",
            priority = "فوری و حیاتی",
            deadline = "۳ روز کاری",
            status = "در انتظار تأیید مدیریت",
            createdAt = "۲۹ آبان ۱۴۰۵",
            assignedBy = "مدیر سایت (در انتظار تأیید آرمان)",
            domain = "بک‌اند و API",
            requiresApproval = true,
            approvalStatus = "PENDING_APPROVAL",
            requesterUsername = "site",
            requesterName = "مدیر سایت",
            requesterDepartment = "فنی و وب‌سایت"
        )
    )

    /**
     * The project list is ordered newest first, because assignProject prepends.
     */
    private val _projects = MutableStateFlow(initialProjects)
    override val projects: Flow<List<ProjectItem>> = _projects.asStateFlow()

    /**
     * Tasks are also kept newest first, since assignTask and requestTask prepend.
     */
    private val _assignedTasks = MutableStateFlow(initialTasks)
    override val assignedTasks: Flow<List<AssignedTask>> = _assignedTasks.asStateFlow()

    /**
     * Discussions start empty and are filled by addDiscussionMessage or applySyncData.
     */
    private val _discussions = MutableStateFlow<List<DiscussionMessage>>(emptyList())
    override val discussions: Flow<List<DiscussionMessage>> = _discussions.asStateFlow()

    /**
     * Returns the current snapshot of _users, not a copy under a lock, so a concurrent update can
     * land right after the read.
     */
    override fun getAllUsers(): List<UserAccount> = _users.value

    /**
     * Credentials are trimmed and the username is lowercased before matching, so " Dev " with
     * password " x " is checked as "dev" and "x".
     */
    override fun login(username: String, password: String): Boolean {
        val inU = username.trim().lowercase()
        // Aliases that all sign in as the site manager
        val normalizedU = when (inU) {
            "siteadmin", "webmaster", "adminsite", "سایت", "مدیر سایت", "site_admin" -> "site"
            else -> inU
        }
        // Both the aliased and the raw lowered name are tried; a seeded account whose own username
        // is in the alias list still matches itself as well as "site".
        val matchedUser = getAllUsers().find { 
            (it.username.equals(normalizedU, ignoreCase = true) || it.username.equals(inU, ignoreCase = true)) && it.passwordHash == password.trim()
        }
        // A failed login leaves any current user untouched and returns false.
        if (matchedUser != null) {
            _currentUser.value = matchedUser
            // The stored username is the matched account's own name, not the typed alias, so the
            // init lookup finds it on restart.
            context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("logged_user", matchedUser.username)
                ?.apply()
            return true
        }
        return false
    }

    /**
     * Clears the in-memory user first, then drops only the username key from the session
     * preferences.
     */
    override fun logout() {
        _currentUser.value = null
        context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
            ?.edit()
            ?.remove("logged_user")
            ?.apply()
    }

    /**
     * Returns false for a blank name or one that already exists, ignoring case; on success the
     * lowercased, trimmed name is stored.
     */
    override fun createUser(username: String, password: String, fullName: String, department: String, role: UserRole): Boolean {
        val cleanU = username.trim().lowercase()
        if (cleanU.isBlank()) return false
        if (_users.value.any { it.username.equals(cleanU, ignoreCase = true) }) return false
        
        val newUser = UserAccount(
            username = cleanU,
            passwordHash = password.trim(),
            fullName = fullName.trim(),
            department = department.trim(),
            role = role,
            avatarInitials = fullName.trim().take(2).ifBlank { "TS" }
        )
        // Appends the new account, so the user list keeps the seed order with later accounts at
        // the end.
        _users.update { current -> current + newUser }
        return true
    }

    /**
     * Returns a pair of an allowed flag and a message for the user; an empty message goes with
     * true.
     */
    override fun canDeleteUser(username: String): Pair<Boolean, String> {
        val cleanU = username.trim().lowercase()
        // The top seeded administrator account can never be deleted, whatever it owns.
        if (cleanU == "arman") return Pair(false, "امکان حذف حساب مدیر ارشد وجود ندارد.")
        
        // The user may be missing, for example after a sync; then only the username checks below
        // count.
        val user = getAllUsers().find { it.username.equals(cleanU, ignoreCase = true) }
        // A task counts when its assignee username matches, or its assignee name equals the user's
        // full name. Tasks stored under a display name alone therefore still block deletion.
        val tasksCount = _assignedTasks.value.count { it.assigneeUsername.equals(cleanU, ignoreCase = true) || (user != null && it.assigneeName == user.fullName) }
        // A project counts when the user is its manager by username, is one of its coManagers, or
        // matches its manager full name. Example: a user owning one project and two tasks gets a
        // message stating 1 project and 2 tasks.
        val projectsCount = _projects.value.count { it.managerUsername.equals(cleanU, ignoreCase = true) || it.coManagers.any { co -> co.equals(cleanU, ignoreCase = true) } || (user != null && it.manager == user.fullName) }
        
        if (tasksCount > 0 || projectsCount > 0) {
            val name = user?.fullName ?: cleanU
            return Pair(false, "امکان حذف کاربر «$name» وجود ندارد!\n\nبه این کاربر در حال حاضر تعداد $projectsCount پروژه و $tasksCount وظیفه/اقدام محول گردیده است.\n\nجهت حفظ یکپارچگی اطلاعات، حذف کاربری که وظیفه یا پروژه به آن واگذار شده امکان‌پذیر نیست. لطفاً ابتدا وظایف او را به شخص دیگری منتقل یا تسویه فرمایید.")
        }
        return Pair(true, "")
    }

    /**
     * Deletion runs only after canDeleteUser allows it, so assigned work or the top administrator
     * always makes this return false.
     */
    override fun deleteUser(username: String): Boolean {
        val canDel = canDeleteUser(username)
        if (!canDel.first) return false
        // The filter compares the argument as passed, ignoring case only; canDeleteUser also trims
        // it before checking.
        _users.update { current -> 
            current.filter { !it.username.equals(username, ignoreCase = true) } 
        }
        return true
    }

    /**
     * Unknown project ids leave the list unchanged. Every matching project gets the new progress,
     * status, note and date, and its 24% warning flag is cleared.
     */
    override fun updateProjectProgress(projectId: String, newProgress: Int, note: String, date: String) {
        _projects.update { projects ->
            projects.map {
                if (it.id == projectId) {
                    // A point is appended only when it differs from the last one. [15, 25, 35]
                    // reported at 35 stays the same, while a report of 40 gives [15, 25, 35, 40].
                    val updatedTraj = if (it.trajectory.lastOrNull() != newProgress) {
                        it.trajectory + newProgress
                    } else {
                        it.trajectory
                    }
                    // The order of the checks decides the result: 100 or more is completed, below
                    // 25 is critical, 70 to 99 is leading, and 25 to 69 is in progress. For
                    // example, 85 is leading and 20 is critical.
                    val newStatus = when {
                        newProgress >= 100 -> "تکمیل شده"
                        newProgress < 25 -> "بحرانی (نیازمند توجه)"
                        newProgress >= 70 -> "پیشتاز (نهایی‌سازی)"
                        else -> "در حال اجرا"
                    }
                    // A blank note keeps the previous note, and a blank date is replaced by the
                    // word for "today".
                    it.copy(
                        progress = newProgress,
                        status = newStatus,
                        latestNote = note.ifBlank { it.latestNote },
                        lastUpdate = date.ifBlank { "امروز" },
                        trajectory = updatedTraj,
                        has24PercentWarning = false
                    )
                } else {
                    it
                }
            }
        }
    }

    /**
     * Sets the committed date and the total days directly, and clears both the 24-hour commitment
     * flag and any pending proposal.
     */
    override fun commitProjectSchedule(projectId: String, committedDate: String, totalDays: Int) {
        _projects.update { projects ->
            projects.map {
                if (it.id == projectId) {
                    it.copy(
                        committedCompletionDate = committedDate,
                        totalEstimatedDays = totalDays,
                        status = "در حال اجرا",
                        requiresCommitmentIn24h = false,
                        isDateProposalPending = false
                    )
                } else it
            }
        }
    }



    /**
     * Records the manager's proposed date and reason and marks a proposal as pending.
     * committedCompletionDate stays as it was until approveProjectSchedule runs.
     */
    override fun proposeProjectSchedule(projectId: String, proposedDate: String, totalDays: Int, reason: String) {
        _projects.update { projects ->
            projects.map {
                if (it.id == projectId) {
                    it.copy(
                        totalEstimatedDays = totalDays,
                        isDateProposalPending = true,
                        proposedDateByManager = proposedDate,
                        managerProposalReason = reason,
                        status = "در انتظار تأیید آرمان (پیشنهاد: $proposedDate)"
                    )
                } else it
            }
        }
    }

    /**
     * Uses the approvedDate argument as the committed date, which can differ from the proposed
     * date, and closes the pending proposal. totalEstimatedDays keeps the value set when the date
     * was proposed.
     */
    override fun approveProjectSchedule(projectId: String, approvedDate: String) {
        _projects.update { projects ->
            projects.map {
                if (it.id == projectId) {
                    it.copy(
                        committedCompletionDate = approvedDate,
                        requiresCommitmentIn24h = false,
                        isDateProposalPending = false,
                        status = "در حال اجرا (تعهد تأیید شد)"
                    )
                } else it
            }
        }
    }

    /**
     * Creates a project with zero progress that waits for a commitment and puts it at the front of
     * the list. The assignee lookup here matches the username exactly, including case.
     */
    override fun assignProject(title: String, department: String, assigneeUsername: String, weight: Int, kpiTarget: String, targetDateByNima: String?, domain: String): ProjectItem {
        val assignee = getAllUsers().find { it.username == assigneeUsername }
        // Ids come from the shared counter, which starts at construction time in milliseconds and
        // goes up by one per call. If the counter starts at 1700000000000, the first project is
        // PRJ-1700000000001, and no later project or task gets the same number.
        val newProject = ProjectItem(
            id = "PRJ-" + lastId.incrementAndGet().toString(),
            title = title,
            department = department,
            manager = assignee?.fullName ?: assigneeUsername,
            managerUsername = assigneeUsername,
            weight = weight,
            progress = 0,
            status = if (targetDateByNima != null) "⏱ مهلت آرمان: $targetDateByNima (منتظر اقدام مدیر)" else "⏱ منتظر تعیین تاریخ تعهد تکمیل (مهلت ۲۴ ساعته)",
            lastUpdate = "امروز",
            trajectory = listOf(0),
            latestNote = if (targetDateByNima != null) "مهلت مدنظر آرمان: $targetDateByNima. مدیر می‌تواند تأیید کند یا تاریخ پیشنهادی جدید ثبت نماید." else "پروژه ارجاع گردید؛ مدیر موظف است ظرف ۲۴ ساعت تاریخ تعهد تکمیل را تعیین نماید.",
            kpiTarget = kpiTarget,
            assignedDate = "امروز",
            committedCompletionDate = null,
            totalEstimatedDays = 0,
            daysElapsed = 0,
            requiresCommitmentIn24h = true,
            has24PercentWarning = false,
            targetDateByNima = targetDateByNima,
            domain = domain
        )
        // Prepending keeps the newest project first; the created item is also returned so the
        // caller can use its generated id.
        _projects.update { list -> listOf(newProject) + list }
        return newProject
    }

    /**
     * Creates a task that can be worked on at once, with no approval step. The project title and
     * department fall back to defaults when the project id does not match.
     */
    override fun assignTask(projectId: String, title: String, description: String, assigneeUsername: String, priority: String, deadline: String, senderName: String): AssignedTask {
        val assignee = getAllUsers().find { it.username == assigneeUsername }
        val currentProject = _projects.value.find { it.id == projectId }
        // The department comes from the assignee first, then from the project, then from a general
        // default; the domain comes only from the project.
        val newTask = AssignedTask(
            id = "TSK-" + lastId.incrementAndGet().toString(),
            projectId = projectId,
            projectTitle = currentProject?.title ?: "پروژه عمومی آرین‌کالا",
            title = title,
            description = description,
            assigneeUsername = assigneeUsername,
            assigneeName = assignee?.fullName ?: assigneeUsername,
            department = assignee?.department ?: currentProject?.department ?: "عمومی",
            priority = priority,
            deadline = deadline.ifBlank { "فوری" },
            status = "در انتظار اقدام",
            createdAt = "امروز",
            assignedBy = senderName,
            domain = currentProject?.domain ?: "عمومی"
        )
        // The new task is placed first, in the same order that requestTask uses.
        _assignedTasks.update { list -> listOf(newTask) + list }
        return newTask
    }

    /**
     * Creates a task request that stays pending until approveTask or rejectTask runs. It shares
     * the id counter with projects and tasks but gets its own REQ- prefix.
     */
    override fun requestTask(projectId: String, title: String, description: String, assigneeUsername: String, priority: String, deadline: String, requesterUser: UserAccount, domain: String): AssignedTask {
        val assignee = getAllUsers().find { it.username == assigneeUsername }
        val currentProject = _projects.value.find { it.id == projectId }
        // A non-blank domain argument wins over the project's domain, and a blank deadline becomes
        // a default of three working days.
        val newTask = AssignedTask(
            id = "REQ-" + lastId.incrementAndGet().toString(),
            projectId = projectId,
            projectTitle = currentProject?.title ?: "پروژه عمومی آرین‌کالا",
            title = title,
            description = description,
            assigneeUsername = assigneeUsername,
            assigneeName = assignee?.fullName ?: assigneeUsername,
            department = assignee?.department ?: currentProject?.department ?: "عمومی",
            priority = priority,
            deadline = deadline.ifBlank { "۳ روز کاری" },
            status = "در انتظار تأیید مدیریت",
            createdAt = "امروز",
            assignedBy = "${requesterUser.fullName} (در انتظار تأیید آرمان)",
            domain = domain.ifBlank { currentProject?.domain ?: "عمومی" },
            requiresApproval = true,
            approvalStatus = "PENDING_APPROVAL",
            requesterUsername = requesterUser.username,
            requesterName = requesterUser.fullName,
            requesterDepartment = requesterUser.department
        )
        _assignedTasks.update { list -> listOf(newTask) + list }
        return newTask
    }

    /**
     * Turns a pending request into an actionable task. assignedBy is rewritten to name the
     * approver together with the original requester.
     */
    override fun approveTask(taskId: String, actorName: String) {
        _assignedTasks.update { list ->
            list.map { task ->
                if (task.id == taskId) {
                    task.copy(
                        status = "در انتظار اقدام",
                        assignedBy = "$actorName (به درخواست ${task.requesterName})",
                        approvalStatus = "APPROVED",
                        approvedBy = actorName,
                        approvedAt = "امروز"
                    )
                } else task
            }
        }
    }

    /**
     * Marks the task as rejected and stores the reason. assignedBy and the requester fields are
     * kept as they were.
     */
    override fun rejectTask(taskId: String, reason: String, actorName: String) {
        _assignedTasks.update { list ->
            list.map { task ->
                if (task.id == taskId) {
                    task.copy(
                        status = "رد شده توسط مدیریت",
                        approvalStatus = "REJECTED",
                        rejectionReason = reason
                    )
                } else task
            }
        }
    }

    /**
     * Always returns true, whether or not the id existed, so callers cannot use the result to tell
     * whether anything was removed.
     */
    override fun deleteProject(projectId: String): Boolean {
        _projects.update { list -> list.filter { it.id != projectId } }
        return true
    }

    /**
     * Works the same way as deleteProject: it filters by id and always returns true.
     */
    override fun deleteTask(taskId: String): Boolean {
        _assignedTasks.update { list -> list.filter { it.id != taskId } }
        return true
    }

    /**
     * Returns a pair of a success flag and a message. All inputs are trimmed and usernames are
     * lowercased before any comparison.
     */
    override fun changeUserCredentials(currentUsername: String, newUsername: String, currentPassword: String, newPassword: String, fullName: String): Pair<Boolean, String> {
        val cleanCurrentU = currentUsername.trim().lowercase()
        val cleanNewU = newUsername.trim().lowercase()
        val cleanOldP = currentPassword.trim()
        val cleanNewP = newPassword.trim()
        val cleanFullName = fullName.trim()

        val user = _users.value.find { it.username.equals(cleanCurrentU, ignoreCase = true) }
        if (user == null) return Pair(false, "کاربر مورد نظر یافت نشد")
        
        // Validate the current password when one is given
        if (cleanOldP.isNotBlank() && user.passwordHash != cleanOldP) {
            return Pair(false, "رمز عبور فعلی نادرست است")
        }
        
        // Target new username
        val targetUsername = if (cleanNewU.isNotBlank()) cleanNewU else cleanCurrentU
        
        // Check if new username is already taken by another user
        if (targetUsername != cleanCurrentU && _users.value.any { it.username.equals(cleanNewU, ignoreCase = true) }) {
            return Pair(false, "این نام کاربری قبلاً توسط شخص دیگری انتخاب شده است")
        }

        // Any blank field keeps the existing value. The initials are taken from whichever full
        // name ends up stored.
        val updatedUser = user.copy(
            username = cleanNewU.ifBlank { user.username },
            passwordHash = cleanNewP.ifBlank { user.passwordHash },
            fullName = cleanFullName.ifBlank { user.fullName },
            avatarInitials = cleanFullName.ifBlank { user.fullName }.take(2)
        )

        // The account is matched by its old username, because updatedUser may already carry the
        // new one.
        _users.update { list ->
            list.map { if (it.username.equals(cleanCurrentU, ignoreCase = true)) updatedUser else it }
        }
        // Only the signed-in account's own change rewrites the session, so the restored session
        // follows a rename.
        if (_currentUser.value?.username.equals(cleanCurrentU, ignoreCase = true)) {
            _currentUser.value = updatedUser
            context?.getSharedPreferences("velbebex_session", android.content.Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("logged_user", updatedUser.username)
                ?.putString("logged_pwd", updatedUser.passwordHash)
                ?.apply()
        }
        return Pair(true, "مشخصات با موفقیت به‌روزرسانی شد")
    }

    /**
     * Sets any status text on the matching task and leaves the approval fields alone.
     */
    override fun updateTaskStatus(taskId: String, newStatus: String) {
        _assignedTasks.update { list ->
            list.map { if (it.id == taskId) it.copy(status = newStatus) else it }
        }
    }

    /**
     * Only "add" and "remove" change the list; any other action still copies the user with the
     * same domains. Adding a domain that is already there does nothing, and remove drops the first
     * equal entry.
     */
    override fun updateManagerDomains(username: String, action: String, domain: String) {
        _users.update { list ->
            list.map {
                if (it.username.equals(username, ignoreCase = true)) {
                    val newDomains = it.managedDomains.toMutableList()
                    if (action == "add" && !newDomains.contains(domain)) {
                        newDomains.add(domain)
                    } else if (action == "remove") {
                        newDomains.remove(domain)
                    }
                    it.copy(managedDomains = newDomains)
                } else it
            }
        }
        // Update currentUser if it's the same user
        if (_currentUser.value?.username.equals(username, ignoreCase = true)) {
            val updated = _users.value.find { it.username.equals(username, ignoreCase = true) }
            if (updated != null) _currentUser.value = updated
        }
    }

    /**
     * A message whose id is already present is ignored, so delivering the same message twice adds
     * it only once.
     */
    override fun addDiscussionMessage(msg: DiscussionMessage) {
        _discussions.update { list ->
            if (list.any { it.id == msg.id }) list else list + msg
        }
    }

    /**
     * Swaps the message with the temporary id for the confirmed one in the same position. If no
     * message has tempId, newMsg is not added.
     */
    override fun replaceDiscussionMessage(tempId: String, newMsg: DiscussionMessage) {
        _discussions.update { list ->
            list.map { if (it.id == tempId) newMsg else it }
        }
    }

    /**
     * The type is compared ignoring case, and the id ignoring both case and surrounding spaces, so
     * " prj-01 " matches "PRJ-01".
     */
    override fun getDiscussionsForTarget(targetType: String, targetId: String): List<DiscussionMessage> {
        return _discussions.value.filter {
            it.targetType.equals(targetType, ignoreCase = true) && 
            it.targetId.trim().equals(targetId.trim(), ignoreCase = true)
        }
    }

    /**
     * Each non-empty list replaces its collection wholesale, and an empty list leaves that
     * collection unchanged, so a sync cannot empty a collection. The signed-in user is not
     * refreshed from the incoming user list.
     */
    override fun applySyncData(projects: List<ProjectItem>, tasks: List<AssignedTask>, users: List<UserAccount>, discussions: List<DiscussionMessage>) {
        if (projects.isNotEmpty()) _projects.value = projects
        if (tasks.isNotEmpty()) _assignedTasks.value = tasks
        if (users.isNotEmpty()) _users.value = users
        if (discussions.isNotEmpty()) _discussions.value = discussions
    }
}
