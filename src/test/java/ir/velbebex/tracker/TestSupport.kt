/*
 * Shared Robolectric helpers: looper idling and polling, a list of posted notifications, a Python
 * stub server on a free port, and ComposeTree, which reaches Compose semantics nodes through an
 * activity's views and invokes their actions. Tests use two kinds of step. ComposeTree actions
 * idle the main looper once after acting. waitUntil keeps idling until results posted from
 * background threads have been applied and recomposed.
 */
package ir.velbebex.tracker

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper (recomposition, launched effects, posted results). */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds; network results arrive from IO threads. */
fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
    // This is a wall-clock deadline, so the default of 10 seconds gives now plus 10000 ms.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idleMain()
        // The condition is tested right after each idle and before the deadline check, so a result
        // that lands just before the deadline is still seen; the 20 ms sleep gives other threads
        // time to post.
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The notifications the app has posted, as title + text. */
fun postedNotifications(context: Context): List<String> =
    shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map {
        "${it.extras.getString(Notification.EXTRA_TITLE)} ${it.extras.getString(Notification.EXTRA_TEXT)}"
    }

/** The stand-in server of stubs/server, on 127.0.0.1 and a free port. */
class StubServer : AutoCloseable {
    /**
     * Port 0 makes the OS choose a free port, and the probe socket is closed again so the Python
     * process can bind that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * stderr goes to a per-port log under target, while stdout stays a pipe so the readiness line
     * can be read.
     */
    private val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "$port")
        .redirectError(File("target/stub-server-$port.log"))
        .start()

    init {
        // This blocks until the server prints its first line, and construction fails unless that
        // line contains "listening".
        check(process.inputStream.bufferedReader().readLine()?.contains("listening") == true) { "stub server did not start" }
    }

    /**
     * Sends a GET, or a POST carrying the JSON body when one is given; an HTTP error status makes
     * inputStream throw, and the reply must parse as a JSON object.
     */
    fun call(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** What the server holds, as the given user's sync returns it. */
    fun state(username: String = "arman") = call("/api/sync?username=$username")

    override fun close() {
        // After destroy, this waits up to 5 seconds for the process to exit and returns either
        // way.
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** Reads and drives an activity's Compose UI under Robolectric, without ui-test. */
object ComposeTree {
    /**
     * A window can host several Compose roots, so every view implementing ViewRootForTest is
     * collected from the decor tree depth-first.
     */
    private fun roots(activity: Activity): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        // Unmerged trees keep each node's own text and actions apart, which is why click has to
        // climb to an ancestor.
        roots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Text entries come first, followed by the editable text, joined with spaces, so a Text of
     * ["x", "y"] and an EditableText of "z" give "x y z".
     */
    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /**
     * Empty strings are dropped, so the list holds only nodes that carry text, in depth-first
     * order.
     */
    fun texts(activity: Activity): List<String> = nodes(activity).map(::textOf).filter { it.isNotEmpty() }

    /**
     * The first match in depth-first order wins, and the failure message lists every visible text
     * to help diagnosis.
     */
    fun byTag(activity: Activity, tag: String): SemanticsNode =
        nodes(activity).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: throw AssertionError("no node tagged '$tag' in ${texts(activity)}")

    fun byText(activity: Activity, text: String): SemanticsNode =
        nodes(activity).firstOrNull { textOf(it) == text } ?: throw AssertionError("no '$text' in ${texts(activity)}")

    fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // The tagged or text node may be a child of the clickable element, so the search climbs
        // parents to the nearest node with an OnClick action.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("not clickable"))()
        // Idling after the action lets recomposition and work due on the main looper run before
        // the caller reads the tree.
        idleMain()
    }

    fun setText(node: SemanticsNode, text: String) {
        (node.config.getOrNull(SemanticsActions.SetText)?.action ?: throw AssertionError("not editable"))(AnnotatedString(text))
        idleMain()
    }
}
