/*
 * Rules for choosing version values and for deciding whether the platform console is exposed.
 */
@file:JvmName("OptioAppVersionKt")

package kz.torvelia.optio_tech

/**
 * A non-positive platform build means none was supplied, so a platform build of 0 gives the
 * generated 26.
 */
internal fun resolveClientBuild(platformBuild: Int, generatedBuild: Int): Int =
    if (platformBuild > 0) platformBuild else generatedBuild

internal fun resolveClientVersion(platformVersion: String, generatedVersion: String): String =
    platformVersion.ifBlank { generatedVersion }

/**
 * Desktop always exposes the console; other platforms do so only when the environment is not
 * "production", ignoring case.
 */
internal fun shouldExposePlatformConsole(isDesktop: Boolean, environment: String): Boolean =
    isDesktop || !environment.equals("production", ignoreCase = true)
