/*
 * Robolectric tests that drive MainActivity's sign-in screen through its Compose semantics. One
 * test checks the first screen. The other walks through empty fields, a server refusal and a
 * successful sign-in against a StubServer, then through session restore on a fresh activity and
 * sign-out. Every start builds a new activity and idles the main looper, so its first composition
 * and due effects have run before anything is read.
 */
package ir.velbebex.tracker

import ir.velbebex.tracker.ComposeTree.byTag
import ir.velbebex.tracker.ComposeTree.byText
import ir.velbebex.tracker.ComposeTree.texts
import ir.velbebex.tracker.network.NetworkClient
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dashboard = "خلاصه دفتر مدیریت پروژه (PMO)"

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }

    private fun signIn(activity: MainActivity, username: String, password: String) {
        ComposeTree.setText(byTag(activity, "login_username"), username)
        ComposeTree.setText(byTag(activity, "login_password"), password)
        ComposeTree.click(byTag(activity, "login_button"))
    }

    @Test
    fun startShowsTheSignInScreen() {
        val activity = start()
        assertTrue(texts(activity).contains("ورود به سامانه پیگیری پروژه‌ها"))
        byTag(activity, "login_button")
    }

    @Test
    fun signInThroughTheFieldsShowsTheDashboardUntilSignOut() = StubServer().use { server ->
        val activity = start()
        // Settings are repointed after the first start and before any sign-in, so every request in
        // this test goes to the stub's port.
        NetworkClient.updateSettings(context, server.url, server.url, "LOCAL")

        signIn(activity, "", "")
        // This message is asserted right after the click's idle with no waitUntil, so the
        // empty-field refusal must appear on the main thread without a network reply.
        assertTrue(texts(activity).contains("لطفاً نام کاربری و رمز عبور را وارد نمایید."))
        signIn(activity, "arman", "9999")
        // A wrong password needs waitUntil because the refusal comes back from the stub server on
        // a background thread.
        waitUntil("the server's refusal") { texts(activity).contains("نام کاربری یا رمز عبور اشتباه است.") }

        signIn(activity, "arman", "1234")
        waitUntil("the dashboard") { texts(activity).contains(dashboard) }
        // The user's name is matched by prefix because a node's text may carry more than the name.
        assertTrue(texts(activity).any { it.startsWith("آرمان") })

        // The next start restores the session kept in preferences.
        val again = start()
        waitUntil("the restored dashboard") { texts(again).contains(dashboard) }
        ComposeTree.click(byText(again, "خروج"))
        waitUntil("the sign-in screen") { texts(again).contains("ورود به سامانه پیگیری پروژه‌ها") }
        // A third fresh activity must still open on sign-in, which shows that sign-out also
        // cleared the stored session and not only the screen.
        assertTrue(texts(start()).contains("ورود به سامانه پیگیری پروژه‌ها"))
    }
}
