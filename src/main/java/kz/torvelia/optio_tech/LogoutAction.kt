/*
 * Packages the logout flow as a no-argument function object. Calling it forwards the captured
 * scope, APIs, navigator and desktop flag to logout, along with the shared state for credentials,
 * PIN unlock, the post-login permission step and saved profiles.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

internal class LogoutAction(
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
    /**
     * The class holds nothing beyond its constructor values, so every call passes the same state
     * holders. Logout therefore reads and writes their current contents, not copies taken when the
     * action was built.
     */
    override fun invoke() {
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
