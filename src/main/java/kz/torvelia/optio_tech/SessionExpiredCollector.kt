/*
 * Receives session-expired exceptions from a flow. Only for the ones that apply to the current
 * session, it hands the shared navigator and Compose state holders to handleExpiredSession.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.operations.OptioSessionExpiredException
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

internal class SessionExpiredCollector(
    private val navigator: AppNavigator,
    private val sessionExpiredNotice: MutableState<String?>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val savedProfiles: MutableState<List<UserProfile>>,
) : FlowCollector<OptioSessionExpiredException> {
    /**
     * An exception for which appliesToCurrentSession returns false is dropped, so an expiry tied
     * to another session leaves navigation and all five state holders untouched.
     */
    override suspend fun emit(value: OptioSessionExpiredException) {
        if (value.appliesToCurrentSession()) {
            handleExpiredSession(navigator, sessionExpiredNotice, pinUnlockTarget, activeSavedCredentials, savedProfiles)
        }
    }
}
