/*
 * Picks the desktop app name, adding a QA suffix when the QA runtime system property is true.
 */
@file:JvmName("DesktopRuntimeIdentityKt")

package kz.torvelia.optio_tech

private const val DESKTOP_QA_RUNTIME_PROPERTY = "optio.desktop.qa"

fun desktopAppDisplayName(isQaRuntime: Boolean = desktopQaRuntimeEnabled()): String =
    if (isQaRuntime) "Optio Tech QA" else "Optio Tech"

/**
 * Java's parseBoolean returns false for an unset property and for anything other than "true" in
 * any case.
 */
private fun desktopQaRuntimeEnabled(): Boolean =
    java.lang.Boolean.parseBoolean(System.getProperty(DESKTOP_QA_RUNTIME_PROPERTY))
