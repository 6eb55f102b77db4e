/*
 * Relocks the active session when a relock event has been signalled and the user is past the entry
 * and sign-in screens. It passes the navigator and the shared credential, PIN-target and profile
 * state to lockActiveSession.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen

internal fun relockActiveSession(
    relockEvent: State<Long>,
    currentScreen: State<Screen>,
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
) {
    // A value of 0 or below counts as no relock event, so nothing is locked.
    if (relockEvent.value <= 0L) return
    val screen = currentScreen.value
    // Splash, Onboarding, Login, Register and PlatformConsole are excluded, so locking happens
    // only from other screens.
    if (screen !is Screen.Splash && screen !is Screen.Onboarding && screen !is Screen.Login && screen !is Screen.Register && screen !is Screen.PlatformConsole) {
        lockActiveSession(navigator, activeSavedCredentials, pinUnlockTarget, savedProfiles)
    }
}
