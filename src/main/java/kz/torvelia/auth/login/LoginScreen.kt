/*
 * Sign-in with email and password, plus an optional 4-digit PIN for quick unlock later. The
 * account's profiles come back from the backend; with several the user picks one. Every profile's
 * session is saved on this device, and the chosen one becomes the current access context.
 */
package kz.torvelia.auth.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.OptioAccessContext
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.core.getPlatformTimeMillis
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.main_utils.failureMessage
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.optio_tech.core.utils.ValidationUtils

/**
 * [sessionExpiredMessage] is shown above the form when a session ended on its own. The console
 * button appears only when [showPlatformConsoleAction].
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onPlatformConsole: () -> Unit,
    showPlatformConsoleAction: Boolean,
    onProfileSelected: (UserProfile) -> Unit,
    sessionExpiredMessage: String?,
) {
    // One client for the screen's lifetime; it is remembered so that recompositions do not build a
    // new one for each request.
    val api = remember { OptioAuthApi() }
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Null means nothing to show; it is set by a failed check in signIn or a failed request, and
    // it is recomputed on every submit.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The sessions returned by a sign-in that found several profiles; while it is non-empty, the
    // profile picker below is shown.
    var sessions by remember { mutableStateOf<List<SessionDto>>(emptyList()) }

    // Saves every session of this sign-in (with the PIN when one was typed), so the other profiles
    // can be switched to later, and makes the chosen one the current session.
    fun choose(session: SessionDto, signedIn: List<SessionDto>) {
        // Each session is saved before its PIN is set because setPin only rewrites an entry that
        // already exists and returns null otherwise. Saving replaces any earlier entry for the
        // same profile, so signing in again without a PIN leaves that profile with no PIN and
        // biometric unlock off.
        signedIn.forEach { each ->
            SavedLoginCredentialsStore.save(
                SavedLoginCredentials(profile = each.profile, token = each.token, login = email.trim(), savedAt = getPlatformTimeMillis())
            )
            if (pin.isNotEmpty()) SavedLoginCredentialsStore.setPin(profileId = each.profile.id, pin = pin)
        }
        val profile = session.profile
        // The chosen session becomes the current access context before the callback runs, so the
        // screen that follows already sends this session's token.
        OptioAccessContextHolder.set(OptioAccessContext(token = session.token, profileId = profile.id, readOnly = session.readOnly))
        onProfileSelected(profile)
    }

    fun signIn() {
        // Only the first failing rule is reported. An empty PIN passes, but "123" or "12a4" fails,
        // and a valid email with an empty password gets only the password message.
        error = when {
            !ValidationUtils.isValidEmail(email.trim()) ->
                localizedUiText("Введите корректный email", "Дұрыс email енгізіңіз", "Enter a valid email", "Geçerli bir e-posta girin")
            password.isEmpty() ->
                localizedUiText("Введите пароль", "Құпиясөзді енгізіңіз", "Enter the password", "Şifreyi girin")
            pin.isNotEmpty() && !(pin.length == 4 && pin.all(Char::isDigit)) ->
                localizedUiText("PIN-код должен состоять из 4 цифр", "PIN-код 4 саннан тұруы керек", "The PIN must be 4 digits", "PIN 4 rakamdan oluşmalı")
            else -> null
        }
        if (error != null) return
        busy = true
        // The previous profile choice is cleared so that its buttons disappear while the new
        // request runs.
        sessions = emptyList()
        scope.launch {
            // The email is trimmed here and again in choose; the password is sent exactly as
            // typed.
            api.login(login = email.trim(), password = password)
                .onSuccess { found ->
                    when (found.size) {
                        // A successful answer with an empty list is shown as an error, and nothing
                        // is saved.
                        0 -> error = localizedUiText("У аккаунта нет профилей", "Аккаунтта профиль жоқ", "The account has no profiles", "Hesabın profili yok")
                        // With exactly one profile there is nothing to pick, so it is chosen at
                        // once; with more, the list waits for the user.
                        1 -> choose(session = found.single(), signedIn = found)
                        else -> sessions = found
                    }
                }
                .onFailure { error = failureMessage(it) }
            // Runs after both success and failure, so the form is usable again whichever way the
            // request ended.
            busy = false
        }
    }

    // The column scrolls so that the form and a long profile list stay reachable in a short
    // window.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = localizedUiText("Вход", "Кіру", "Sign in", "Giriş"), style = MaterialTheme.typography.headlineSmall)
        // Shown only when the caller passes a message; nothing on this screen clears it.
        sessionExpiredMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("login_expired")) }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(localizedUiText("Эл. почта", "Эл. пошта", "Email", "E-posta")) },
            singleLine = true,
            modifier = Modifier.width(360.dp).testTag("login_email"),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(localizedUiText("Пароль", "Құпиясөз", "Password", "Şifre")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(360.dp).testTag("login_password"),
        )
        // Any text is accepted while typing; the 4-digit rule is checked only when signing in.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it },
            label = {
                Text(localizedUiText("PIN-код (4 цифры, необязательно)", "PIN-код (4 сан, міндетті емес)", "PIN (4 digits, optional)", "PIN (4 rakam, isteğe bağlı)"))
            },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(360.dp).testTag("login_pin"),
        )
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("login_error")) }
        if (busy) CircularProgressIndicator()
        // Disabled while busy, so a second sign-in cannot start before the first one finishes.
        Button(onClick = ::signIn, enabled = !busy, modifier = Modifier.testTag("login_submit")) {
            Text(localizedUiText("Войти", "Кіру", "Sign in", "Giriş yap"))
        }
        if (sessions.isNotEmpty()) {
            Text(localizedUiText("Выберите профиль", "Профильді таңдаңыз", "Choose a profile", "Bir profil seçin"))
            sessions.forEach { session ->
                OutlinedButton(onClick = { choose(session = session, signedIn = sessions) }, modifier = Modifier.width(360.dp).testTag("login_profile_${session.profile.id}")) {
                    // Blank parts are left out before joining. For example, an organization name
                    // and a role with a blank account type give "name · role".
                    Text(listOf(session.profile.organizationName, session.profile.accountType, session.profile.role).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
        }
        // The console entry is offered only when the caller allows it.
        if (showPlatformConsoleAction) {
            TextButton(onClick = onPlatformConsole, modifier = Modifier.testTag("login_console")) {
                Text(localizedUiText("Консоль платформы", "Платформа консолі", "Platform console", "Platform konsolu"))
            }
        }
        TextButton(onClick = onBack, modifier = Modifier.testTag("login_back")) {
            Text(localizedUiText("Назад", "Артқа", "Back", "Geri"))
        }
    }
}
