/*
 * Builds the body of the mobile operations shell's navigation drawer, invoked with a drawer sheet's
 * ColumnScope. Everything shown comes from
 * values captured when the object is built. The only state it writes is the shared
 * quickActionMessage, which each menu action sets before launching its follow-up work in the
 * supplied coroutine scope. Every action except logout first checks blocksInteraction, so those
 * taps do nothing while it is true.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kz.torvelia.core.access.canManageOrganizations
import kz.torvelia.core.openUrl
import kz.torvelia.core.operations.OperationBranchDto
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.theme.OptioThemeColors
import kz.torvelia.core.utils.model.data.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Invoked with the drawer sheet's ColumnScope from inside the drawer content. Apart from
 * quickActionMessage, every input is a fixed val, so
 * a new instance is needed for the drawer to show changed titles, branches or counts.
 */
internal class MobileOperationsShellDrawerContent(
    private val moduleTitle: String,
    private val colors: OptioThemeColors,
    private val organizationTitle: String,
    private val branchContextTitle: String,
    private val availableBranches: List<OperationBranchDto>,
    private val profile: UserProfile?,
    private val blocksInteraction: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val syncIssueCount: Int,
    private val quickActionMessage: MutableState<String?>,
    private val operationsApi: OptioOperationsApi,
    private val onSessionExpired: () -> Unit,
    private val onLogout: () -> Unit,
    private val selectedBranchId: String?,
    private val branchTitle: String,
    private val syncBadge: String,
) {
    @Composable
    operator fun invoke(drawerSheetScope: ColumnScope) {
        // navigationBarsPadding keeps the bottom items, including logout, above the system
        // navigation bar.
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(moduleTitle, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Blank titles are dropped before joining, so with organization title A and a blank
            // branch context the subtitle is just A, with no stray separator.
            Text(
                listOf(organizationTitle, branchContextTitle).filter { it.isNotBlank() }.joinToString(" · "),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            // The picker appears only for two or more branches, since one branch offers no choice.
            // With zero or one branch, the all-access note appears instead when the profile can
            // manage organizations.
            if (availableBranches.size > 1) {
                Text(
                    appLocalText(AppLocalText.MobileBranchPickerTitle),
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Only the first eight branches are listed, so any further branches can't be
                // picked from here.
                availableBranches.take(8).forEach { branch ->
                    val isSelected = branch.id == selectedBranchId || branch.name == branchTitle
                    NavigationDrawerItem(
                        label = {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    listOfNotNull(branch.name, branch.code?.let { branchCode -> "[$branchCode]" }).joinToString(" "),
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    listOfNotNull(branch.city, branch.address).joinToString(" · ").ifBlank { appLocalText(AppLocalText.OpsLabelNoAddress) },
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        },
                        selected = isSelected,
                        onClick = {
                            if (!blocksInteraction) {
                                // A tap only sets the message and closes the drawer. It does not
                                // change selectedBranchId, so the highlight stays as the caller
                                // supplied it.
                                quickActionMessage.value =
                                    appLocalText(AppLocalText.MobileBranchPickerCurrent, "branch" to branch.name)
                                scope.launch { closeDrawer(drawerState) }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
            } else if (profile.canManageOrganizations()) {
                Text(
                    appLocalText(AppLocalText.MobileBranchPickerAllAccess),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            NavigationDrawerItem(
                label = { Text(syncBadge) },
                selected = syncIssueCount > 0,
                onClick = {
                    if (!blocksInteraction) {
                        quickActionMessage.value = appLocalText(AppLocalText.MobileSyncStatusOpened)
                        // The message is set synchronously, before the coroutine starts. The
                        // launched call gets the API and the session-expired callback for its
                        // refresh.
                        scope.launch { refreshSyncStatus(drawerState, operationsApi, onSessionExpired) }
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            NavigationDrawerItem(
                label = { Text(appLocalText(AppLocalText.CommonReport)) },
                selected = false,
                onClick = {
                    if (!blocksInteraction) {
                        quickActionMessage.value = appLocalText(AppLocalText.MobileReportPickerReady)
                        scope.launch { openReportPicker(drawerState) }
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            // Opens the account deletion page in the browser, then closes the drawer
            NavigationDrawerItem(
                label = { Text(appLocalText(AppLocalText.DeleteAccountTitle)) },
                selected = false,
                onClick = {
                    if (!blocksInteraction) {
                        // Unlike the other actions, this one leaves quickActionMessage unchanged.
                        // The page is opened before the drawer-closing coroutine is launched.
                        openUrl("https://api.ops-platform.example/account-deletion")
                        scope.launch { openAccountDeletion(drawerState) }
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            )
            // Logout calls onLogout directly and is not gated by blocksInteraction, so it stays
            // usable while the other actions are blocked.
            TextButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text(appLocalText(AppLocalText.LogoutButton))
            }
        }
    }
}
