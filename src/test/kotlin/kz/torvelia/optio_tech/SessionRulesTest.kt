/*
 * Rule tests of the session layer: the 15-minute relock, an expiry for another or the current
 * session, the saved-login PIN and the five-try lockout, the foreground refresh gates and the
 * update-policy check, latest-ticket validation, the back stack and the synchronized user.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Locale
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kz.torvelia.auth.api.AppUpdatePolicyDto
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAccessContext
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore as Store
import kz.torvelia.core.operations.OperationUserDto
import kz.torvelia.core.operations.OptioReleaseFlags
import kz.torvelia.core.operations.OptioSessionExpiredException
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen

/**
 * Unit tests of the session helpers, with a fixed default locale and a new temporary data
 * directory before each test.
 */
class SessionRulesTest {
    private val owner = UserProfile(id = "p1", username = "Aigul", role = "OWNER", accountType = "DISTRIBUTOR", branchId = "b1")

    /**
     * The login and savedAt values are fixed, so saved entries differ only by profile and token.
     */
    private fun saved(profile: UserProfile, token: String) = SavedLoginCredentials(profile = profile, token = token, login = "a@b.kz", savedAt = 1)

    @BeforeTest
    fun setUp() {
        // Fixing the default locale keeps text comparisons independent of the machine running the
        // tests.
        Locale.setDefault(Locale.ENGLISH)
        // Points optio.data.dir at a new temporary directory, so each test starts from its own
        // empty data directory.
        System.setProperty("optio.data.dir", Files.createTempDirectory("optio-h6").toString())
    }

    @Test
    fun relockNeedsFifteenMinutesAndMeasuresOnlyTheFirstForeground() {
        val relock = SessionRelockController
        // A foreground mark with no background mark before it only records the foreground event.
        relock.markForegrounded(now = 500_000)
        relock.markBackgrounded(now = 1_000_000)
        // Being away 899_999 ms is one millisecond short of fifteen minutes, so the foreground is
        // recorded but no relock happens.
        relock.markForegrounded(now = 1_899_999)
        assertEquals(1_899_999, relock.foregroundEvents.value)
        assertEquals(0, relock.relockEvents.value)
        relock.markBackgrounded(now = 2_000_000)
        // Being away exactly 900_000 ms causes a relock, and the relock event carries the
        // foreground time.
        relock.markForegrounded(now = 2_900_000)
        assertEquals(2_900_000, relock.relockEvents.value)
        // A second foreground without a new background does not relock again, because only the
        // first foreground after a background is measured.
        relock.markForegrounded(now = 9_000_000)
        assertEquals(2_900_000, relock.relockEvents.value)
        assertEquals(9_000_000, relock.foregroundEvents.value)
    }

    @Test
    fun expiryOfAnotherSessionChangesNothingAndOfTheCurrentOneGoesToLogin() = runTest {
        // A second profile with its own saved token, which must survive the expiry of the current
        // session.
        val other = owner.copy(id = "p2", accountType = "PRODUCER")
        val active = saved(owner, "t-current")
        Store.save(active)
        Store.save(saved(other, "t-other"))
        OptioAccessContextHolder.set(OptioAccessContext(token = "t-current", profileId = "p1", readOnly = false))
        val navigator = AppNavigator(Screen.Onboarding).apply { navigate(Screen.DistributorMain(owner)) }
        val notice = mutableStateOf<String?>(null)
        val pinTarget = mutableStateOf<SavedLoginCredentials?>(active)
        val credentials = mutableStateOf<SavedLoginCredentials?>(active)
        val profiles = mutableStateOf(listOf(owner, other))
        val collector = SessionExpiredCollector(navigator, notice, pinTarget, credentials, profiles)
        // An expiry for an old token and one with no token leave everything unchanged: the screen,
        // notice, targets, profiles, access context and store.
        collector.emit(OptioSessionExpiredException(token = "t-old"))
        collector.emit(OptioSessionExpiredException(token = null))
        assertEquals(Screen.DistributorMain(owner), navigator.currentScreen.value)
        assertEquals(listOf(null, active, active, listOf(owner, other)), listOf(notice.value, pinTarget.value, credentials.value, profiles.value))
        assertEquals("t-current", OptioAccessContextHolder.current.value?.token)
        assertEquals(2, Store.list().size)

        // Expiry of the current token resets navigation to Login, so Back has nothing to return
        // to.
        collector.emit(OptioSessionExpiredException(token = "t-current"))
        assertEquals(Screen.Login, navigator.currentScreen.value)
        navigator.back()
        assertEquals(Screen.Login, navigator.currentScreen.value)
        assertEquals(appLocalText(AppLocalText.SessionExpired), notice.value)
        // The PIN target, the active credentials and the access context are cleared, and only the
        // expired profile is removed from the list and the store.
        assertEquals(listOf(null, null, null), listOf(pinTarget.value, credentials.value, OptioAccessContextHolder.current.value))
        assertEquals(listOf(other), profiles.value)
        assertNull(Store.find("p1"))
    }

    @Test
    fun storedPinIsSaltedAndWrongTriesCountUntilTheRightOne() {
        Store.save(saved(owner, "t1"))
        // Setting the same PIN twice gives a new salt and a different hash each time, and the hash
        // does not contain the PIN as plain text.
        val first = Store.setPin("p1", "1234")!!
        val second = Store.setPin("p1", "1234")!!
        assertNotEquals(first.pinSalt, second.pinSalt)
        assertNotEquals(first.pinHash, second.pinHash)
        assertFalse(second.pinHash!!.contains("1234"))
        // Each wrong try increases failedPinAttempts, and the right PIN resets the count to 0 and
        // keeps the PIN.
        assertFalse(Store.verifyPin("p1", "4321"))
        assertFalse(Store.verifyPin("p1", "1243"))
        assertEquals(2, Store.find("p1")?.failedPinAttempts)
        assertTrue(Store.verifyPin("p1", "1234"))
        assertEquals(0, Store.find("p1")?.failedPinAttempts)
        assertTrue(hasLocalPin(Store.find("p1")!!))
    }

    @Test
    fun fiveWrongPinsClearThePin() {
        Store.save(saved(owner, "t1"))
        Store.setPin("p1", "1234")
        // A blank entry is reported as a missing PIN, not as an invalid one.
        assertEquals(AppLocalText.PinMissing, verifyLocalPin("p1", " "))
        repeat(3) { assertEquals(AppLocalText.PinInvalid, verifyLocalPin("p1", "0000")) }
        // The right PIN after three wrong tries resets the count, so the lockout below needs five
        // new wrong tries.
        assertNull(verifyLocalPin("p1", "1234"))
        repeat(4) { assertEquals(AppLocalText.PinInvalid, verifyLocalPin("p1", "0000")) }
        // After four wrong tries in a row, the PIN is still in place.
        assertTrue(hasLocalPin(Store.find("p1")!!))
        // The fifth wrong try returns PinLocked and removes the local PIN but keeps the token, so
        // after that even the right PIN fails.
        assertEquals(AppLocalText.PinLocked, verifyLocalPin("p1", "0000"))
        val locked = Store.find("p1")!!
        assertFalse(hasLocalPin(locked))
        assertEquals("t1", locked.token)
        assertFalse(Store.verifyPin("p1", "1234"))
    }

    @Test
    fun foregroundRefreshGates() {
        // A check runs only for a new event while no forced policy is held; a last-checked value
        // of -1 lets event 0 qualify.
        assertTrue(shouldRefreshAppUpdatePolicy(foregroundEvent = 0, lastCheckedEvent = -1, hasForcedUpdate = false))
        assertFalse(shouldRefreshAppUpdatePolicy(foregroundEvent = 5, lastCheckedEvent = 5, hasForcedUpdate = false))
        assertFalse(shouldRefreshAppUpdatePolicy(foregroundEvent = 6, lastCheckedEvent = 5, hasForcedUpdate = true))
        // Event 0 does not refresh the workspace, and neither does a blank or null token.
        assertTrue(shouldRefreshWorkspaceOnForeground(foregroundEvent = 1, token = "t"))
        assertFalse(shouldRefreshWorkspaceOnForeground(foregroundEvent = 0, token = "t"))
        assertFalse(shouldRefreshWorkspaceOnForeground(foregroundEvent = 1, token = " "))
        assertFalse(shouldRefreshWorkspaceOnForeground(foregroundEvent = 1, token = null))
    }

    /** A loopback answer per request: release flags first, then a forced update. */
    @Test
    fun updatePolicyAppliesFlagsChecksEachEventOnceAndKeepsAForcedPolicy() = runTest {
        // Each request takes one answer, so a third request would fail on removeFirst; the count
        // of queries also shows that no extra calls were made.
        val answers = ArrayDeque(listOf(
            """{"forceUpdate":false,"releaseFlags":{"newOrders":true}}""",
            """{"forceUpdate":true,"message":"Update","updateUrl":"https://example.org"}""",
        ))
        val queries = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is then read back from server.address
        // to build the backend URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/app/update-policy") { exchange ->
                queries += exchange.requestURI.query
                val body = answers.removeFirst().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            System.setProperty("optio.backend.url", "http://127.0.0.1:${server.address.port}")
            val event = mutableStateOf(0L)
            val lastChecked = mutableStateOf(-1L)
            val forced = mutableStateOf<AppUpdatePolicyDto?>(null)
            suspend fun refresh(at: Long) {
                event.value = at
                refreshAppUpdatePolicy(OptioAuthApi(), event, lastChecked, forced)
            }
            // The first refresh applies the release flags and leaves the forced policy null.
            refresh(0)
            assertEquals(mapOf("newOrders" to true), OptioReleaseFlags.flags.value)
            assertNull(forced.value)
            // Refreshing again for the same event 0 sends no request.
            refresh(0)
            assertEquals(1, queries.size)
            // Event 7 receives the forced policy, and event 9 then sends no request because a
            // forced policy is held, so lastChecked stays at 7.
            refresh(7)
            assertEquals(true, forced.value?.forceUpdate)
            refresh(9)
            assertEquals(2, queries.size)
            assertEquals(7, lastChecked.value)
            // The request names the desktop platform and build 26.
            assertTrue(queries[0].contains("platform=desktop") && queries[0].contains("build=26"), queries[0])
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun onlyTheLatestValidationTicketCounts() {
        val validation = LatestSavedSessionValidation()
        // Only the latest ticket from begin is valid, and an earlier ticket becomes stale once a
        // newer one is issued.
        val first = validation.begin()
        val second = validation.begin()
        assertFalse(validation.isLatest(first))
        assertTrue(validation.isLatest(second))
    }

    @Test
    fun backNeverPopsTheLastScreenAndResetClearsTheStack() {
        val navigator = AppNavigator(Screen.Splash)
        // Back on a stack with only one screen keeps that screen.
        navigator.back()
        assertEquals(Screen.Splash, navigator.currentScreen.value)
        navigator.navigate(Screen.Login)
        navigator.navigate(Screen.PlatformConsole)
        navigator.back()
        assertEquals(Screen.Login, navigator.currentScreen.value)
        // resetTo leaves only Onboarding on the stack, so Back cannot return to Login.
        navigator.resetTo(Screen.Onboarding)
        navigator.back()
        assertEquals(Screen.Onboarding, navigator.currentScreen.value)
    }

    @Test
    fun synchronizedUserUpdatesTheProfileOnlyWhenIdsMatch() {
        // A user with another id, or no user at all, leaves the profile unchanged.
        assertEquals(owner, owner.withSynchronizedUser(OperationUserDto(id = "p9", name = "Other", role = "AGENT", branchId = "b9")))
        assertEquals(owner, owner.withSynchronizedUser(null))
        assertEquals(
            owner.copy(username = "Aigul B.", role = "ADMIN", branchId = "b2"),
            owner.withSynchronizedUser(OperationUserDto(id = "p1", name = "Aigul B.", role = "ADMIN", branchId = "b2")),
        )
        // A blank role and a null branch do not replace the profile's values, but the name is
        // still updated.
        assertEquals(owner.copy(username = "A"), owner.withSynchronizedUser(OperationUserDto(id = "p1", name = "A", role = "", branchId = null)))
    }
}
