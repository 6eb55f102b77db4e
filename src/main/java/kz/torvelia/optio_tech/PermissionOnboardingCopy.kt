/*
 * Groups the icon, title, body and button strings for one permission onboarding prompt; private to
 * this file.
 */
package kz.torvelia.optio_tech

private data class PermissionOnboardingCopy(val icon: String, val title: String, val body: String, val button: String)
