/*
 * Wraps the logout step as a no-argument function object, so UI code can pass it around as a plain
 * () -> Unit callback and call it any number of times.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.CoroutineScope

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val authApi: kz.torvelia.auth.api.OptioAuthApi,
    private val operationsApi: kz.torvelia.core.operations.OptioOperationsApi,
    private val navigator: kz.torvelia.navigation.navigation.AppNavigator,
    private val isDesktop: Boolean,
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val postLoginPermissionStep: androidx.compose.runtime.MutableState<PostLoginPermissionStep>,
    private val savedProfiles: androidx.compose.runtime.MutableState<List<kz.torvelia.core.utils.model.data.UserProfile>>,
) : () -> Unit {
    /**
     * The MutableState holders are passed as objects, not as their values, so logout sees and
     * writes the state current at call time; only isDesktop stays fixed from construction.
     */
    override fun invoke() {
        logout(scope, authApi, operationsApi, navigator, isDesktop, activeSavedCredentials, pinUnlockTarget, postLoginPermissionStep, savedProfiles)
    }
}
