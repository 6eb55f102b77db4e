/*
 * The Close and Retry button texts of the push target screen.
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.i18n.localizedUiText

internal fun closeText(): String = localizedUiText(ru = "Закрыть", kk = "Жабу", en = "Close", tr = "Kapat")

internal fun retryText(): String = localizedUiText(ru = "Повторить", kk = "Қайталау", en = "Retry", tr = "Tekrar dene")
