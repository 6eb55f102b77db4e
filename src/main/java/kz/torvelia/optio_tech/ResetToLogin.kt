/*
 * Replaces the navigation stack with the Login screen through the navigator's resetTo.
 */
package kz.torvelia.optio_tech

import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen

internal fun resetToLogin(navigator: AppNavigator) {
    navigator.resetTo(Screen.Login)
}
