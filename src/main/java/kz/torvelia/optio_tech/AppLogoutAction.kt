/*
 * Wraps the logout function as a no-argument callable, so a caller can hold one value and trigger
 * logout later without passing its dependencies. All nine values are captured at construction. The
 * MutableState holders are passed by reference, so logout works on the same state objects the
 * caller reads.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

internal class AppLogoutAction(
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
        // Arguments go by name, which keeps the two SavedLoginCredentials holders from being
        // swapped, since they have the same type.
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
