/*
 * Checks the server's app update policy on foreground events, applies its release flags, and keeps
 * a policy that forces an update. lastUpdatePolicyCheckAt and forcedUpdatePolicy carry state
 * between calls and feed shouldRefreshAppUpdatePolicy.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kz.torvelia.auth.api.AppUpdatePolicyDto
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.core.operations.OptioReleaseFlags

internal suspend fun refreshAppUpdatePolicy(
    authApi: OptioAuthApi,
    foregroundEvent: State<Long>,
    lastUpdatePolicyCheckAt: MutableState<Long>,
    forcedUpdatePolicy: MutableState<AppUpdatePolicyDto?>,
) {
    if (!shouldRefreshAppUpdatePolicy(
            foregroundEvent = foregroundEvent.value,
            lastCheckedEvent = lastUpdatePolicyCheckAt.value,
            hasForcedUpdate = forcedUpdatePolicy.value != null,
        )
    ) return
    // The event value is stored before the request is sent, so the event counts as checked even if
    // the call fails.
    lastUpdatePolicyCheckAt.value = foregroundEvent.value
    authApi.appUpdatePolicy(
        OptioAppVersion.platform,
        OptioAppVersion.build,
        OptioAppVersion.name,
        true,
    ).onSuccess { policy ->
        OptioReleaseFlags.update(policy.releaseFlags)
        // A policy that does not force an update leaves any earlier forced policy in place.
        if (policy.forceUpdate) forcedUpdatePolicy.value = policy
    }
}
