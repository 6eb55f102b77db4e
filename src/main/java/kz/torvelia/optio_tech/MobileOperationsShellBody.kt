/*
 * Builds the mobile operations screen body inside a scaffold's inner padding. It stacks a search
 * and filter bar, a status strip and the caller's content, under a loading overlay if needed. Every
 * input comes through the constructor. The search text is the only value written back. Bootstrap
 * and app-operation data are read through State, so the screen recomposes when they change, and
 * refresh work runs in the supplied coroutine scope.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torvelia.core.main_utils.BlockingLoadingOverlay
import kz.torvelia.core.operations.AppOperationState
import kz.torvelia.core.operations.OfflineSyncState
import kz.torvelia.core.operations.OperationsBootstrapCacheState
import kz.torvelia.core.operations.OptioOperationsApi

/**
 * Holds no state of its own and is invoked as a composable with the scaffold's padding.
 */
internal class MobileOperationsShellBody(
    private val mobileSearchQuery: MutableState<String>,
    private val syncIssueCount: Int,
    private val accessModeMessage: String,
    private val syncState: OfflineSyncState,
    private val scope: CoroutineScope,
    private val operationsApi: OptioOperationsApi,
    private val onSessionExpired: () -> Unit,
    private val blocksInteraction: Boolean,
    private val bootstrapState: State<OperationsBootstrapCacheState>,
    private val content: @Composable () -> Unit,
    private val appOperationState: State<AppOperationState>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                val searchQuery = mobileSearchQuery.value
                // Keyed on the MutableState, so the same callback instance is reused across
                // recompositions and is rebuilt only if a different state holder is passed in.
                val onSearchQueryChange = remember(mobileSearchQuery) {
                    { query: String -> mobileSearchQuery.value = query }
                }
                val bootstrap = bootstrapState.value
                MobileSearchFilterBar(
                    query = searchQuery,
                    onQueryChange = onSearchQueryChange,
                    filterSummary = when {
                        // Sync issues take priority over refreshing. With syncIssueCount 2 during
                        // a refresh, the needs-sync summary is shown.
                        syncIssueCount > 0 -> appLocalText(AppLocalText.MobileFilterNeedsSync)
                        bootstrap.isRefreshing -> appLocalText(AppLocalText.MobileFilterRefreshing)
                        else -> appLocalText(AppLocalText.MobileFilterAll)
                    },
                )
                // Refresh launches refreshOperations in the given scope without waiting for it.
                // The callback is remembered on scope, operationsApi and onSessionExpired, so it
                // is rebuilt only if one of them changes.
                MobileStateStrip(
                    refreshing = bootstrap.isRefreshing,
                    noData = !bootstrap.hasData,
                    error = bootstrap.errorMessage,
                    accessSummary = accessModeMessage,
                    queueIssueCount = syncIssueCount,
                    pendingCount = syncState.pendingCount,
                    onRefresh = remember(scope, operationsApi, onSessionExpired) {
                        { scope.launch { refreshOperations(operationsApi, onSessionExpired) } }
                    },
                )
                Box(modifier = Modifier.fillMaxSize()) {
                    content()
                }
            }
            // The overlay is laid over the column only while blocksInteraction is true. A blank
            // operation message, empty or whitespace-only, falls back to the localized loading text.
            if (blocksInteraction) {
                BlockingLoadingOverlay(
                    message = appOperationState.value.message
                        .ifBlank { appLocalText(AppLocalText.MobileStateLoading) },
                )
            }
        }
    }
}
