package ir.velbebex.tracker.data

/**
 * Only two roles exist, so an exhaustive when must cover both.
 */
enum class UserRole {
    SUPER_ADMIN, // نقش مدیر کل
    MANAGER // نقش سرگروه
}
