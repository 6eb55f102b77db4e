/*
 * Wraps opening a read-only support session as a (SessionDto) -> Unit callback, binding the scope,
 * navigator, operations API and session-related state holders once.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.CoroutineScope

internal class OpenReadOnlySupportSessionAction(
    private val scope: CoroutineScope,
    private val navigator: kz.torvelia.navigation.navigation.AppNavigator,
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val sessionExpiredNotice: androidx.compose.runtime.MutableState<String?>,
    private val operationsApi: kz.torvelia.core.operations.OptioOperationsApi,
) : (kz.torvelia.auth.api.SessionDto) -> Unit {
    /**
     * Not suspending: the captured scope is handed on with the session, and the state holders go
     * through by reference, so their current values are used.
     */
    override fun invoke(session: kz.torvelia.auth.api.SessionDto) {
        openReadOnlySupportSession(scope, navigator, activeSavedCredentials, pinUnlockTarget, sessionExpiredNotice, operationsApi, session)
    }
}
