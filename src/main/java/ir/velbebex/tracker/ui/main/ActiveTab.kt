/*
 * Holds the main screen's tab choices and the target of the open discussion panel.
 */
package ir.velbebex.tracker.ui.main

// تب‌های صفحه اصلی
enum class ActiveTab {
    PROJECTS,
    TASKS,
    USERS
}

// گفتگوی باز: نوع و شناسه هدف، عنوان آن و طرف گفتگو
data class ActiveDiscussionTarget(
    val targetType: String,
    val targetId: String,
    val title: String,
    val counterpartName: String
)
