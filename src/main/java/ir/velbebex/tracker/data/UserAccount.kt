/*
 * Holds one user's login name, password hash, display details, role and managed domains, which
 * default to empty.
 */
package ir.velbebex.tracker.data

data class UserAccount(
    val username: String,
    val passwordHash: String,
    val fullName: String,
    val department: String,
    val role: UserRole,
    val avatarInitials: String,
    val managedDomains: List<String> = emptyList()
)
