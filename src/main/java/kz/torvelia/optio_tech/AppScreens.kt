/*
 * The app root's own screens and dialogs: unsupported routes, the desktop access block for field
 * roles, the forced update, PIN unlock, biometric consent and the post-login permission prompt.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.AppUpdatePolicyDto
import kz.torvelia.auth.api.BiometricAuth
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.openUrl
import kz.torvelia.core.utils.model.data.UserProfile

/** After this many wrong PINs in a row the PIN is cleared and the password is needed. */
internal const val MAX_PIN_ATTEMPTS = 5

/** A centred column on the theme's surface, shared by the full-screen notices below. */
@Composable
private fun CenteredPanel(content: @Composable () -> Unit) {
    // The surface fills the whole window, so the theme's surface colour sits behind every notice
    // that uses this panel.
    Surface(modifier = Modifier.fillMaxSize()) {
        // The children sit 12 dp apart and the group is centred vertically; the 32 dp padding
        // keeps text away from the window edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/**
 * Shows the caller's title and message with a single back button; apart from the button label, all
 * text comes from the caller, and onBack is the only action offered.
 */
@Composable
internal fun UnsupportedNavigationScreen(title: String, message: String, onBack: () -> Unit) {
    CenteredPanel {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(message)
        Button(onClick = onBack, modifier = Modifier.testTag("unsupported_back")) {
            // localizedUiText takes the Russian, Kazakh, English and Turkish variants in that
            // order.
            Text(localizedUiText("Назад", "Артқа", "Back", "Geri"))
        }
    }
}

/** Field roles work from the mobile app only; the other saved profiles can still be opened here. */
@Composable
internal fun DesktopAccessBlockedScreen(
    currentUser: UserProfile,
    switchProfiles: List<UserProfile>,
    onSwitchProfile: (UserProfile) -> Unit,
    onClose: () -> Unit,
) {
    CenteredPanel {
        Text(
            localizedUiText("Нет доступа к настольному приложению", "Жұмыс үстелі қолданбасына рұқсат жоқ", "No access to the desktop app", "Masaüstü uygulamasına erişim yok"),
            style = MaterialTheme.typography.headlineSmall,
        )
        // The "{role}" placeholder in each variant is filled from currentUser.role through the
        // "role" pair.
        Text(
            localizedUiText(
                "Роль {role} работает только в мобильном приложении.",
                "{role} рөлі тек мобильді қолданбада жұмыс істейді.",
                "The role {role} works in the mobile app only.",
                "{role} rolü yalnızca mobil uygulamada çalışır.",
                "role" to currentUser.role,
            ),
        )
        // The current profile is filtered out, so the blocked profile never shows up as a switch
        // target; when it is the only saved profile, only the Close button remains.
        switchProfiles.filter { it.id != currentUser.id }.forEach { profile ->
            OutlinedButton(onClick = { onSwitchProfile(profile) }, modifier = Modifier.testTag("blocked_switch_${profile.id}")) {
                // listOfNotNull drops a null username or organization before joining, so a profile
                // without an organization shows just the username with no trailing " · ".
                Text(listOfNotNull(profile.username, profile.organizationName).joinToString(" · "))
            }
        }
        // Close only calls onClose; this screen does not change which profile is active.
        Button(onClick = onClose, modifier = Modifier.testTag("blocked_close")) {
            Text(localizedUiText("Закрыть", "Жабу", "Close", "Kapat"))
        }
    }
}

/**
 * The forced update screen has no back or close control, so opening the update link is the only
 * action it offers.
 */
@Composable
internal fun ForcedUpdateScreen(policy: AppUpdatePolicyDto) {
    CenteredPanel {
        Text(localizedUiText("Требуется обновление", "Жаңарту қажет", "Update required", "Güncelleme gerekli"), style = MaterialTheme.typography.headlineSmall)
        Text(policy.message)
        // A blank updateUrl disables the button, so openUrl is never called with an empty address.
        Button(onClick = { openUrl(policy.updateUrl) }, enabled = policy.updateUrl.isNotBlank(), modifier = Modifier.testTag("update_open")) {
            Text(localizedUiText("Обновить", "Жаңарту", "Update", "Güncelle"))
        }
    }
}

/**
 * Checks [pin] against the saved PIN of the profile. Returns null when it is right, otherwise the
 * message to show; the last allowed wrong PIN clears the PIN, so the password is needed.
 */
internal fun verifyLocalPin(profileId: String, pin: String): AppLocalText? {
    // A blank PIN is rejected before the store is consulted, so it never reaches verifyPin.
    if (pin.isBlank()) return AppLocalText.PinMissing
    if (SavedLoginCredentialsStore.verifyPin(profileId, pin)) return null
    // The counter is read after the failed verifyPin call. A profile missing from the store counts
    // as MAX_PIN_ATTEMPTS and goes straight to the lock branch.
    val attempts = SavedLoginCredentialsStore.find(profileId)?.failedPinAttempts ?: MAX_PIN_ATTEMPTS
    // With MAX_PIN_ATTEMPTS at 5, a stored count of 4 returns PinInvalid, and a count of 5 or more
    // falls through to clearing the PIN.
    if (attempts < MAX_PIN_ATTEMPTS) return AppLocalText.PinInvalid
    // Once the PIN is cleared, this profile can no longer unlock with a PIN; PinLocked tells the
    // screen to stop offering PIN entry.
    SavedLoginCredentialsStore.clearPin(profileId)
    return AppLocalText.PinLocked
}

/**
 * Asks for the PIN of [target] before its session opens. [onEndSession] serves both "forgot PIN"
 * and "log out / switch account".
 */
@Composable
internal fun PinUnlockScreen(
    target: SavedLoginCredentials,
    onUnlocked: () -> Unit,
    onEndSession: () -> Unit,
) {
    // The scope belongs to this composition, so a biometric check still running is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // All three states are keyed on the profile id, so a new target starts with an empty PIN, no
    // message and no lock.
    var pin by remember(target.profile.id) { mutableStateOf("") }
    var message by remember(target.profile.id) { mutableStateOf<String?>(null) }
    var locked by remember(target.profile.id) { mutableStateOf(false) }
    CenteredPanel {
        Text(appLocalText(AppLocalText.EnterPin), style = MaterialTheme.typography.headlineSmall)
        Text(listOfNotNull(target.profile.username, target.profile.organizationName).joinToString(" · "))
        // Input is reduced to digits and capped at four, so pasting "12a345" leaves "1234".
        OutlinedTextField(
            value = pin,
            onValueChange = { value -> pin = value.filter(Char::isDigit).take(4) },
            enabled = !locked,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.widthIn(max = 240.dp).testTag("pin_field"),
        )
        // The message slot holds errors and biometric status alike, and both are drawn in the
        // error colour.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("pin_message")) }
        // The PIN is cleared after every check, whatever the result, so each attempt starts from
        // an empty field.
        Button(
            onClick = {
                val problem = verifyLocalPin(target.profile.id, pin)
                pin = ""
                if (problem == null) onUnlocked() else {
                    // Only PinLocked sets locked. That disables the field and the button and hides
                    // the biometric option until the profile id changes, which leaves the two
                    // onEndSession buttons as the way out.
                    locked = problem == AppLocalText.PinLocked
                    message = appLocalText(problem)
                }
            },
            enabled = !locked,
            modifier = Modifier.testTag("pin_submit"),
        ) { Text(localizedUiText("Разблокировать", "Құлыпты ашу", "Unlock", "Kilidi aç")) }
        // Biometric unlock is offered only when the PIN is not locked, the saved credentials have
        // it turned on, and the platform supports it.
        if (!locked && target.biometricUnlockEnabled && BiometricAuth.isSupported) {
            OutlinedButton(onClick = {
                scope.launch {
                    // The status is set before authenticate suspends, so it stays visible while
                    // the system prompt is open.
                    message = appLocalText(AppLocalText.BiometricChecking)
                    // A success unlocks without any PIN. A failure only replaces the message and
                    // is not counted as a PIN attempt.
                    BiometricAuth.authenticate(appLocalText(AppLocalText.BiometricReason))
                        .onSuccess { onUnlocked() }
                        .onFailure { message = appLocalText(AppLocalText.BiometricFailed) }
                }
            }) { Text(appLocalText(AppLocalText.UnlockWithBiometric)) }
        }
        // Both text buttons call the same onEndSession; their separate test tags let tests tell
        // them apart.
        TextButton(onClick = onEndSession, modifier = Modifier.testTag("pin_forgot")) {
            Text(appLocalText(AppLocalText.ForgotPinLoginPassword))
        }
        // Log out and switch account share the "forgot PIN" path, since both end the session.
        TextButton(onClick = onEndSession, modifier = Modifier.testTag("pin_logout")) {
            Text(appLocalText(AppLocalText.LogoutSwitchAccount))
        }
    }
}

/** Offers biometric unlock after a sign-in with a PIN; Enable shows a failure's message. */
@Composable
internal fun BiometricConsentDialog(
    onEnable: () -> Unit,
    inProgress: Boolean,
    error: String?,
    onDismiss: () -> Unit,
) {
    // The title falls back to the unlock text when BiometricAuth.label is blank. Enable is
    // disabled while inProgress, so a second request cannot start; dismissing from outside and
    // pressing "Not now" both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(BiometricAuth.label.ifBlank { appLocalText(AppLocalText.UnlockWithBiometric) }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(appLocalText(AppLocalText.BiometricReason))
                // The caller's error appears under the reason only while it is non-null, so
                // clearing it removes the line.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = onEnable, enabled = !inProgress) {
                // The dialog does not close itself on Enable; closing is left to the caller
                // through its own state.
                Text(localizedUiText("Включить", "Қосу", "Enable", "Etkinleştir"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(localizedUiText("Не сейчас", "Қазір емес", "Not now", "Şimdi değil")) }
        },
    )
}

/**
 * The when is used as an expression without an else branch, so every PostLoginPermissionStep must
 * have a branch here or the code does not compile.
 */
internal fun permissionOnboardingCopy(step: PostLoginPermissionStep): PermissionOnboardingCopy = when (step) {
    PostLoginPermissionStep.Notifications -> PermissionOnboardingCopy(
        icon = "🔔",
        title = localizedUiText("Уведомления", "Хабарламалар", "Notifications", "Bildirimler"),
        body = localizedUiText(
            "Разрешите уведомления, чтобы узнавать о заказах и визитах.",
            "Тапсырыстар мен сапарлар туралы білу үшін хабарламаларға рұқсат беріңіз.",
            "Allow notifications to hear about orders and visits.",
            "Siparişler ve ziyaretlerden haberdar olmak için bildirimlere izin verin.",
        ),
        button = localizedUiText("Продолжить", "Жалғастыру", "Continue", "Devam"),
    )
    // Location is the last step, so its button reads "Done" rather than "Continue".
    PostLoginPermissionStep.Location -> PermissionOnboardingCopy(
        icon = "📍",
        title = localizedUiText("Геолокация", "Геолокация", "Location", "Konum"),
        body = localizedUiText(
            "Геолокация отмечает визиты к торговым точкам.",
            "Геолокация сауда нүктелеріне сапарларды белгілейді.",
            "Location marks your visits to retail outlets.",
            "Konum, satış noktalarına ziyaretlerinizi işaretler.",
        ),
        button = localizedUiText("Готово", "Дайын", "Done", "Tamam"),
    )
}

/** Shows one permission step; its button moves to the next step, and after Location to none. */
@Composable
internal fun PermissionPrompt(step: PostLoginPermissionStep, onNext: (PostLoginPermissionStep?) -> Unit) {
    // The copy is rebuilt from the step on each composition, so a new step passed in shows its own
    // texts.
    val copy = permissionOnboardingCopy(step)
    // onDismissRequest does nothing, so tapping outside or pressing back cannot skip a step; only
    // the button advances, from Notifications to Location and from Location to null.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("${copy.icon} ${copy.title}") },
        text = { Text(copy.body) },
        confirmButton = {
            Button(onClick = {
                onNext(if (step == PostLoginPermissionStep.Notifications) PostLoginPermissionStep.Location else null)
            }) { Text(copy.button) }
        },
    )
}
