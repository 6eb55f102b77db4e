/*
 * The session flows behind the app's callbacks: opening a signed-in profile, switching accounts,
 * logging out, changing biometric unlock, opening a read-only support session, handling an expired
 * session and relocking. Each works on the MutableState holders that App owns and the process-wide
 * access context, so every screen sees one shared session state.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.BiometricAuth
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAccessContext
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.core.i18n.OptioStringKey
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.operations.AppOperations
import kz.torvelia.core.operations.OfflineSyncQueue
import kz.torvelia.core.operations.OperationUserDto
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.OptioSessionExpiredException
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen
import kz.torvelia.navigation.navigation.routeFor

/**
 * Makes the saved credentials of [profile] the active session and shows the profile's main screen.
 * Biometric consent is asked only for credentials saved in this run (not before [appStartedAt])
 * that have a PIN and no biometric unlock yet.
 */
internal fun openLoggedInProfile(
    savedProfiles: MutableState<List<UserProfile>>,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    isDesktop: Boolean,
    navigator: AppNavigator,
    scope: CoroutineScope,
    operationsApi: OptioOperationsApi,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    appStartedAt: Long,
    profile: UserProfile,
) {
    val credentials = SavedLoginCredentialsStore.find(profile.id)
    activeSavedCredentials.value = credentials
    credentials?.let {
        OptioAccessContextHolder.set(OptioAccessContext(token = it.token, profileId = profile.id, readOnly = false))
    }
    refreshSavedProfiles(savedProfiles)
    sessionExpiredNotice.value = null
    pinUnlockTarget.value = null
    if (!isDesktop) postLoginPermissionStep.value = PostLoginPermissionStep.Notifications
    if (credentials != null &&
        BiometricAuth.isSupported &&
        hasLocalPin(credentials) &&
        !credentials.biometricUnlockEnabled &&
        credentials.savedAt >= appStartedAt
    ) {
        biometricConsentError.value = null
        biometricConsentTarget.value = credentials
    }
    scope.launch {
        OperationsBootstrapCache.refresh(operationsApi)
        OptioPushTokenBridge.registerCurrent(operationsApi)
    }
    navigator.resetTo(routeFor(profile))
}

/**
 * Switches to another saved profile: a PIN asks for unlocking first; credentials from an earlier
 * run are checked with the backend, and only the latest check's answer is applied.
 */
internal fun switchAccount(
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    scope: CoroutineScope,
    savedProfiles: MutableState<List<UserProfile>>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    savedSessionValidation: LatestSavedSessionValidation,
    authApi: OptioAuthApi,
    isDesktop: Boolean,
    operationsApi: OptioOperationsApi,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    appStartedAt: Long,
    profile: UserProfile,
) {
    if (profile.id == activeSavedCredentials.value?.profile?.id) return
    val saved = SavedLoginCredentialsStore.find(profile.id)
    if (saved == null) {
        navigator.navigate(Screen.Login)
        return
    }
    val open = {
        openLoggedInProfile(
            savedProfiles = savedProfiles,
            activeSavedCredentials = activeSavedCredentials,
            pinUnlockTarget = pinUnlockTarget,
            sessionExpiredNotice = sessionExpiredNotice,
            isDesktop = isDesktop,
            navigator = navigator,
            scope = scope,
            operationsApi = operationsApi,
            biometricConsentTarget = biometricConsentTarget,
            biometricConsentError = biometricConsentError,
            postLoginPermissionStep = postLoginPermissionStep,
            appStartedAt = appStartedAt,
            profile = profile,
        )
    }
    when {
        hasLocalPin(saved) -> pinUnlockTarget.value = saved
        saved.savedAt >= appStartedAt -> open()
        else -> {
            val ticket = savedSessionValidation.begin()
            scope.launch {
                val result = AppOperations.run(localizedUiText("Проверка сессии…", "Сессия тексерілуде…", "Checking the session…", "Oturum kontrol ediliyor…")) {
                    authApi.validateSession(saved.token)
                }
                if (!savedSessionValidation.isLatest(ticket)) return@launch
                result.onSuccess { open() }.onFailure { error ->
                    if (error is OptioSessionExpiredException) {
                        SavedLoginCredentialsStore.remove(profile.id)
                        refreshSavedProfiles(savedProfiles)
                        sessionExpiredNotice.value = appLocalText(AppLocalText.SessionExpired)
                    } else {
                        sessionExpiredNotice.value = appLocalText(AppLocalText.SessionValidationFailed)
                    }
                    navigator.navigate(Screen.Login)
                }
            }
        }
    }
}

/**
 * Unregisters the push token and logs out on the backend (failures do not keep the user signed
 * in), then ends the session here: Onboarding on the desktop, Login elsewhere.
 */
internal fun logout(
    scope: CoroutineScope,
    authApi: OptioAuthApi,
    operationsApi: OptioOperationsApi,
    navigator: AppNavigator,
    isDesktop: Boolean,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    savedProfiles: MutableState<List<UserProfile>>,
) {
    scope.launch {
        AppOperations.run(localizedUiText("Выход…", "Шығу…", "Signing out…", "Çıkış yapılıyor…")) {
            OptioPushTokenBridge.unregisterCurrent(operationsApi)
            authApi.logout()
        }
        postLoginPermissionStep.value = null
        endLocalSession(activeSavedCredentials, pinUnlockTarget, savedProfiles)
        if (isDesktop) navigateBackToOnboarding(navigator) else resetToLogin(navigator)
    }
}

/** Stores the biometric flag of the active credentials; needs active credentials with a PIN, and the sensor to turn it on. */
internal suspend fun changeBiometricUnlock(
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
    enabled: Boolean,
): Result<Unit> {
    val active = activeSavedCredentials.value?.takeIf(::hasLocalPin)
        ?: return Result.failure(IllegalStateException(appLocalText(AppLocalText.PinMissing)))
    // Turning it on needs the sensor to recognise the user first.
    if (enabled) BiometricAuth.authenticate(appLocalText(AppLocalText.BiometricReason)).onFailure { return Result.failure(it) }
    val updated = SavedLoginCredentialsStore.setBiometricUnlockEnabled(active.profile.id, enabled)
        ?: return Result.failure(IllegalStateException(appLocalText(AppLocalText.SecureStorageUnavailable)))
    activeSavedCredentials.value = updated
    if (pinUnlockTarget.value?.profile?.id == updated.profile.id) pinUnlockTarget.value = updated
    refreshSavedProfiles(savedProfiles)
    biometricConsentTarget.value = null
    biometricConsentError.value = null
    return Result.success(Unit)
}

/** A support session is read-only and never saved on this device. */
internal fun openReadOnlySupportSession(
    scope: CoroutineScope,
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    operationsApi: OptioOperationsApi,
    session: SessionDto,
) {
    OptioAccessContextHolder.set(OptioAccessContext(token = session.token, profileId = session.profile.id, readOnly = true))
    activeSavedCredentials.value = null
    pinUnlockTarget.value = null
    sessionExpiredNotice.value = null
    scope.launch {
        AppOperations.run(appLocalText(AppLocalText.MobileStateLoading)) { OperationsBootstrapCache.refresh(operationsApi) }
    }
    navigator.resetTo(routeFor(session.profile))
}

/** Ends the current, expired session and returns to Login with a notice. */
internal fun handleExpiredSession(
    navigator: AppNavigator,
    sessionExpiredNotice: MutableState<String?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
) {
    val hasQueuedWork = OfflineSyncQueue.state.value.pendingCount > 0
    sessionExpiredNotice.value =
        appLocalText(if (hasQueuedWork) AppLocalText.SessionExpiredDraftsSafe else AppLocalText.SessionExpired)
    endLocalSession(activeSavedCredentials, pinUnlockTarget, savedProfiles)
    resetToLogin(navigator)
}

/** With a PIN the session waits behind the PIN screen; without one it ends and Login opens. */
internal fun lockActiveSession(
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
) {
    val active = activeSavedCredentials.value
    if (active != null && hasLocalPin(active)) {
        pinUnlockTarget.value = active
    } else {
        endLocalSession(activeSavedCredentials, pinUnlockTarget, savedProfiles)
        resetToLogin(navigator)
    }
}

/** Forgets the active credentials and clears the session holders, the access context and the workspace. */
private fun endLocalSession(
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
) {
    activeSavedCredentials.value?.let { SavedLoginCredentialsStore.remove(it.profile.id) }
    activeSavedCredentials.value = null
    pinUnlockTarget.value = null
    OptioAccessContextHolder.set(null)
    OperationsBootstrapCache.clear()
    refreshSavedProfiles(savedProfiles)
}

private fun refreshSavedProfiles(savedProfiles: MutableState<List<UserProfile>>) {
    savedProfiles.value = SavedLoginCredentialsStore.list().map { it.profile }
}

internal fun navigateBackToOnboarding(navigator: AppNavigator) {
    navigator.resetTo(Screen.Onboarding)
}

internal fun hasLocalPin(credentials: SavedLoginCredentials): Boolean =
    !credentials.pinHash.isNullOrBlank() && !credentials.pinSalt.isNullOrBlank()

/** Takes name, role and branch from the synchronized user when it is the same user. */
internal fun UserProfile.withSynchronizedUser(user: OperationUserDto?): UserProfile =
    if (user == null || user.id != id) {
        this
    } else {
        copy(username = user.name, role = user.role.ifBlank { role }, branchId = user.branchId ?: branchId)
    }

internal fun appText(key: OptioStringKey, vararg args: Pair<String, String>): String =
    localizedUiText(key.ru, key.kk, key.en, key.tr, *args)

/** A forced policy stays until restart; otherwise each foreground event is checked once. */
internal fun shouldRefreshAppUpdatePolicy(foregroundEvent: Long, lastCheckedEvent: Long, hasForcedUpdate: Boolean): Boolean =
    !hasForcedUpdate && foregroundEvent > lastCheckedEvent

/** Only a real foreground event (above 0) with a signed-in token refreshes the workspace. */
internal fun shouldRefreshWorkspaceOnForeground(foregroundEvent: Long, token: String?): Boolean =
    foregroundEvent > 0 && !token.isNullOrBlank()
