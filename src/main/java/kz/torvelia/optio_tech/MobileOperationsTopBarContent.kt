/*
 * Builds the top app bar for the mobile operations screen and returns it as a composable lambda
 * that the caller places in its layout. The title shows the organization, module and branch
 * context, the navigation icon uses the drawer state, and the sync badge button asks the
 * operations API to handle session expiry.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.theme.OptioThemeColors

/**
 * The function itself is not composable, so its arguments are fixed when it runs. New values need
 * a new lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun mobileOperationsTopBarContent(
    organizationTitle: String,
    moduleTitle: String,
    branchContextTitle: String,
    colors: OptioThemeColors,
    blocksInteraction: Boolean,
    scope: CoroutineScope,
    drawerState: DrawerState,
    operationsApi: OptioOperationsApi,
    onSessionExpired: () -> Unit,
    syncBadge: String
): @Composable () -> Unit {
    return {
        TopAppBar(
            title = {
                TopAppBarTitle(
                    title = organizationTitle,
                    moduleTitle = moduleTitle,
                    branchContextTitle = branchContextTitle,
                    colors = colors
                )
            },
            navigationIcon = { NavigationIcon(blocksInteraction, scope, drawerState) },
            actions = {
                TextButton(
                    onClick = {
                        // Clicks are ignored while interaction is blocked.
                        if (!blocksInteraction) {
                            // The request runs in the caller's scope, so cancelling that scope
                            // also cancels a pending request.
                            scope.launch { operationsApi.requestSessionExpired(onSessionExpired) }
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) {
                    // The badge text is the button's only content, and heightIn keeps the button
                    // at least 48 dp tall.
                    SyncBadgeContent(syncBadge)
                }
            }
        )
    }
}
