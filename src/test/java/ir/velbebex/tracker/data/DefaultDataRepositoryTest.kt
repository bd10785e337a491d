/*
 * Robolectric tests for DefaultDataRepository against its seeded data. They cover sign-in and
 * session persistence, progress and schedule rules, task approval, id uniqueness, user management
 * and manager domains. Reads take the first value of the repository's flows with runBlocking.
 * Writes are plain calls, and the next read must already show their effect.
 */
package ir.velbebex.tracker.data

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultDataRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repo = DefaultDataRepository(context)

    /**
     * Throws NoSuchElementException when the id is absent from the first emitted list, which fails
     * the test.
     */
    private fun project(id: String) = runBlocking { repo.projects.first() }.first { it.id == id }
    private fun task(id: String) = runBlocking { repo.assignedTasks.first() }.first { it.id == id }
    /**
     * This is an extension so that a second repository built on the same context can be read the
     * same way, which is how restoring from preferences is checked.
     */
    private fun DefaultDataRepository.currentUserNow() = runBlocking { currentUser.first() }

    @Test
    fun signInAcceptsAliasesAndRefusesWrongPassword() {
        assertFalse(repo.login("arman", "4321"))
        // The alias "SiteAdmin" signs in as the account whose username is "site".
        assertTrue(repo.login("SiteAdmin", "1234"))
        assertEquals("site", repo.currentUserNow()?.username)
    }

    @Test
    fun sessionIsKeptInPreferencesAndRestoredUntilLogout() {
        assertTrue(repo.login("rahimi", "1234"))
        // A new instance sees the session, so login must have written it to preferences and not
        // only held it in memory.
        assertEquals("rahimi", DefaultDataRepository(context).currentUserNow()?.username)
        repo.logout()
        assertNull(DefaultDataRepository(context).currentUserNow())
    }

    @Test
    fun progressValueSetsStatusAndTrajectory() {
        repo.updateProjectProgress("PRJ-WARN-01", 10, "", "")
        assertEquals("بحرانی (نیازمند توجه)", project("PRJ-WARN-01").status)
        assertFalse(project("PRJ-WARN-01").has24PercentWarning)
        // Setting 70 makes the trajectory end with 70 after 15, 25 and 35, and the date argument
        // becomes lastUpdate.
        repo.updateProjectProgress("PRJ-01", 70, "یادداشت", "۱ آذر")
        assertEquals("پیشتاز (نهایی‌سازی)", project("PRJ-01").status)
        assertEquals(listOf(15, 25, 35, 70), project("PRJ-01").trajectory)
        assertEquals("۱ آذر", project("PRJ-01").lastUpdate)
        repo.updateProjectProgress("PRJ-01", 100, "", "")
        assertEquals("تکمیل شده", project("PRJ-01").status)
        // The blank note given at 100 leaves the earlier note in place.
        assertEquals("یادداشت", project("PRJ-01").latestNote)
        repo.updateProjectProgress("PRJ-01", 40, "", "")
        // Dropping back to 40 gives the in-progress status again, so status follows the current
        // value, not the highest reached.
        assertEquals("در حال اجرا", project("PRJ-01").status)
    }

    @Test
    fun scheduleCommitProposeAndApprove() {
        repo.commitProjectSchedule("PRJ-NEW-01", "۱۰ دی", 40)
        with(project("PRJ-NEW-01")) {
            assertEquals("۱۰ دی", committedCompletionDate)
            assertEquals(40, totalEstimatedDays)
            // Committing sets the date and the estimate and clears the 24-hour commitment
            // requirement.
            assertFalse(requiresCommitmentIn24h)
        }
        repo.proposeProjectSchedule("PRJ-NEW-01", "۲۰ دی", 50, "کمبود نیرو")
        with(project("PRJ-NEW-01")) {
            assertTrue(isDateProposalPending)
            assertEquals("۲۰ دی", proposedDateByManager)
            assertEquals("کمبود نیرو", managerProposalReason)
            // A proposal is held beside the commitment: the pending flag, proposed date and reason
            // are set, while the committed date is unchanged.
            assertEquals("۱۰ دی", committedCompletionDate)
        }
        repo.approveProjectSchedule("PRJ-NEW-01", "۲۰ دی")
        with(project("PRJ-NEW-01")) {
            assertFalse(isDateProposalPending)
            // Approval moves the proposed date into the committed one and clears the pending flag.
            assertEquals("۲۰ دی", committedCompletionDate)
        }
    }

    @Test
    fun requestedTaskIsApprovedOrRejected() {
        val requester = repo.getAllUsers().first { it.username == "rahimi" }
        val request = repo.requestTask("PRJ-01", "قفسه", "شرح", "dev", "مهم", "", requester, "")
        assertEquals("PENDING_APPROVAL", request.approvalStatus)
        // The requester's department is copied onto the new request.
        assertEquals("لجستیک و انبار", request.requesterDepartment)
        repo.approveTask(request.id, "آرمان")
        assertEquals("APPROVED", task(request.id).approvalStatus)
        assertEquals("آرمان", task(request.id).approvedBy)
        // REQ-SITE-01 is a seeded request, and rejecting it stores the reason given.
        repo.rejectTask("REQ-SITE-01", "بودجه", "آرمان")
        assertEquals("REJECTED", task("REQ-SITE-01").approvalStatus)
        assertEquals("بودجه", task("REQ-SITE-01").rejectionReason)
    }

    @Test
    fun newProjectsAndTasksGetDistinctIds() {
        val requester = repo.getAllUsers().first { it.username == "rahimi" }
        val ids = (1..20).flatMap {
            listOf(
                repo.assignProject("پروژه", "مالی", "finance", 10, "", null, "").id,
                repo.assignTask("PRJ-01", "اقدام", "", "dev", "عادی", "", "آرمان").id,
                repo.requestTask("PRJ-01", "درخواست", "", "dev", "عادی", "", requester, "").id
            )
        }
        // Twenty rounds of three creations give 60 ids, and a set of size 60 means no collisions
        // within or across projects, assigned tasks and requests.
        assertEquals(60, ids.toSet().size)
    }

    @Test
    fun userWithWorkCannotBeDeleted() {
        // canDeleteUser returns a pair whose first element is the verdict.
        assertFalse(repo.canDeleteUser("arman").first)
        assertFalse(repo.canDeleteUser("karimi").first)
        assertFalse(repo.deleteUser("karimi"))
        assertTrue(repo.createUser("newbie", "pw", "تازه‌وارد", "مالی", UserRole.MANAGER))
        // "NEWBIE" is refused once "newbie" exists, so the username check ignores case.
        assertFalse(repo.createUser("NEWBIE", "pw", "دوباره", "مالی", UserRole.MANAGER))
        assertTrue(repo.deleteUser("newbie"))
        assertTrue(repo.getAllUsers().none { it.username == "newbie" })
    }

    @Test
    fun credentialsChangeRefusesWrongPasswordAndTakenName() {
        assertFalse(repo.changeUserCredentials("ghost", "", "", "x", "").first)
        assertFalse(repo.changeUserCredentials("rahimi", "", "wrong", "x", "").first)
        // Renaming to "karimi", a name another user already holds, fails even though the
        // current-password argument is blank.
        assertFalse(repo.changeUserCredentials("rahimi", "karimi", "", "", "").first)
        assertTrue(repo.changeUserCredentials("rahimi", "rahimi2", "1234", "5678", "رحیمی").first)
        assertTrue(repo.login("rahimi2", "5678"))
        // The initials are the first two characters of the new display name.
        assertEquals("رح", repo.currentUserNow()?.avatarInitials)
    }

    @Test
    fun managerDomainsAreAddedAndRemoved() {
        repo.updateManagerDomains("rahimi", "add", "انبار جدید")
        repo.updateManagerDomains("rahimi", "add", "انبار جدید")
        repo.updateManagerDomains("rahimi", "remove", "انبار انرژی")
        assertEquals(
            listOf("انبار شهر سنگ", "کارهای کلی و ترابری", "انبار جدید"),
            repo.getAllUsers().first { it.username == "rahimi" }.managedDomains
        )
    }
}
