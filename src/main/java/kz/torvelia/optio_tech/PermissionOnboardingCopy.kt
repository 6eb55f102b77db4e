/*
 * Groups the icon, title, body and button strings for one permission onboarding prompt.
 */
package kz.torvelia.optio_tech

internal data class PermissionOnboardingCopy(val icon: String, val title: String, val body: String, val button: String)
