/*
 * Jobs 12 and 13: push registration and a tapped notification opening its order over the signed-in
 * app, and the mobile operations shell (drawer, top bar, quick actions) over a signed-in session.
 */
package kz.torvelia.optio_tech

import androidx.compose.material3.Text
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kz.torvelia.auth.api.OptioAccessContext
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.theme.OptioLightThemeColors
import org.junit.Test

class PushAndShellTest : AppTest() {
    @Test
    fun tokenRegistersAndATappedOrderNotificationOpensOverTheApp() {
        startApp()
        signInOwner()
        waitTag("main_organization")
        OptioPushTokenBridge.updateToken("android", "fcm-token-0123456789abcdef")
        assertEquals("ACTIVE", runBlocking { OptioPushTokenBridge.registerCurrent(OptioOperationsApi()) }.getOrThrow().status)
        OptioPushTokenBridge.receiveTap("501")
        waitText("Order No. ЗК-000154")
        compose.onNodeWithText("Close").performClick()
        waitTag("main_organization")
        assertNull(OptioPushTokenBridge.opens.pending())
    }

    @Test
    fun mobileShellDrawerAndQuickActionsShareOneMessage() {
        val session = runBlocking { OptioAuthApi().login("admin@altyn.kz", "Admin2025!") }.getOrThrow().single()
        OptioAccessContextHolder.set(OptioAccessContext(session.token, session.profile.id, readOnly = false))
        runBlocking { OperationsBootstrapCache.refresh(OptioOperationsApi()) }.getOrThrow()
        compose.setContent {
            MobileOperationsShell(
                profile = session.profile,
                moduleTitle = "Distributor",
                colors = OptioLightThemeColors,
                operationsApi = OptioOperationsApi(),
                onSessionExpired = {},
                onLogout = {},
            ) { Text("screen") }
        }
        compose.onNodeWithText("ТОО «Алтын Дистрибьюшн»").assertExists()
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText("Report").performClick()
        waitText("Choose a report")
        compose.onNodeWithText("Order").performClick()
        waitText("New order: choose a customer")
    }
}
