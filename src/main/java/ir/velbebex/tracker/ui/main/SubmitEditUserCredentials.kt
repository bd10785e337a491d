/*
 * Updates another user's username, password and full name on the server, identified by the current
 * username, and sends an empty old password.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.network.changeCredentials

internal suspend fun submitEditUserCredentials(
    targetUser: ir.velbebex.tracker.data.UserAccount,
    cleanNewU: String,
    cleanNewP: String,
    cleanFullName: String
) {
    changeCredentials(
        targetUser.username,
        cleanNewU,
        "", // No old password is passed
        cleanNewP,
        cleanFullName
    )
}
