/*
 * Renders a bottom strip of four quick-action buttons with a one-line status message above them.
 * The caller owns quickActionMessage and passes it in. Each button click writes a localized
 * confirmation into it, and because Content reads that state while composing, the strip recomposes
 * and shows the new text. A null value hides the message entirely.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.torvelia.core.theme.OptioThemeColors

/**
 * Holds no state of its own, so any other UI sharing the same MutableState sees the messages set
 * here.
 */
class MobileOperationsShellContent(
    private val colors: OptioThemeColors,
    private val quickActionMessage: MutableState<String?>
) {
    @Composable
    fun Content() {
        // Navigation-bar padding comes before the background, so the card color is drawn only
        // above the system bar inset; the 12/8 dp inner padding is applied inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .background(colors.card)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Reading value here subscribes this composition to the state, so a click redraws this
            // text at once, replacing rather than appending to the previous message.
            quickActionMessage.value?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }
            // Each button has weight 1f, so the three 8 dp gaps are taken first and the rest is
            // split evenly; for example, a 336 dp row leaves 312 dp, or 78 dp per button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keying remember on the state object keeps the click lambda stable across
                // recompositions and rebuilds it only when a different state instance is passed
                // in.
                MobileQuickActionButton(
                    text = appLocalText(AppLocalText.MobileCreateOrder),
                    modifier = Modifier.weight(1f),
                    onClick = remember(quickActionMessage) {
                        {
                            // The confirmation text is looked up when the button is clicked, not
                            // when the strip is composed.
                            quickActionMessage.value = appLocalText(AppLocalText.MobileCreateOrderReady)
                        }
                    }
                )
                MobileQuickActionButton(
                    text = appLocalText(AppLocalText.MobileCreateVisit),
                    modifier = Modifier.weight(1f),
                    onClick = remember(quickActionMessage) {
                        {
                            quickActionMessage.value = appLocalText(AppLocalText.MobileCreateVisitReady)
                        }
                    }
                )
                MobileQuickActionButton(
                    text = appLocalText(AppLocalText.MobileCreateDocument),
                    modifier = Modifier.weight(1f),
                    onClick = remember(quickActionMessage) {
                        {
                            quickActionMessage.value = appLocalText(AppLocalText.MobileCreateDocumentReady)
                        }
                    }
                )
                // The last button follows the same pattern; all four overwrite one shared message,
                // so only the latest action is shown.
                MobileQuickActionButton(
                    text = appLocalText(AppLocalText.MobileCreatePayment),
                    modifier = Modifier.weight(1f),
                    onClick = remember(quickActionMessage) {
                        {
                            quickActionMessage.value = appLocalText(AppLocalText.MobileCreatePaymentReady)
                        }
                    }
                )
            }
        }
    }
}
