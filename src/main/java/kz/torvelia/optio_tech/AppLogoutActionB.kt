/*
 * Turns the logout function into a callable that takes no arguments, so the dependencies are
 * supplied once at construction and logout can run later from a plain callback. The MutableState
 * holders are kept by reference, so logout reads and updates the same state objects as the code
 * that created this instance.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

private class AppLogoutActionB(
    private val scope: CoroutineScope,
    private val authApi: OptioAuthApi,
    private val operationsApi: OptioOperationsApi,
    private val navigator: AppNavigator,
    private val isDesktop: Boolean,
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    private val savedProfiles: MutableState<List<UserProfile>>,
) : () -> Unit {
    override fun invoke() {
        // Each argument is named, so the two SavedLoginCredentials holders, which share a type,
        // cannot be mixed up.
        logout(
            scope = scope,
            authApi = authApi,
            operationsApi = operationsApi,
            navigator = navigator,
            isDesktop = isDesktop,
            activeSavedCredentials = activeSavedCredentials,
            pinUnlockTarget = pinUnlockTarget,
            postLoginPermissionStep = postLoginPermissionStep,
            savedProfiles = savedProfiles,
        )
    }
}
