/*
 * Runs one real session of the app against an outside server and saves the screen it ends on. The
 * activity is built and idled, its network settings are pointed at the server, and the sign-in
 * fields are filled through the Compose semantics tree. The decor view is then drawn into a
 * bitmap. The test passes whether or not sign-in succeeds, because only the capture matters.
 */
package ir.velbebex.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import ir.velbebex.tracker.ComposeTree.byTag
import ir.velbebex.tracker.ComposeTree.texts
import ir.velbebex.tracker.network.NetworkClient
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for the README (not part of `mvn test`): MainActivity under Robolectric, its network
 * settings pointed at -Dapp.server, signed in when -Dapp.user and -Dapp.password are given; what the
 * screen shows is written to target/app-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    @Test
    fun run() {
        val server = System.getProperty("app.server") ?: error("give the server's URL: -Dapp.server=http://127.0.0.1:8090")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // Both URL arguments receive the same server address, with "LOCAL" as the third setting.
        NetworkClient.updateSettings(RuntimeEnvironment.getApplication(), server, server, "LOCAL")
        val user = System.getProperty("app.user").orEmpty()
        if (user.isNotBlank()) {
            ComposeTree.setText(byTag(activity, "login_username"), user)
            ComposeTree.setText(byTag(activity, "login_password"), System.getProperty("app.password").orEmpty())
            ComposeTree.click(byTag(activity, "login_button"))
            // runCatching swallows the timeout, so a failed sign-in still yields a screenshot of
            // whatever screen is shown, after up to 15 seconds of polling.
            runCatching { waitUntil("the dashboard", 15) { texts(activity).contains("خلاصه دفتر مدیریت پروژه (PMO)") } }
        }
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the configured
        // w411dp-h891dp screen, and ARGB_8888 keeps full colour and alpha.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The PNG quality argument of 100 has no effect because PNG is lossless, and the target
        // directory must already exist or opening the stream throws.
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/app-screen.png shows: " + texts(activity).joinToString(" | "))
    }
}
