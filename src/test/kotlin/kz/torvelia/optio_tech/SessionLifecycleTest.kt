/*
 * Relock after fifteen minutes in the background (PIN or sign-in), session expiry,
 * the forced update policy at start, and the foreground pass that sends the offline queue and
 * reloads the workspace.
 */
package kz.torvelia.optio_tech

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.core.operations.OfflineSyncQueue
import kz.torvelia.core.operations.OfflineSyncState
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.operations.OptioReleaseFlags
import org.junit.Test

/**
 * Runs the whole app against the test backend and drives the relock controller with explicit
 * timestamps, so the test does not have to wait.
 */
class SessionLifecycleTest : AppTest() {
    private fun now() = System.currentTimeMillis()

    /** The window comes back after exactly fifteen minutes away. */
    private fun returnAfterFifteenMinutes() {
        // Only the gap between the two marks matters, so the real clock is the base and 900_000 ms
        // (fifteen minutes) is added to it.
        val leftAt = now()
        SessionRelockController.markBackgrounded(leftAt)
        SessionRelockController.markForegrounded(leftAt + 900_000)
    }

    @Test
    fun relockAsksForThePinAndOnlyTheRightOneUnlocks() {
        startApp()
        signInOwner(pin = "1234")
        waitTag("main_organization")
        // With a PIN saved, a relock asks for the PIN instead of ending the session.
        returnAfterFifteenMinutes()
        waitTag("pin_field")
        type("pin_field", "0000")
        click("pin_submit")
        compose.onNodeWithTag("pin_message").assertTextEquals("Wrong PIN")
        type("pin_field", "1234")
        click("pin_submit")
        waitTag("main_organization")
    }

    @Test
    fun relockWithoutAPinEndsTheSession() {
        startApp()
        signInOwner()
        waitTag("main_organization")
        // Without a PIN, a relock ends the session and removes the saved login for the profile.
        returnAfterFifteenMinutes()
        waitTag("login_email")
        assertNull(SavedLoginCredentialsStore.find("u-erlan-altyn"))
    }

    @Test
    fun expiredSessionReturnsToSignInWithTheNotice() {
        // A three-second token lifetime lets the token expire while the test is running.
        backend.restart("--token-ttl", "3")
        startApp()
        signInOwner()
        waitTag("main_logout")
        // Sleeps past the three-second lifetime, then a foreground mark triggers a call that meets
        // the expired token.
        Thread.sleep(3_500)
        SessionRelockController.markForegrounded(now())
        waitFor(hasTestTag("login_expired") and hasText("Your session has expired. Sign in again."))
        assertNull(SavedLoginCredentialsStore.find("u-erlan-altyn"))
    }

    @Test
    fun forcedUpdatePolicyReplacesTheAppAtStart() {
        // The backend requires build 30 while the app reports build 26, so the update notice
        // replaces the start screen.
        backend.restart("--min-build", "30")
        startApp()
        waitText("Update required")
        waitText("Версия 1.1.0 (сборка 26) больше не поддерживается. Установите сборку 30 или новее.")
        compose.onNodeWithTag("update_open").assertIsEnabled()
        // Release flags from the same policy answer are still applied while the update is forced.
        assertEquals(true, OptioReleaseFlags.flags.value["offlineQueue"])
    }

    @Test
    fun foregroundSendsTheOfflineQueueThenReloadsTheWorkspace() {
        // One order the backend accepts and one visit to an outlet it does not know.
        File(backend.dataDir, "offline-queue.json").writeText(
            """[{"operation":{"id":"op-1","type":"ORDER","payload":{"outletId":"o-1","amountTenge":"5000"}}},
               {"operation":{"id":"op-2","type":"VISIT","payload":{"outletId":"o-404","status":"DONE"}}}]""",
        )
        startApp()
        signInOwner()
        waitTag("main_organization")
        // Clearing the cache makes the shell leave main_organization, so its return after the
        // foreground mark shows that the workspace was reloaded.
        OperationsBootstrapCache.clear()
        waitFor(hasTestTag("main_organization"), count = 0)
        SessionRelockController.markForegrounded(now())
        waitTag("main_organization")
        // The order was accepted and the visit to the unknown outlet o-404 became one issue, which
        // leaves nothing pending.
        assertEquals(OfflineSyncState(pendingCount = 0, issueCount = 1), OfflineSyncQueue.state.value)
    }
}
