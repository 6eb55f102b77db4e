/*
 * Rule test of the employee access editor's Save: ids saved in option order whatever the tap
 * order, unknown ids dropped, deliveries passed through, the default branch falling back to the
 * first selected branch and then to the employee's own; no Save without an explicit role.
 */
package kz.torvelia.optio_tech

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Locale
import kotlin.test.assertEquals
import kz.torvelia.auth.api.BranchDto
import kz.torvelia.auth.api.CounterpartyDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.WarehouseDto
import kz.torvelia.optio_tech.presentation.access.EmployeeAccessAssignment
import kz.torvelia.optio_tech.presentation.access.RoleAccessAdminScreen
import org.junit.Rule
import org.junit.Test

class AccessEditorRulesTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each Save appends the user id and its assignment to saved, so the final assertion also
     * checks the save order and that nothing is recorded for e4.
     */
    @Test
    fun saveBuildsTheAssignmentInOptionOrderWithDefaultBranchFallback() {
        // The taps find labels by their English text, so the default locale is set before the
        // screen is composed.
        Locale.setDefault(Locale.ENGLISH)
        val saved = mutableListOf<Pair<String, EmployeeAccessAssignment>>()
        // e1 holds WX, which is not among the warehouse options, and delivery D1. e4 has no role.
        val employees = listOf(
            UserDto(id = "e1", name = "Editor", role = "MANAGER", branchId = "B", branchIds = listOf("B"),
                warehouseIds = listOf("W2", "WX"), assignedDeliveryIds = listOf("D1")),
            UserDto(id = "e2", name = "Keeper", role = "AGENT", branchId = "B", branchIds = listOf("C", "A")),
            UserDto(id = "e3", name = "Emptier", role = "AGENT", branchId = "B"),
            UserDto(id = "e4", name = "Roleless", branchIds = listOf("A")),
        )
        compose.setContent {
            RoleAccessAdminScreen(
                roles = emptyList(),
                employees = employees,
                branches = listOf(BranchDto("A", "Alpha"), BranchDto("B", "Beta"), BranchDto("C", "Gamma")),
                warehouses = listOf(WarehouseDto("W1", "North"), WarehouseDto("W2", "South")),
                outlets = listOf(CounterpartyDto("O1", "Kiosk"), CounterpartyDto("O2", "Market")),
                onEmployeeAccessSave = { user, assignment -> saved += user.id to assignment },
            )
        }
        // One label can sit on several nodes, so index picks which of them is clicked.
        fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
        tap("Employees")
        tap("Editor")
        // e1 starts with branch B. Gamma, Alpha and Beta leave A and C selected, yet they are
        // saved as A, C in option order. North joins W2, WX is dropped, and Market then Kiosk are
        // saved as O1, O2.
        listOf("Gamma", "Alpha", "Beta", "North", "Market", "Kiosk").forEach { tap(it) }
        // The second node reading Alpha is tapped. e1's default ends as A, which is also its first
        // selected branch in option order.
        tap("Alpha", index = 1)
        tap("Save")
        tap("Keeper")
        // Keeper is saved as it stands. Its own branch B is not among its branches C and A, so the
        // default becomes A.
        tap("Save")
        tap("Emptier")
        tap("Beta")
        // After the Beta tap Emptier has no branch selected, so the default falls back to its own
        // branch B.
        tap("Save")
        tap("Roleless")
        // Roleless has no role, so Save stays disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.waitForIdle()
        assertEquals(
            listOf(
                "e1" to EmployeeAccessAssignment("A", listOf("A", "C"), listOf("W1", "W2"), listOf("O1", "O2"), listOf("D1")),
                "e2" to EmployeeAccessAssignment("A", listOf("A", "C"), emptyList(), emptyList()),
                "e3" to EmployeeAccessAssignment("B", emptyList(), emptyList(), emptyList()),
            ),
            saved,
        )
    }
}
