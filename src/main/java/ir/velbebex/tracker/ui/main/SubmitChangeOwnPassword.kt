/*
 * Changes the signed-in user's password, repeating the username as both old and new and keeping
 * the full name, so only the password differs.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.UserAccount
import ir.velbebex.tracker.network.changeCredentials

internal suspend fun submitChangeOwnPassword(
    currentUser: UserAccount,
    cleanOld: String,
    cleanNew: String
) {
    changeCredentials(
        currentUser.username,
        currentUser.username, // Keep current username
        cleanOld,
        cleanNew,
        currentUser.fullName // Keep current full name
    )
}
