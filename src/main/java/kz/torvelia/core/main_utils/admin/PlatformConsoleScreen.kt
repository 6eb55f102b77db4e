/*
 * The support console: a support engineer enters the code a customer gives and opens a read-only
 * session of that customer's account, which is handed to the caller.
 */
package kz.torvelia.core.main_utils.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.main_utils.failureMessage

/** [onAction] receives the opened session; a failure stays on this screen with its message. */
@Composable
fun PlatformConsoleScreen(onBack: () -> Unit, onAction: (SessionDto) -> Unit) {
    // Remembered so that one client serves every attempt while this screen is shown.
    val api = remember { OptioAuthApi() }
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True from the moment a request starts until it returns, whether it succeeds or fails.
    var busy by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text(
            text = localizedUiText("Консоль платформы", "Платформа консолі", "Platform console", "Platform konsolu"),
            style = MaterialTheme.typography.headlineSmall,
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text(localizedUiText("Код поддержки", "Қолдау коды", "Support code", "Destek kodu")) },
            singleLine = true,
            modifier = Modifier.width(360.dp).testTag("console_code"),
        )
        // Holds either the empty-code message or the failure text of the last request.
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("console_error")) }
        // The spinner shows for exactly as long as the button below is disabled.
        if (busy) CircularProgressIndicator()
        // Disabled while a request runs, so one code cannot open two sessions at once.
        Button(
            enabled = !busy,
            modifier = Modifier.testTag("console_submit"),
            onClick = {
                val supportCode = code.trim()
                if (supportCode.isEmpty()) {
                    // A code of only spaces trims to empty and is refused here, without calling
                    // the backend.
                    error = localizedUiText("Введите код поддержки", "Қолдау кодын енгізіңіз", "Enter the support code", "Destek kodunu girin")
                } else {
                    // An earlier error is cleared before the new attempt, so only this attempt's
                    // outcome is shown.
                    error = null
                    busy = true
                    scope.launch {
                        // The opened session goes to the caller unchanged; this screen does not
                        // set it as the current access context. On failure the typed code stays in
                        // the field for another try.
                        api.openSupportSession(supportCode)
                            .onSuccess(onAction)
                            .onFailure { error = failureMessage(it) }
                        // Reset after either outcome, including after onAction has run for a
                        // successful session.
                        busy = false
                    }
                }
            },
        ) {
            Text(localizedUiText("Открыть сессию", "Сессияны ашу", "Open session", "Oturumu aç"))
        }
        // Back is never disabled, so the user can leave while a request is still running.
        TextButton(onClick = onBack, modifier = Modifier.testTag("console_back")) {
            Text(localizedUiText("Назад", "Артқа", "Back", "Geri"))
        }
    }
}
