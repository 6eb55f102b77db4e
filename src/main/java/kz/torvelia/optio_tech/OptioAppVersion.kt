/*
 * Reports the running client's build, version, environment, commit and platform. Build and version
 * come from the platform layer when it supplies them, and otherwise from the generated constants.
 * Every property is a getter, so each read recomputes from current platform and backend state.
 * testerLabel joins these values into one line, for example "v1.1.0+26 - android - production -
 * 70b334f16587".
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.getPlatform
import kz.torvelia.core.platformBackendBaseUrl
import kz.torvelia.core.platformClientBuild
import kz.torvelia.core.platformClientVersion

object OptioAppVersion {
    val build: Int get() = resolveClientBuild(platformClientBuild(), GeneratedOptioBuildInfo.build)
    val name: String get() = resolveClientVersion(platformClientVersion(), GeneratedOptioBuildInfo.name)
    val environment: String get() = GeneratedOptioBuildInfo.environment
    val commit: String get() = GeneratedOptioBuildInfo.commit
    /**
     * Matches a substring of the lower-cased platform name, so any name containing neither
     * "android" nor "ios" is reported as desktop.
     */
    val platform: String
        get() {
            val platformName = getPlatform().name.lowercase()
            return when {
                platformName.contains("android") -> "android"
                platformName.contains("ios") -> "ios"
                else -> "desktop"
            }
        }
    private val displayedEnvironment: String
        get() = if (isLoopbackBackend(platformBackendBaseUrl())) "qa-local" else environment

    val testerLabel: String
        get() = "v$name+$build - $platform - $displayedEnvironment - $commit"

    private fun isLoopbackBackend(backendUrl: String): Boolean =
        backendUrl.startsWith("http://localhost") || backendUrl.startsWith("http://127.0.0.1")
}
