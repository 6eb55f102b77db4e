/*
 * Renders a three-tab admin screen for access control, covering role presets, per-employee branch,
 * warehouse and outlet assignments, and branches with staff counts. RoleAccessAdminScreen holds
 * the selected tab and passes the caller's lists and callbacks to one list composable per tab. In
 * the employee tab, tapping a card expands EmployeeAssignmentEditor inline. The editor keeps local
 * selection sets seeded from the UserDto and reports them only when Save is pressed, as an
 * EmployeeAccessAssignment. AccessChipRow is the shared chip picker for every selection, and all
 * visible strings go through accessText with four translations.
 */
package kz.torvelia.optio_tech.presentation.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kz.torvelia.auth.api.BranchDto
import kz.torvelia.auth.api.CounterpartyDto
import kz.torvelia.auth.api.RolePresetDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.WarehouseDto
import kz.torvelia.core.i18n.localizedUiText

@Composable
fun RoleAccessAdminScreen(
    roles: List<RolePresetDto>,
    employees: List<UserDto>,
    branches: List<BranchDto>,
    warehouses: List<WarehouseDto> = emptyList(),
    outlets: List<CounterpartyDto> = emptyList(),
    modifier: Modifier = Modifier,
    onRoleSelected: (RolePresetDto) -> Unit = {},
    onEmployeeSelected: (UserDto) -> Unit = {},
    onBranchSelected: (BranchDto) -> Unit = {},
    onEmployeeAccessSave: (UserDto, EmployeeAccessAssignment) -> Unit = { _, _ -> },
) {
    // The index of the selected tab; positions 0, 1 and 2 in tabs must line up with the branches
    // of the when below, where any other value shows the branch list.
    var tab by remember { mutableStateOf(0) }
    val tabs = listOf(
        accessText("Роли", "Рөлдер", "Roles", "Roller"),
        accessText("Сотрудники", "Қызметкерлер", "Employees", "Çalışanlar"),
        accessText("Филиалы", "Филиалдар", "Branches", "Şubeler"),
    )

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = tab == index,
                        onClick = { tab = index },
                        text = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    )
                }
            }

            when (tab) {
                0 -> RoleList(
                    roles = roles,
                    onRoleSelected = onRoleSelected,
                )
                1 -> EmployeeAccessList(
                    employees = employees,
                    branches = branches,
                    warehouses = warehouses,
                    outlets = outlets,
                    onEmployeeSelected = onEmployeeSelected,
                    onEmployeeAccessSave = onEmployeeAccessSave,
                )
                else -> BranchAccessList(
                    branches = branches,
                    employees = employees,
                    onBranchSelected = onBranchSelected,
                )
            }
        }
    }
}

@Composable
private fun RoleList(
    roles: List<RolePresetDto>,
    onRoleSelected: (RolePresetDto) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Lazy list keys must be unique, so two presets with the same key in roles make the list
        // throw at composition.
        items(roles, key = { it.key }) { role ->
            Card(onClick = { onRoleSelected(role) }) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(role.displayNameForUi(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(role.descriptionForUi(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The chip shows only whether the preset is a system role or a custom one;
                        // the count beside it is the size of allowedPermissions, not a count of
                        // what is displayed.
                        LabelChip(if (role.isSystem) accessText("Системная", "Жүйелік", "System", "Sistem") else accessText("Свой", "Өзіндік", "Custom", "Özel"))
                        Text(
                            text = "${role.allowedPermissions.size} ${accessText("прав", "рұқсат", "perms", "izin")}",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    PermissionSummary(role.allowedPermissions)
                }
            }
        }
    }
}

@Composable
private fun EmployeeAccessList(
    employees: List<UserDto>,
    branches: List<BranchDto>,
    warehouses: List<WarehouseDto>,
    outlets: List<CounterpartyDto>,
    onEmployeeSelected: (UserDto) -> Unit,
    onEmployeeAccessSave: (UserDto, EmployeeAccessAssignment) -> Unit,
) {
    // Only one card is expanded at a time: tapping another card moves the id, and tapping the same
    // card keeps it open. Because this state lives inside a when branch, switching tabs discards
    // it and the list reopens collapsed.
    var selectedEmployeeId by remember { mutableStateOf<String?>(null) }
    // Options are rebuilt only when the branches list changes. The subtitle joins the non-blank
    // city and address, so city "Almaty" with a blank address gives just "Almaty". AccessChipRow
    // shows only the title, though.
    val branchOptions = remember(branches) {
        branches.map { branch ->
            AccessOption(
                id = branch.id,
                title = branch.name,
                subtitle = listOf(branch.city, branch.address).filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
    }
    // A warehouse subtitle prefers the branch name and uses the address only when the branch name
    // is blank.
    val warehouseOptions = remember(warehouses) {
        warehouses.map { warehouse ->
            AccessOption(
                id = warehouse.id,
                title = warehouse.name,
                subtitle = warehouse.branchName.ifBlank { warehouse.address },
            )
        }
    }
    val outletOptions = remember(outlets) {
        outlets.map { outlet ->
            AccessOption(
                id = outlet.id,
                title = outlet.name,
                subtitle = listOf(outlet.branchName, outlet.address).filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // employee.id is the lazy key and is also what selectedEmployeeId is compared against, so
        // ids must be unique across employees.
        items(employees, key = { it.id }) { employee ->
            val isExpanded = selectedEmployeeId == employee.id
            Card(
                onClick = {
                    selectedEmployeeId = employee.id
                    onEmployeeSelected(employee)
                },
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(employee.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        if (employee.role.isBlank()) {
                            accessText("Роль не назначена", "Рөл тағайындалмаған", "No explicit role assigned", "Açık rol atanmadı")
                        } else {
                            employee.role
                        },
                    )
                    Text(employee.phone)
                    LabelChip("${employee.assignedOutletIds.size} ${accessText("точек", "нүкте", "outlets", "nokta")}")
                    if (isExpanded) {
                        EmployeeAssignmentEditor(
                            employee = employee,
                            branchOptions = branchOptions,
                            warehouseOptions = warehouseOptions,
                            outletOptions = outletOptions,
                            onSave = onEmployeeAccessSave,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EmployeeAssignmentEditor(
    employee: UserDto,
    branchOptions: List<AccessOption>,
    warehouseOptions: List<AccessOption>,
    outletOptions: List<AccessOption>,
    onSave: (UserDto, EmployeeAccessAssignment) -> Unit,
) {
    // Keys include accessVersion so that fresh data for the same employee re-seeds the editor. An
    // empty branchIds falls back to the single branchId: branchIds [] with branchId "b1" gives
    // {"b1"}, and a blank branchId gives an empty set.
    val initialBranchIds = remember(employee.id, employee.branchId, employee.branchIds, employee.accessVersion) {
        if (employee.branchIds.isEmpty()) {
            listOf(employee.branchId).filter { it.isNotBlank() }.toSet()
        } else {
            employee.branchIds.toSet()
        }
    }
    val initialWarehouseIds = remember(employee.id, employee.warehouseIds, employee.accessVersion) { employee.warehouseIds.toSet() }
    val initialOutletIds = remember(employee.id, employee.assignedOutletIds, employee.accessVersion) { employee.assignedOutletIds.toSet() }

    // Each selection is remembered per employee id and accessVersion. Unsaved edits therefore
    // survive recomposition but are replaced whenever either key changes.
    var selectedBranchIds by remember(employee.id, employee.accessVersion) { mutableStateOf(initialBranchIds) }
    // A non-blank branchId is kept as the default even if it is not among the initial branch ids.
    // Otherwise the first initial id is used, or "" when there are none.
    var defaultBranchId by remember(employee.id, employee.accessVersion) {
        mutableStateOf(if (employee.branchId.isBlank()) initialBranchIds.firstOrNull().orEmpty() else employee.branchId)
    }
    var selectedWarehouseIds by remember(employee.id, employee.accessVersion) { mutableStateOf(initialWarehouseIds) }
    var selectedOutletIds by remember(employee.id, employee.accessVersion) { mutableStateOf(initialOutletIds) }

    // Recomputed on every recomposition, so the default-branch row only ever offers currently
    // selected branches, in option order.
    val selectedBranchOptions = branchOptions.filter { it.id in selectedBranchIds }
    val hasExplicitRole = employee.role.isNotBlank()

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

    // Without a role, every chip row and the Save button below are disabled, and this warning
    // explains why.
    if (!hasExplicitRole) {
        Text(
            text = accessText(
                "Сначала назначьте явную роль сотруднику, затем меняйте филиалы и склады.",
                "Алдымен қызметкерге нақты рөл тағайындаңыз, содан кейін филиалдар мен қоймаларды өзгертіңіз.",
                "Assign an explicit role to the employee before changing branches and warehouses.",
                "Şube ve depoları değiştirmeden önce çalışana açık bir rol atayın.",
            ),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Toggling removes or adds the branch id. If the default branch is no longer selected, it
    // moves to the first remaining id. For example, with {A, B} selected and default A, tapping A
    // leaves {B} with default B. Emptying the set makes the default "".
    AccessChipRow(
        title = accessText("Филиалы", "Филиалдар", "Branches", "Şubeler"),
        options = branchOptions,
        selectedIds = selectedBranchIds,
        enabled = hasExplicitRole,
        onToggle = { branchId ->
            selectedBranchIds = if (branchId in selectedBranchIds) selectedBranchIds - branchId else selectedBranchIds + branchId
            if (defaultBranchId !in selectedBranchIds) {
                defaultBranchId = selectedBranchIds.firstOrNull().orEmpty()
            }
        },
    )
    // This row acts as a single choice: a tap always sets the default and never clears it. Blank
    // ids are filtered out so that an empty default highlights no chip.
    AccessChipRow(
        title = accessText("Филиал по умолчанию", "Әдепкі филиал", "Default branch", "Varsayılan şube"),
        options = selectedBranchOptions,
        selectedIds = setOf(defaultBranchId).filter { it.isNotBlank() }.toSet(),
        enabled = hasExplicitRole,
        onToggle = { defaultBranchId = it },
    )
    AccessChipRow(
        title = accessText("Склады", "Қоймалар", "Warehouses", "Depolar"),
        options = warehouseOptions,
        selectedIds = selectedWarehouseIds,
        enabled = hasExplicitRole,
        onToggle = { warehouseId ->
            selectedWarehouseIds = if (warehouseId in selectedWarehouseIds) selectedWarehouseIds - warehouseId else selectedWarehouseIds + warehouseId
        },
    )
    AccessChipRow(
        title = accessText("Торговые точки", "Сауда нүктелері", "Retail outlets", "Satış noktaları"),
        options = outletOptions,
        selectedIds = selectedOutletIds,
        enabled = hasExplicitRole,
        onToggle = { outletId ->
            selectedOutletIds = if (outletId in selectedOutletIds) selectedOutletIds - outletId else selectedOutletIds + outletId
        },
    )
    // Saved ids follow option order, not the order they were tapped: options [A, B, C] with
    // selection {C, A} save as [A, C]. Selected ids that match no current option are left out.
    // Delivery ids pass through unchanged because this editor has no control for them.
    Button(
        onClick = {
            val branchIds = branchOptions.map { it.id }.filter { it in selectedBranchIds }
            // Falls back to the first selected branch in option order, then to the employee's current branch.
            val fallbackDefaultBranchId = defaultBranchId.takeIf { it in selectedBranchIds } ?: branchIds.firstOrNull() ?: employee.branchId
            onSave(
                employee,
                EmployeeAccessAssignment(
                    defaultBranchId = fallbackDefaultBranchId,
                    branchIds = branchIds,
                    warehouseIds = warehouseOptions.map { it.id }.filter { it in selectedWarehouseIds },
                    assignedOutletIds = outletOptions.map { it.id }.filter { it in selectedOutletIds },
                    assignedDeliveryIds = employee.assignedDeliveryIds,
                ),
            )
        },
        enabled = hasExplicitRole,
    ) {
        Text(saveButtonLabel())
    }
}

/**
 * Emits the title, then either a "no data" note or a horizontally scrolling row of filter chips.
 * Whether a tap toggles or replaces a value is decided by the caller's onToggle, since this row
 * only reports the tapped id.
 */
@Composable
private fun AccessChipRow(
    title: String,
    options: List<AccessOption>,
    selectedIds: Set<String>,
    enabled: Boolean = true,
    onToggle: (String) -> Unit,
) {
    Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    if (options.isEmpty()) {
        Text(
            accessText("Нет данных", "Дерек жоқ", "No data", "Veri yok"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Returning early skips the LazyRow, so an empty option list never produces an empty
        // scroll row.
        return
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Option ids are lazy keys and must be unique within one row.
        items(options, key = { it.id }) { option ->
            FilterChip(
                selected = option.id in selectedIds,
                enabled = enabled,
                onClick = { onToggle(option.id) },
                label = {
                    Text(option.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
            )
        }
    }
}

@Composable
private fun BranchAccessList(
    branches: List<BranchDto>,
    employees: List<UserDto>,
    onBranchSelected: (BranchDto) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An employee counts toward a branch if their branchIds list contains it. The single
        // branchId is used only when branchIds is empty, matching the fallback in the editor.
        // Employees with branchIds [b1, b2] count once for each of b1 and b2. The count scans all
        // employees for each branch item.
        items(branches, key = { it.id }) { branch ->
            val staffCount = employees.count { employee ->
                branch.id in employee.branchIds ||
                    (employee.branchIds.isEmpty() && employee.branchId == branch.id)
            }
            Card(onClick = { onBranchSelected(branch) }) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(branch.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("${branch.city} · ${branch.address}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        LabelChip("${accessText("Активен", "Белсенді", "Active", "Aktif")} ${branch.activeShiftCount}")
                        LabelChip("${accessText("Чеков сегодня", "Бүгінгі чектер", "Receipts today", "Bugünkü fişler")} ${branch.todayReceiptCount}")
                        Text("${accessText("Сотрудников", "Қызметкерлер", "Staff", "Çalışanlar")} $staffCount")
                    }
                }
            }
        }
    }
}

@Composable
private fun PermissionSummary(permissions: List<String>) {
    // At most five permission chips are shown, and the rest are summarised as a count: 8
    // permissions give five chips and "+3". The chips have an empty onClick and serve only as
    // labels.
    val visible = permissions.take(5)
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Permission strings are used as keys, so a duplicate string among the first five makes
        // the row throw.
        items(visible, key = { it }) { permission ->
            AssistChip(onClick = {}, label = { Text(permission.friendlyPermissionName(), maxLines = 1, overflow = TextOverflow.Ellipsis) })
        }
    }
    if (permissions.size > visible.size) {
        Text(
            text = "+${permissions.size - visible.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Supplies the Russian, Kazakh, English and Turkish text for one label, forwarded by name to
 * localizedUiText.
 */
internal fun accessText(ru: String, kk: String, en: String, tr: String): String = localizedUiText(
    ru = ru,
    kk = kk,
    en = en,
    tr = tr,
)
