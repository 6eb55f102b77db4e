/*
 * A full-size overlay that dims the screen, swallows every pointer event beneath it and shows a
 * spinner with a message while a long operation runs; also the text shown for a failed call.
 */
package kz.torvelia.core.main_utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kz.torvelia.core.i18n.localizedUiText

@Composable
fun BlockingLoadingOverlay(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("blocking_overlay")
            .background(Color.Black.copy(alpha = 0.45f))
            // The overlay is the topmost sibling, so taking the events here keeps them from the
            // content below.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
        contentAlignment = Alignment.Center,
    ) {
        Card {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator()
                Text(text = message)
            }
        }
    }
}

/** The failure's own message, or a general localized one when it has none. */
internal fun failureMessage(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: localizedUiText(
        "Не удалось выполнить запрос",
        "Сұрауды орындау мүмкін болмады",
        "The request failed",
        "İstek başarısız oldu",
    )
