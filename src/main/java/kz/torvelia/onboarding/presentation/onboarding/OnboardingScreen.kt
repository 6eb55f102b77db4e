/*
 * The desktop's first screen after the splash: a short welcome, the way to sign in and the way to
 * the support console.
 */
package kz.torvelia.onboarding.presentation.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kz.torvelia.core.i18n.localizedUiText

/**
 * Stateless: the screen keeps no state of its own and only passes the two taps to the caller,
 * which decides where each one leads.
 */
@Composable
fun OnboardingScreen(onGetStarted: () -> Unit, onPlatformConsole: () -> Unit) {
    // spacedBy with CenterVertically puts 16 dp between the children and centres the whole group
    // in the padded full-size column, so the block stays in the middle at any window height.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // Each localizedUiText call takes the same text in Russian, Kazakh, English and Turkish,
        // in that order, and any new string has to keep that order.
        Text(
            text = localizedUiText("Добро пожаловать в Optio", "Optio-ға қош келдіңіз", "Welcome to Optio", "Optio'ya hoş geldiniz"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = localizedUiText(
                "Заказы, склады, филиалы и команда вашей компании в одном рабочем пространстве.",
                "Компанияңыздың тапсырыстары, қоймалары, филиалдары мен командасы бір жұмыс кеңістігінде.",
                "Your company's orders, warehouses, branches and team in one workspace.",
                "Şirketinizin siparişleri, depoları, şubeleri ve ekibi tek bir çalışma alanında.",
            ),
            textAlign = TextAlign.Center,
        )
        // UI tests find the buttons by these test tags, so renaming a tag breaks any test that
        // looks it up.
        Button(onClick = onGetStarted, modifier = Modifier.testTag("onboarding_get_started")) {
            Text(localizedUiText("Начать", "Бастау", "Get started", "Başla"))
        }
        // The support console is the secondary action, drawn as a text button so that it weighs
        // less than Get started.
        TextButton(onClick = onPlatformConsole, modifier = Modifier.testTag("onboarding_console")) {
            Text(localizedUiText("Консоль платформы", "Платформа консолі", "Platform console", "Platform konsolu"))
        }
    }
}
