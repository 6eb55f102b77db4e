/*
 * The main screens (window buttons, switching profiles, logout; a profile saved in an
 * earlier run is checked with the backend before it opens), the desktop block of field roles, the
 * roles and access admin, and the support console with its read-only session.
 */
package kz.torvelia.optio_tech

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import org.junit.Test

class MainScreensTest : AppTest() {
    @Test
    fun distributorWindowButtonsSwitchToTheProducerAndLogOut() {
        startApp()
        signInOwner()
        waitTag("main_organization")
        listOf("main_minimize", "main_maximize", "main_close").forEach(::click)
        assertEquals(listOf("minimize", "maximize", "close"), windowCalls)
        // Switching replaces the shown organization with the other profile's, and the Producer
        // text appears.
        click("main_switch_u-erlan-dala")
        waitFor(hasTestTag("main_organization") and hasText("ТОО «Дала Сүт»"))
        compose.onNodeWithText("Producer").assertExists()
        // Logout lands on Onboarding, the desktop branch of logout. endLocalSession has removed
        // the profile's saved credentials and cleared the access context, which the two checks
        // confirm.
        click("main_logout")
        waitTag("onboarding_get_started")
        assertNull(SavedLoginCredentialsStore.find("u-erlan-dala"))
        assertNull(OptioAccessContextHolder.current.value)
    }

    /** Saves the store owner's sign-in as an earlier run would have, with [token]. */
    private fun storeSavedEarlier(token: String? = null) {
        // The login must yield exactly one session, since single() throws otherwise.
        val session = runBlocking { OptioAuthApi().login("store@bereke.kz", "Bereke2025!") }.getOrThrow().single()
        // savedAt = 0 makes the credentials count as saved before this run, so switchAccount
        // checks them with authApi.validateSession instead of opening them at once. A given token
        // replaces the one from the login.
        SavedLoginCredentialsStore.save(SavedLoginCredentials(session.profile, token ?: session.token, "store@bereke.kz", savedAt = 0))
    }

    @Test
    fun switchingToAProfileSavedEarlierChecksItsSessionFirst() {
        storeSavedEarlier()
        startApp()
        signInOwner()
        waitTag("main_switch_u-gulnara")
        // The profile opens only after the validation succeeds, so the store's organization
        // appearing shows the check passed.
        click("main_switch_u-gulnara")
        waitFor(hasTestTag("main_organization") and hasText("ИП «Береке Маркет»"))
        compose.onNodeWithText("Retail outlet").assertExists()
    }

    @Test
    fun switchingToAProfileWhoseSessionDiedAsksToSignInAgain() {
        storeSavedEarlier(token = "dead-token")
        startApp()
        signInOwner()
        waitTag("main_switch_u-gulnara")
        click("main_switch_u-gulnara")
        waitFor(hasTestTag("login_expired") and hasText("Your session has expired. Sign in again."))
        // switchAccount removes saved credentials only when validation fails with
        // OptioSessionExpiredException, so their absence shows the dead token was reported as
        // expired and not as another failure.
        assertNull(SavedLoginCredentialsStore.find("u-gulnara"))
    }

    @Test
    fun fieldRoleIsBlockedAndCloseEndsTheSession() {
        startApp()
        signIn("agent@altyn.kz", "Agent2025!")
        // A field role gets this block screen on the desktop instead of the main screen.
        waitText("No access to the desktop app")
        click("blocked_close")
        waitTag("onboarding_get_started")
        // Closing the block screen leaves the same cleared state as logout: no saved credentials
        // and no access context.
        assertNull(SavedLoginCredentialsStore.find("u-nurzhan"))
        assertNull(OptioAccessContextHolder.current.value)
    }

    /**
     * Matching only selectable nodes tells the tab apart from other nodes with the same title.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable()).performClick()

    /** Opens Access, the Employees tab and Дмитрий Ким's editor, adds Шымкент and saves. */
    private fun saveDmitryWithShymkent() {
        click("main_access")
        waitText("Employees")
        tab("Employees")
        compose.onNodeWithText("Дмитрий Ким").performClick()
        compose.onNodeWithText("Шымкент").performClick()
        // The card merges its chip rows' scrolling, so the list is scrolled from the unmerged tree.
        compose.onNodeWithText("Save", useUnmergedTree = true).performScrollTo().performClick()
    }

    @Test
    fun ownerSavesAnEmployeesBranchesAndTheBranchCountsFollow() {
        startApp()
        signInOwner()
        waitTag("main_access")
        saveDmitryWithShymkent()
        tab("Branches")
        // Астана already had 3 staff; Шымкент goes from 2 to 3 once the saved employees reload.
        waitFor(hasText("Staff 3"), count = 2)
        // Dmitry is read back through a fresh OptioAuthApi, so the check covers the stored record
        // rather than the screen. b-ast stays his default branch after Шымкент is added.
        val dmitry = runBlocking { OptioAuthApi().employees() }.getOrThrow().single { it.id == "u-dmitry" }
        assertEquals(listOf("b-ast", "b-shm"), dmitry.branchIds)
        assertEquals("b-ast" to 3L, dmitry.branchId to dmitry.accessVersion)
    }

    @Test
    fun supportCodeOpensAReadOnlySessionWhoseSaveIsRefused() {
        startApp()
        waitTag("onboarding_console")
        click("onboarding_console")
        click("console_submit")
        // An empty submit shows the English prompt, while the unknown code below is refused with a
        // Russian message.
        compose.onNodeWithTag("console_error").assertTextEquals("Enter the support code")
        type("console_code", "ALTYN-0000")
        click("console_submit")
        waitText("Код поддержки не найден")
        // The field is cleared first so the valid code is not appended to the rejected one.
        compose.onNodeWithTag("console_code").performTextClearance()
        type("console_code", "ALTYN-4821")
        click("console_submit")
        waitFor(hasTestTag("main_organization") and hasText("ТОО «Алтын Дистрибьюшн»"))
        // openReadOnlySupportSession sets a read-only access context and saves no credentials.
        assertEquals(true, OptioAccessContextHolder.current.value?.readOnly)
        assertNull(SavedLoginCredentialsStore.find("u-erlan-altyn"))
        // The same save that succeeds for the owner is refused in this read-only session, with the
        // message shown in the access_error node.
        saveDmitryWithShymkent()
        waitFor(hasTestTag("access_error") and hasText("Сессия поддержки открыта только для чтения"))
    }
}
