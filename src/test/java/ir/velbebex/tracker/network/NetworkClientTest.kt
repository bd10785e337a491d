/*
 * Drives NetworkClient and the top-level network operations over loopback sockets. Three endpoints
 * are used: the shared StubServer, a one-shot raw HTTP responder, and an address where nothing
 * answers. NetworkClient keeps its settings and its last connection label between calls, so each
 * case first calls updateSettings with the local URL, the remote URL and the mode, and then reads
 * lastConnectedType back. The cases cover the order in which each mode tries its URLs, how a
 * sparse sync answer is filled in, the sign-in outcomes, and senders reporting a refusal as false.
 */
package ir.velbebex.tracker.network

import ir.velbebex.tracker.StubServer
import ir.velbebex.tracker.data.DefaultDataRepository
import ir.velbebex.tracker.data.UserRole
import ir.velbebex.tracker.postedNotifications
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    /**
     * This is the unreachable URL: in LOCAL mode with this as the local address, every request
     * fails.
     */
    private val closed = "http://127.0.0.1:9"

    @After
    fun tearDown() = server.close()

    /** Answers one request with [body], for the parser's defaults. */
    private fun answerOnce(body: String): String {
        // Port 0 lets the system choose a free port, which is read back for the returned URL.
        val socket = ServerSocket(0)
        // Only one connection is accepted before the listening socket closes, so a later request
        // to this URL is refused and each answer needs its own call.
        thread {
            socket.use { s ->
                s.accept().use { c ->
                    val reader = c.getInputStream().bufferedReader()
                    // Reads past the request line and headers up to the blank line and leaves any
                    // request body unread.
                    while (reader.readLine()?.isNotEmpty() == true) Unit
                    val bytes = body.toByteArray()
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
                }
            }
        }
        return "http://127.0.0.1:${socket.localPort}"
    }

    @Test
    fun executeRequestTriesTheModesCandidatesInOrder() {
        // In AUTO mode with both URLs answering, the remote label wins, so the remote URL is tried
        // first.
        NetworkClient.updateSettings(context, server.url, server.url, "AUTO")
        assertTrue(NetworkClient.executeRequest("/api/status").contains("ONLINE"))
        assertEquals("سرور ثابت اختصاصی", NetworkClient.lastConnectedType)

        NetworkClient.updateSettings(context, server.url, closed, "AUTO")
        assertTrue(NetworkClient.executeRequest("/api/status").contains("ONLINE"))
        assertEquals("داخلی (LAN)", NetworkClient.lastConnectedType)

        NetworkClient.updateSettings(context, closed, server.url, "REMOTE")
        assertTrue(NetworkClient.executeRequest("/api/status").contains("ONLINE"))
        assertEquals("سرور ثابت اختصاصی", NetworkClient.lastConnectedType)

        // LOCAL mode tries only the local URL: the remote is up, yet the request fails, the label
        // turns offline and checkServerOnline gives false.
        NetworkClient.updateSettings(context, closed, server.url, "LOCAL")
        assertTrue(runCatching { NetworkClient.executeRequest("/api/status") }.isFailure)
        assertEquals("آفلاین", NetworkClient.lastConnectedType)
        assertFalse(runBlocking { checkServerOnline() })
    }

    @Test
    fun syncParserFillsDefaultsAndPostsTheNotifications() {
        val body = """{"success": true,
            "projects": [{"id": "P1", "committedCompletionDate": null, "trajectory": []}],
            "tasks": [{"id": "T1"}],
            "allUsers": [{"username": "u1", "role": "super_admin"}, {"username": "boss", "role": "SUPER_ADMIN"}],
            "discussions": [{"id": "M1", "targetType": "PROJECT"}],
            "notifications": [{"taskId": "T1"}]}"""
        NetworkClient.updateSettings(context, answerOnce(body), closed, "LOCAL")
        // The username is padded on purpose, and the nullable result is null for a success:false
        // answer, as checked below.
        val result = runBlocking { syncUserOperation(" U1 ", context) }!!
        with(result.projects.single()) {
            assertNull(committedCompletionDate)
            // An empty trajectory comes back as a single 0, and the missing weight and domain
            // become 10 and the general label.
            assertEquals(listOf(0), trajectory)
            assertEquals(10, weight)
            assertEquals("عمومی", domain)
        }
        assertEquals("APPROVED", result.tasks.single().approvalStatus)
        // Role text is matched by case, so "super_admin" falls back to MANAGER while "SUPER_ADMIN"
        // maps to SUPER_ADMIN; a missing password becomes "1234".
        assertEquals(listOf(UserRole.MANAGER, UserRole.SUPER_ADMIN), result.users.map { it.role })
        assertEquals("1234", result.users.first().passwordHash)
        assertEquals("project", result.discussions.single().targetType)
        assertEquals(1, result.notificationsCount)
        assertTrue(postedNotifications(context).single().contains("اقدام جدید"))

        NetworkClient.updateSettings(context, answerOnce("""{"success": false}"""), closed, "LOCAL")
        assertNull(runBlocking { syncUserOperation("u1", context) })
        assertNull(runBlocking { syncUserOperation(" ", context) })
    }

    @Test
    fun serverSignInRefusesAWrongPasswordAndAnUnreachableServer() {
        NetworkClient.updateSettings(context, server.url, closed, "LOCAL")
        // A wrong password gives a result with the wrong-credentials message instead of an
        // exception.
        val refused = runBlocking { loginOnServer("arman", "4321") }
        assertFalse(refused.success)
        assertEquals("نام کاربری یا رمز عبور اشتباه است.", refused.errorMessage)
        val accepted = runBlocking { loginOnServer(" Arman ", "1234") }
        assertEquals(UserRole.SUPER_ADMIN, accepted.user?.role)
        assertTrue(accepted.allUsers.any { it.username == "rahimi" })

        NetworkClient.updateSettings(context, closed, closed, "LOCAL")
        // An unreachable server also gives a result, whose message starts with the
        // connection-error prefix.
        assertTrue(runBlocking { loginOnServer("arman", "1234") }.errorMessage!!.startsWith("خطای اتصال به سرور"))
    }

    @Test
    fun sendersTakeARefusalAsFailure() {
        NetworkClient.updateSettings(context, server.url, closed, "LOCAL")
        val repo = DefaultDataRepository()
        val task = repo.assignTask("PRJ-01", "", "", "rahimi", "عادی", "", "آرمان")
        runBlocking {
            // The empty-title task is refused and reported as false; the same task with a title is
            // accepted.
            assertFalse(sendTaskToServer(task))
            assertTrue(sendTaskToServer(task.copy(title = "بررسی")))
            assertFalse(sendProjectToServer(repo.assignProject("", "مالی", "finance", 10, "", null, "")))
            // PRJ-X is unknown to the stub server, so every project update is refused and returns
            // false.
            assertFalse(sendProgressToServer("PRJ-X", 50, "", ""))
            assertFalse(sendCommitmentToServer("PRJ-X", "۱ دی", 10))
            assertFalse(sendProposeDateToServer("PRJ-X", "۱ دی", 10, "", ""))
            assertFalse(sendApproveDateToServer("PRJ-X", "۱ دی"))
        }
    }
}
