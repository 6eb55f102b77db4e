/*
 * Picks the user-facing text for the current language (Kazakh, English, Turkish, otherwise
 * Russian) and fills its {name} placeholders. OptioStringKey holds the shared texts of the app shell.
 */
package kz.torvelia.core.i18n

import java.util.Locale

/**
 * The language is read from the default locale on every call; each `name to value` pair replaces
 * every `{name}` in the chosen text.
 */
fun localizedUiText(ru: String, kk: String, en: String, tr: String, vararg args: Pair<String, String>): String {
    val text = when (Locale.getDefault().language) {
        "kk" -> kk
        "en" -> en
        "tr" -> tr
        else -> ru
    }
    return args.fold(text) { result, (name, value) -> result.replace("{$name}", value) }
}

enum class OptioStringKey(val ru: String, val kk: String, val en: String, val tr: String) {
    AppModuleMissingTitle(
        ru = "Модуль недоступен",
        kk = "Модуль қолжетімсіз",
        en = "Module unavailable",
        tr = "Modül kullanılamıyor",
    ),
    AppModuleMissingMessage(
        ru = "Этот раздел не входит в приложение. Вернитесь на стартовый экран.",
        kk = "Бұл бөлім қолданбаға кірмейді. Бастапқы экранға оралыңыз.",
        en = "This section is not part of the app. Go back to the start screen.",
        tr = "Bu bölüm uygulamada yok. Başlangıç ekranına dönün.",
    ),
    AppSectionUnavailableTitle(
        ru = "Раздел недоступен",
        kk = "Бөлім қолжетімсіз",
        en = "Section unavailable",
        tr = "Bölüm kullanılamıyor",
    ),
    AppSectionUnavailableMessage(
        ru = "Раздел «{section}» пока недоступен.",
        kk = "«{section}» бөлімі әзірге қолжетімсіз.",
        en = "The section \"{section}\" is not available yet.",
        tr = "\"{section}\" bölümü henüz kullanılamıyor.",
    ),
}
