/*
 * Registers a user on the server, then reports the outcome through the view model's
 * user-management message.
 */
package ir.velbebex.tracker.ui.main

import ir.velbebex.tracker.data.UserRole
import ir.velbebex.tracker.network.sendUserToServer

suspend fun createUser(
    cleanU: String,
    cleanP: String,
    cleanName: String,
    cleanDept: String,
    role: UserRole,
    model: MainScreenViewModel
) {
    val serverOk = sendUserToServer(cleanU, cleanP, cleanName, cleanDept, role)
    // The message depends only on the Boolean the server call returns, and each call overwrites
    // the previous message.
    if (serverOk) {
        model._userManagementMessage.value =
            "✓ کاربر «$cleanName» در سرور ثبت شد و آماده ورود است."
    } else {
        model._userManagementMessage.value =
            "⚠️ کاربر به صورت محلی ثبت شد اما ارتباط با سرور برقرار نشد."
    }
}
