/*
 * Exposes logout as a no-argument () -> Unit callback with the same constructor parameters and
 * forwarding order as LogoutAction, so either can be handed to code that expects a plain function.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.CoroutineScope

internal class LogoutCallback(
    private val scope: CoroutineScope,
    private val authApi: kz.torvelia.auth.api.OptioAuthApi,
    private val operationsApi: kz.torvelia.core.operations.OptioOperationsApi,
    private val navigator: kz.torvelia.navigation.navigation.AppNavigator,
    private val isDesktop: Boolean,
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val postLoginPermissionStep: androidx.compose.runtime.MutableState<PostLoginPermissionStep?>,
    private val savedProfiles: androidx.compose.runtime.MutableState<List<kz.torvelia.core.utils.model.data.UserProfile>>,
) : () -> Unit {
    /**
     * The state holders go through by reference, so each call acts on the state current at that
     * moment; isDesktop keeps its construction-time value.
     */
    override fun invoke() {
        logout(scope, authApi, operationsApi, navigator, isDesktop, activeSavedCredentials, pinUnlockTarget, postLoginPermissionStep, savedProfiles)
    }
}
