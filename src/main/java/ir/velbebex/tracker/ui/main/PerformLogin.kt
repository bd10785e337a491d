/*
 * Logs a user in against the server, then copies the returned accounts into the local repository
 * before logging in locally. On success it creates the signed-in user and any other server users
 * missing by username, clears the login error, saves the session to preferences and syncs when a
 * context is given. On failure it only sets the error message.
 */
package ir.velbebex.tracker.ui.main

import android.content.Context
import ir.velbebex.tracker.network.loginOnServer

internal suspend fun MainScreenViewModel.performLogin(
    cleanUser: String,
    cleanPwd: String,
    context: Context?
) {
    val serverResult = loginOnServer(cleanUser, cleanPwd)
    
    if (serverResult.success && serverResult.user != null) {
        // نگاشت کامل اطلاعات کاربر سرور با حفظ رمز ورودی کاربر
        val exists = repository.getAllUsers().any { it.username == serverResult.user.username }
        // Users already stored locally are left untouched, so repeating a login creates no
        // duplicates.
        if (!exists) {
            repository.createUser(
                serverResult.user.username,
                cleanPwd, // استفاده از رمز اصلی کاربر
                serverResult.user.fullName,
                serverResult.user.department,
                serverResult.user.role
            )
        }
        
        // Other server accounts are copied with their passwordHash, while the signed-in user keeps
        // the typed password.
        serverResult.allUsers.forEach { serverUser ->
            val localExists = repository.getAllUsers().any { it.username == serverUser.username }
            if (!localExists) {
                repository.createUser(
                    serverUser.username,
                    serverUser.passwordHash,
                    serverUser.fullName,
                    serverUser.department,
                    serverUser.role
                )
            }
        }
        
        repository.login(cleanUser, cleanPwd)
        _loginError.value = null
        context?.getSharedPreferences("velbebex_session", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("logged_user", cleanUser)
            ?.putString("logged_pwd", cleanPwd)
            ?.apply()

        context?.let { syncWithServer(it) }
    } else {
        _loginError.value = serverResult.errorMessage ?: "نام کاربری یا رمز عبور اشتباه است."
    }
}
