/*
 * The main screens of the three account types: distributor, producer (manufacturer) and retail
 * outlet. One composable draws them all: the module's name, the signed-in user, the workspace from
 * the bootstrap cache, the other saved profiles to switch to, the biometric-unlock switch and
 * logout. The distributor screen adds the window buttons and, for owners and admins, the roles and
 * access admin section.
 */
package kz.torvelia.core.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.BranchDto
import kz.torvelia.auth.api.CounterpartyDto
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.RolePresetDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.WarehouseDto
import kz.torvelia.core.access.canManageOrganizations
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.main_utils.failureMessage
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.optio_tech.presentation.access.RoleAccessAdminScreen

/**
 * Only the distributor screen passes a window manager and a showAccess value, so only it gets the
 * window buttons and can get the access toggle. Its username comes from the caller rather than
 * from currentUser, and showAccess is computed from currentUser on every recomposition.
 */
@Composable
fun DistributorMain(
    username: String,
    currentUser: UserProfile,
    onLogout: () -> Unit,
    windowManager: WindowManager,
    switchProfiles: List<UserProfile>,
    onSwitchProfile: (UserProfile) -> Unit,
    showSwitchBiometricUnlock: Boolean,
    biometricUnlockEnabled: Boolean,
    biometricUnlockLabel: String,
    onBiometricUnlockEnabledChange: suspend (Boolean) -> Result<Unit>,
) = MainWorkspace(
    moduleName = localizedUiText("Дистрибьютор", "Дистрибьютор", "Distributor", "Distribütör"),
    username = username,
    currentUser = currentUser,
    onLogout = onLogout,
    switchProfiles = switchProfiles,
    onSwitchProfile = onSwitchProfile,
    showSwitchBiometricUnlock = showSwitchBiometricUnlock,
    biometricUnlockEnabled = biometricUnlockEnabled,
    biometricUnlockLabel = biometricUnlockLabel,
    onBiometricUnlockEnabledChange = onBiometricUnlockEnabledChange,
    windowManager = windowManager,
    showAccess = currentUser.canManageOrganizations(),
)

/**
 * The producer screen passes no window manager or showAccess, so the defaults leave out the window
 * buttons and the access section. The shown name falls back to the profile id when username is
 * null.
 */
@Composable
fun ManufacturerMain(
    currentUser: UserProfile,
    onLogout: () -> Unit,
    switchProfiles: List<UserProfile>,
    onSwitchProfile: (UserProfile) -> Unit,
    showSwitchBiometricUnlock: Boolean,
    biometricUnlockEnabled: Boolean,
    biometricUnlockLabel: String,
    onBiometricUnlockEnabledChange: suspend (Boolean) -> Result<Unit>,
) = MainWorkspace(
    moduleName = localizedUiText("Производитель", "Өндіруші", "Producer", "Üretici"),
    username = currentUser.username ?: currentUser.id,
    currentUser = currentUser,
    onLogout = onLogout,
    switchProfiles = switchProfiles,
    onSwitchProfile = onSwitchProfile,
    showSwitchBiometricUnlock = showSwitchBiometricUnlock,
    biometricUnlockEnabled = biometricUnlockEnabled,
    biometricUnlockLabel = biometricUnlockLabel,
    onBiometricUnlockEnabledChange = onBiometricUnlockEnabledChange,
)

/**
 * This matches the producer screen in every argument except the module name.
 */
@Composable
fun RetailOutletMain(
    currentUser: UserProfile,
    onLogout: () -> Unit,
    switchProfiles: List<UserProfile>,
    onSwitchProfile: (UserProfile) -> Unit,
    showSwitchBiometricUnlock: Boolean,
    biometricUnlockEnabled: Boolean,
    biometricUnlockLabel: String,
    onBiometricUnlockEnabledChange: suspend (Boolean) -> Result<Unit>,
) = MainWorkspace(
    moduleName = localizedUiText("Торговая точка", "Сауда нүктесі", "Retail outlet", "Satış noktası"),
    username = currentUser.username ?: currentUser.id,
    currentUser = currentUser,
    onLogout = onLogout,
    switchProfiles = switchProfiles,
    onSwitchProfile = onSwitchProfile,
    showSwitchBiometricUnlock = showSwitchBiometricUnlock,
    biometricUnlockEnabled = biometricUnlockEnabled,
    biometricUnlockLabel = biometricUnlockLabel,
    onBiometricUnlockEnabledChange = onBiometricUnlockEnabledChange,
)

/**
 * Draws every main screen. [windowManager] adds the window buttons and [showAccess] the button that
 * swaps the workspace for the access admin section; both are the distributor's only.
 */
@Composable
private fun MainWorkspace(
    moduleName: String,
    username: String,
    currentUser: UserProfile,
    onLogout: () -> Unit,
    switchProfiles: List<UserProfile>,
    onSwitchProfile: (UserProfile) -> Unit,
    showSwitchBiometricUnlock: Boolean,
    biometricUnlockEnabled: Boolean,
    biometricUnlockLabel: String,
    onBiometricUnlockEnabledChange: suspend (Boolean) -> Result<Unit>,
    windowManager: WindowManager? = null,
    showAccess: Boolean = false,
) {
    // This scope belongs to the composition, so a pending biometric change is cancelled if this
    // screen leaves the composition before it finishes.
    val scope = rememberCoroutineScope()
    // The screen only reads the cache and redraws on each state change. Nothing in this composable
    // starts a refresh.
    val cache by OperationsBootstrapCache.state.collectAsState()
    // This uses remember, not rememberSaveable, so the access view closes whenever MainWorkspace
    // is recreated.
    var accessOpen by remember { mutableStateOf(false) }
    // Holds the message of the last failed biometric change. It is cleared at the start of every
    // toggle, so an old failure never shows next to a new attempt.
    var biometricError by remember { mutableStateOf<String?>(null) }
    // Built once per composition because it appears twice: as the body heading, and as the access
    // button's label while the access section is open.
    val workspaceTitle = localizedUiText("Рабочее пространство", "Жұмыс кеңістігі", "Workspace", "Çalışma alanı")
    // The header row and divider keep their natural height. The body below takes the rest of the
    // height through weight(1f).
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Flows, so the buttons wrap under the title on a phone-wide screen.
        FlowRow(itemVerticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title take the spare width of its row and pushes the buttons to
            // the end of that row.
            Text(text = moduleName, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (showAccess) {
                // The label names the view the button leads to: "Access" while the workspace is
                // shown, the workspace title while the access section is open.
                TextButton(onClick = { accessOpen = !accessOpen }, modifier = Modifier.testTag("main_access")) {
                    Text(if (accessOpen) workspaceTitle else localizedUiText("Доступ", "Қолжетімділік", "Access", "Erişim"))
                }
            }
            // Logout is handed straight to the caller's callback, with no confirmation step on
            // this screen.
            TextButton(onClick = onLogout, modifier = Modifier.testTag("main_logout")) {
                Text(localizedUiText("Выйти", "Шығу", "Log out", "Çıkış yap"))
            }
            // These buttons call the window manager directly and appear only when one is passed,
            // which is on the distributor screen only.
            windowManager?.let { window ->
                TextButton(onClick = window::minimize, modifier = Modifier.testTag("main_minimize")) { Text("—") }
                TextButton(onClick = window::toggleMaximize, modifier = Modifier.testTag("main_maximize")) { Text("□") }
                TextButton(onClick = window::close, modifier = Modifier.testTag("main_close")) { Text("✕") }
            }
        }
        HorizontalDivider()
        // While open, the access section fills the body and return@Column skips the workspace
        // content. Closing it removes AccessSection from the composition, so its loaded data is
        // discarded.
        if (accessOpen) {
            Box(modifier = Modifier.weight(1f)) { AccessSection() }
            return@Column
        }
        // The weight gives the scrolling column a bounded height. Without it, verticalScroll
        // inside a weighted Column would have no limit to scroll within.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = username, style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped before joining, so a role "ADMIN" with a blank organization
            // shows just "ADMIN" and no dangling separator.
            Text(text = listOf(currentUser.role, currentUser.organizationName).filter { it.isNotBlank() }.joinToString(" · "))
            Text(text = workspaceTitle, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
            // A refresh keeps the old bootstrap in the state, so the spinner appears above the
            // data already shown, not in place of it.
            if (cache.isRefreshing) CircularProgressIndicator()
            // Set only by a failed refresh. A successful refresh builds a fresh state without it,
            // so the message disappears then.
            cache.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("main_workspace_error")) }
            // The bootstrap is null until the first successful refresh and again after the cache
            // is cleared, so this block draws nothing in those cases.
            cache.bootstrap?.let { bootstrap ->
                Text(text = bootstrap.organizationName, modifier = Modifier.testTag("main_organization"))
                // Null city or address is dropped and blank parts are filtered out. For example,
                // name "Central", city null and address "" show just "Central".
                bootstrap.branches.forEach { branch ->
                    Text(text = listOfNotNull(branch.name, branch.city, branch.address).filter { it.isNotBlank() }.joinToString(", "))
                }
            }
            // The heading and buttons appear only when the caller offers at least one other
            // profile.
            if (switchProfiles.isNotEmpty()) {
                Text(
                    text = localizedUiText("Сменить профиль", "Профильді ауыстыру", "Switch profile", "Profil değiştir"),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Each test tag includes the profile id, so tests can find a specific profile's
                // button.
                switchProfiles.forEach { profile ->
                    OutlinedButton(onClick = { onSwitchProfile(profile) }, modifier = Modifier.testTag("main_switch_${profile.id}")) {
                        Text(listOf(profile.organizationName, profile.accountType, profile.role).filter { it.isNotBlank() }.joinToString(" · "))
                    }
                }
            }
            // The caller decides whether the row appears. Nothing here checks biometric support.
            if (showSwitchBiometricUnlock) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = biometricUnlockLabel)
                    // The switch shows the caller's biometricUnlockEnabled and never flips on its
                    // own, so it moves only when the caller passes a new value. A failed change
                    // leaves it where it was.
                    Switch(
                        checked = biometricUnlockEnabled,
                        modifier = Modifier.testTag("main_biometric"),
                        onCheckedChange = { enabled ->
                            biometricError = null
                            scope.launch { onBiometricUnlockEnabledChange(enabled).onFailure { biometricError = failureMessage(it) } }
                        },
                    )
                }
                // The failure text stays under the switch until the next toggle clears it.
                biometricError?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("main_biometric_error")) }
            }
        }
    }
}

/**
 * The five lists the admin screen needs, held together so the screen appears only once every load
 * has succeeded.
 */
private data class AccessData(
    val roles: List<RolePresetDto>,
    val employees: List<UserDto>,
    val branches: List<BranchDto>,
    val warehouses: List<WarehouseDto>,
    val outlets: List<CounterpartyDto>,
)

/**
 * Loads the access data each time the section opens and shows the admin screen; a save reloads the
 * employees so their new access version is shown. A failed load or save shows its message.
 */
@Composable
private fun AccessSection() {
    /**
     * Remembered per entry into the composition, so each opening of the section creates a new
     * client.
     */
    val api = remember { OptioAuthApi() }
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<AccessData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Runs once each time the section enters the composition. The five calls run one after
     * another, and the first failure stops the rest through getOrThrow. data then stays null and
     * only the error is shown.
     */
    LaunchedEffect(Unit) {
        runCatching {
            AccessData(
                roles = api.roles().getOrThrow(),
                employees = api.employees().getOrThrow(),
                branches = api.branches().getOrThrow(),
                warehouses = api.warehouses().getOrThrow(),
                outlets = api.outlets().getOrThrow(),
            )
        }.onSuccess { data = it }.onFailure { error = failureMessage(it) }
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // After a load, the same slot shows a failed save above the admin screen, which stays
        // usable.
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("access_error")) }
        val loaded = data
        if (loaded == null) {
            // With no data, a spinner shows only while no error is set, so a failed load shows
            // just its message.
            if (error == null) CircularProgressIndicator()
            return@Column
        }
        // The admin screen gets the loaded lists. A save clears the old error before the request
        // is launched.
        RoleAccessAdminScreen(
            roles = loaded.roles,
            employees = loaded.employees,
            branches = loaded.branches,
            warehouses = loaded.warehouses,
            outlets = loaded.outlets,
            onEmployeeAccessSave = { user, assignment ->
                error = null
                scope.launch {
                    // mapCatching turns a failed employee reload into a failure of the whole save.
                    // On success, only the employees list is replaced in the current data, and the
                    // other four lists are kept.
                    api.saveEmployeeAccess(userId = user.id, assignment = assignment)
                        .mapCatching { api.employees().getOrThrow() }
                        .onSuccess { employees -> data = data?.copy(employees = employees) }
                        .onFailure { error = failureMessage(it) }
                }
            },
        )
    }
}
