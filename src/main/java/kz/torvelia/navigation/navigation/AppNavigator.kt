/*
 * The app's routes and a back stack over them. The current route is Compose state, so the root
 * recomposes when it changes.
 */
package kz.torvelia.navigation.navigation

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import kz.torvelia.core.utils.model.data.UserProfile

sealed class Screen {
    object Splash : Screen()
    object Onboarding : Screen()
    object Login : Screen()
    object Register : Screen()
    object PlatformConsole : Screen()
    object Home : Screen()
    data class DistributorMain(val profile: UserProfile) : Screen()
    data class ProducerMain(val profile: UserProfile) : Screen()
    data class StoreMain(val profile: UserProfile) : Screen()
    data class Details(val id: String) : Screen()
}

/** The main screen of a profile's account type; an unknown type has no module and goes Home. */
fun routeFor(profile: UserProfile): Screen = when (profile.accountType.uppercase()) {
    "DISTRIBUTOR" -> Screen.DistributorMain(profile)
    "PRODUCER" -> Screen.ProducerMain(profile)
    "STORE" -> Screen.StoreMain(profile)
    else -> Screen.Home
}

class AppNavigator(start: Screen) {
    // One immutable list per change, so a reader never sees a half-changed stack.
    private val stack = mutableStateOf(listOf(start))

    val currentScreen: State<Screen> = derivedStateOf { stack.value.last() }

    fun navigate(screen: Screen) {
        stack.value = stack.value + screen
    }

    /** Replaces the whole stack, so back cannot return to what was shown before. */
    fun resetTo(screen: Screen) {
        stack.value = listOf(screen)
    }

    /** Pops the current screen unless it is the last one. */
    fun back() {
        if (stack.value.size > 1) stack.value = stack.value.dropLast(1)
    }
}
