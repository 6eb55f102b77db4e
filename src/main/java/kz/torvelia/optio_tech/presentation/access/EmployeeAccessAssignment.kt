/*
 * Holds an employee's default branch and the branch, warehouse, outlet and delivery ids assigned
 * to them; deliveries are empty by default.
 */
package kz.torvelia.optio_tech.presentation.access

data class EmployeeAccessAssignment(
    val defaultBranchId: String,
    val branchIds: List<String>,
    val warehouseIds: List<String>,
    val assignedOutletIds: List<String>,
    val assignedDeliveryIds: List<String> = emptyList()
)
