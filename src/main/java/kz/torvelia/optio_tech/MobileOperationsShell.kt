/*
 * The mobile operations shell that wraps a main screen off the desktop: a navigation drawer, a top
 * bar with the organization, branch and sync badge, the search and state strip over the screen's
 * content, and the quick-action strip at the bottom. Also holds the small pieces and drawer
 * actions that the shell's parts call.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.operations.AppOperations
import kz.torvelia.core.operations.OfflineSyncQueue
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.OptioSessionExpiredException
import kz.torvelia.core.theme.OptioThemeColors
import kz.torvelia.core.utils.model.data.UserProfile

/**
 * The drawer and the quick-action strip share one message holder, so a drawer action's message
 * shows above the quick actions. The branch is the bootstrap branch whose id is the profile's
 * branchId; without one the shell speaks of all branches.
 */
@Composable
internal fun MobileOperationsShell(
    profile: UserProfile,
    moduleTitle: String,
    colors: OptioThemeColors,
    operationsApi: OptioOperationsApi,
    onSessionExpired: () -> Unit,
    onLogout: () -> Unit,
    content: @Composable () -> Unit,
) {
    val bootstrapState = OperationsBootstrapCache.state.collectAsState()
    val syncState = OfflineSyncQueue.state.collectAsState().value
    val appOperationState = AppOperations.state.collectAsState()
    val readOnly = OptioAccessContextHolder.current.collectAsState().value?.readOnly == true
    val quickActionMessage = remember { mutableStateOf<String?>(null) }
    val mobileSearchQuery = remember { mutableStateOf("") }
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val bootstrap = bootstrapState.value.bootstrap
    val blocksInteraction = appOperationState.value.blocksInteraction
    val branches = bootstrap?.branches.orEmpty()
    val branch = branches.firstOrNull { it.id == profile.branchId }
    val branchTitle = branch?.name ?: appLocalText(AppLocalText.MobileAllBranches)
    val branchContextTitle = branch?.let { appLocalText(AppLocalText.MobileBranchPickerSelected, "branch" to it.name) } ?: branchTitle
    val organizationTitle = bootstrap?.organizationName?.ifBlank { null } ?: profile.organizationName
    val accessModeMessage = when {
        readOnly -> appLocalText(AppLocalText.MobileScopeAllBranchesReadOnly)
        branch != null -> appLocalText(AppLocalText.MobileScopeBranchOnly, "branch" to branch.name)
        else -> appLocalText(AppLocalText.MobileScopeSessionOnly)
    }
    val syncBadge = appLocalText(
        AppLocalText.MobileSyncBadge,
        "pending" to syncState.pendingCount.toString(),
        "issues" to syncState.issueCount.toString(),
    )
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = !blocksInteraction,
        drawerContent = {
            ModalDrawerSheet {
                MobileOperationsShellDrawerContent(
                    moduleTitle = moduleTitle,
                    colors = colors,
                    organizationTitle = organizationTitle,
                    branchContextTitle = branchContextTitle,
                    availableBranches = branches,
                    profile = profile,
                    blocksInteraction = blocksInteraction,
                    scope = scope,
                    drawerState = drawerState,
                    syncIssueCount = syncState.issueCount,
                    quickActionMessage = quickActionMessage,
                    operationsApi = operationsApi,
                    onSessionExpired = onSessionExpired,
                    onLogout = onLogout,
                    selectedBranchId = profile.branchId,
                    branchTitle = branchTitle,
                    syncBadge = syncBadge,
                )(this)
            }
        },
    ) {
        Scaffold(
            topBar = mobileOperationsTopBarContent(
                organizationTitle = organizationTitle,
                moduleTitle = moduleTitle,
                branchContextTitle = branchContextTitle,
                colors = colors,
                blocksInteraction = blocksInteraction,
                scope = scope,
                drawerState = drawerState,
                operationsApi = operationsApi,
                onSessionExpired = onSessionExpired,
                syncBadge = syncBadge,
            ),
            bottomBar = { MobileOperationsShellContent(colors = colors, quickActionMessage = quickActionMessage).Content() },
        ) { padding: PaddingValues ->
            MobileOperationsShellBody(
                mobileSearchQuery = mobileSearchQuery,
                syncIssueCount = syncState.issueCount,
                accessModeMessage = accessModeMessage,
                syncState = syncState,
                scope = scope,
                operationsApi = operationsApi,
                onSessionExpired = onSessionExpired,
                blocksInteraction = blocksInteraction,
                bootstrapState = bootstrapState,
                content = content,
                appOperationState = appOperationState,
            )(padding)
        }
    }
}

@Composable
internal fun MobileSearchFilterBar(query: String, onQueryChange: (String) -> Unit, filterSummary: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(appLocalText(AppLocalText.MobileSearchLabel)) },
            singleLine = true,
        )
        Text(filterSummary, fontSize = 12.sp)
    }
}

/**
 * One line of state, the first that applies: load error, queued operations that failed, queued
 * operations still waiting, loading, no data; then the access summary and a refresh button that is
 * disabled while a refresh runs.
 */
@Composable
internal fun MobileStateStrip(
    refreshing: Boolean,
    noData: Boolean,
    error: String?,
    accessSummary: String,
    queueIssueCount: Int,
    pendingCount: Int,
    onRefresh: () -> Unit,
) {
    val state = when {
        error != null -> appLocalText(AppLocalText.MobileStateError, "error" to error)
        queueIssueCount > 0 -> appLocalText(AppLocalText.MobileStateSyncError, "count" to queueIssueCount.toString())
        pendingCount > 0 -> appLocalText(AppLocalText.MobileStateSyncPending, "count" to pendingCount.toString())
        refreshing -> appLocalText(AppLocalText.MobileStateLoading)
        noData -> appLocalText(AppLocalText.MobileStateEmpty)
        else -> null
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            state?.let { Text(it, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            Text(accessSummary, fontSize = 12.sp)
        }
        TextButton(onClick = onRefresh, enabled = !refreshing, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(localizedUiText(ru = "Обновить", kk = "Жаңарту", en = "Refresh", tr = "Yenile"))
        }
    }
}

@Composable
internal fun MobileQuickActionButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        Text(text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The organization on the first line; module and branch context, joined by " · ", below it. */
@Composable
internal fun TopAppBarTitle(title: String, moduleTitle: String, branchContextTitle: String, colors: OptioThemeColors) {
    Column {
        Text(title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOf(moduleTitle, branchContextTitle).filter { it.isNotBlank() }.joinToString(" · "),
            color = colors.textSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Opens the drawer; disabled while an operation blocks interaction. */
@Composable
internal fun NavigationIcon(blocksInteraction: Boolean, scope: CoroutineScope, drawerState: DrawerState) {
    TextButton(
        onClick = { scope.launch { drawerState.open() } },
        enabled = !blocksInteraction,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(appLocalText(AppLocalText.MobileMenu))
    }
}

@Composable
internal fun SyncBadgeContent(syncBadge: String) {
    Text(syncBadge, fontSize = 12.sp, maxLines = 1)
}

internal suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()

/** Closes the drawer, then retries the offline queue; an expiry of this session goes to [onSessionExpired]. */
internal suspend fun refreshSyncStatus(drawerState: DrawerState, operationsApi: OptioOperationsApi, onSessionExpired: () -> Unit) {
    closeDrawer(drawerState)
    retryOfflineSyncAndCheckSession(operationsApi, onSessionExpired)
}

/** The drawer has already set the quick-action message that asks for a report; this closes the drawer. */
internal suspend fun openReportPicker(drawerState: DrawerState) = closeDrawer(drawerState)

/** The deletion page is already opened in the browser by the caller; this closes the drawer. */
internal suspend fun openAccountDeletion(drawerState: DrawerState) = closeDrawer(drawerState)

/** Reloads the bootstrap cache; a failure that is an expiry of the current session goes to [onSessionExpired]. */
internal suspend fun refreshOperations(operationsApi: OptioOperationsApi, onSessionExpired: () -> Unit) {
    OperationsBootstrapCache.refresh(operationsApi).onFailure { failure ->
        if (failure is OptioSessionExpiredException && failure.appliesToCurrentSession()) onSessionExpired()
    }
}
