/*
 * On a foreground event, runs one background sync pass and then requests a workspace refresh, but
 * only when shouldRefreshWorkspaceOnForeground accepts the event value and the current access
 * token.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.State
import kz.torvelia.auth.api.OptioAccessContext
import kz.torvelia.core.operations.OfflineBackgroundSyncCoordinator
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.WorkspaceRefreshSignal

internal suspend fun refreshWorkspaceOnForeground(
    operationsApi: OptioOperationsApi,
    foregroundEvent: State<Long>,
    accessContext: State<OptioAccessContext?>,
) {
    val event = foregroundEvent.value
    if (!shouldRefreshWorkspaceOnForeground(event, accessContext.value?.token)) return
    // runOnce returns before the refresh signal is raised, so the refresh request always follows
    // the sync call.
    OfflineBackgroundSyncCoordinator.runOnce(operationsApi, true, true, 0L)
    WorkspaceRefreshSignal.request()
}
