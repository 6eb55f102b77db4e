/*
 * The Russian, Kazakh, English and Turkish texts of every AppLocalText key, looked up by key and
 * filled in through localizedUiText.
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.i18n.localizedUiText

/**
 * Returns the text of [key] in the current language with its `{name}` placeholders filled from
 * [args]. Placeholders: BiometricAttemptsLeft, MobileStateSyncError and MobileStateSyncPending take
 * {count}; MobileSyncBadge takes {pending} and {issues}; MobileStateError takes {error};
 * MobileScopeBranchOnly, MobileBranchPickerCurrent and MobileBranchPickerSelected take {branch}.
 */
internal fun appLocalText(key: AppLocalText, vararg args: Pair<String, String>): String {
    // Destructuring a List uses its first four elements, so each branch needs at least four
    // entries: fewer throw at runtime and extra ones are ignored. The when has no else, so it
    // compiles only while it covers every key.
    val (ru, kk, en, tr) = when (key) {
        // Every list keeps the order Russian, Kazakh, English, Turkish, which must match
        // localizedUiText's parameter order; swapping two entries shows the wrong language.
        AppLocalText.PinMissing -> listOf("Введите PIN-код", "PIN-кодты енгізіңіз", "Enter the PIN", "PIN kodunu girin")
        AppLocalText.PinInvalid -> listOf("Неверный PIN-код", "PIN-код қате", "Wrong PIN", "PIN kodu yanlış")
        // Long texts are split over several lines, one language per line, but they stay the same
        // four-element list.
        AppLocalText.PinLocked -> listOf(
            "Слишком много неверных попыток. PIN-код сброшен, войдите с паролем.",
            "Қате әрекеттер тым көп. PIN-код өшірілді, құпиясөзбен кіріңіз.",
            "Too many wrong attempts. The PIN was cleared; sign in with your password.",
            "Çok fazla hatalı deneme. PIN silindi; şifrenizle giriş yapın.",
        )
        AppLocalText.SecureStorageUnavailable -> listOf(
            "Защищённое хранилище недоступно", "Қорғалған қойма қолжетімсіз", "Secure storage is unavailable", "Güvenli depolama kullanılamıyor",
        )
        AppLocalText.SessionValidationFailed -> listOf(
            "Не удалось проверить сессию. Проверьте соединение.", "Сессияны тексеру мүмкін болмады. Байланысты тексеріңіз.",
            "Could not check the session. Check the connection.", "Oturum doğrulanamadı. Bağlantıyı kontrol edin.",
        )
        // The two expiry messages differ only in the added note that unsynced work is kept. The
        // caller picks which key to use.
        AppLocalText.SessionExpired -> listOf(
            "Сессия истекла. Войдите снова.", "Сессия мерзімі аяқталды. Қайта кіріңіз.",
            "Your session has expired. Sign in again.", "Oturumunuzun süresi doldu. Tekrar giriş yapın.",
        )
        AppLocalText.SessionExpiredDraftsSafe -> listOf(
            "Сессия истекла. Войдите снова: несинхронизированные данные сохранены.",
            "Сессия мерзімі аяқталды. Қайта кіріңіз: синхрондалмаған деректер сақталды.",
            "Your session has expired. Sign in again: unsynced work is kept.",
            "Oturumunuzun süresi doldu. Tekrar giriş yapın: senkronize edilmemiş veriler korunuyor.",
        )
        // This prompt is for unlocking; PinMissing and PinInvalid are the short errors shown when
        // the entry is empty or wrong.
        AppLocalText.EnterPin -> listOf("Введите PIN-код для входа", "Кіру үшін PIN-кодты енгізіңіз", "Enter your PIN to unlock", "Kilidi açmak için PIN girin")
        AppLocalText.LogoutSwitchAccount -> listOf("Выйти / сменить аккаунт", "Шығу / аккаунтты ауыстыру", "Log out / switch account", "Çıkış / hesap değiştir")
        AppLocalText.ForgotPinLoginPassword -> listOf(
            "Забыли PIN? Войти с паролем", "PIN-кодты ұмыттыңыз ба? Құпиясөзбен кіру", "Forgot PIN? Sign in with password", "PIN'i unuttunuz mu? Şifreyle giriş",
        )
        AppLocalText.UnlockWithBiometric -> listOf("Войти по биометрии", "Биометриямен кіру", "Unlock with biometrics", "Biyometriyle aç")
        // In-progress texts here and at ServerTimeChecking, MobileFilterRefreshing and
        // MobileStateLoading end in a single ellipsis character in all four languages.
        AppLocalText.BiometricChecking -> listOf("Проверка биометрии…", "Биометрия тексерілуде…", "Checking biometrics…", "Biyometri kontrol ediliyor…")
        AppLocalText.BiometricFailed -> listOf("Биометрия не подтверждена", "Биометрия расталмады", "Biometric check failed", "Biyometrik doğrulama başarısız")
        AppLocalText.BiometricLocked -> listOf(
            "Биометрия заблокирована после неудачных попыток. Введите PIN-код.",
            "Сәтсіз әрекеттерден кейін биометрия бұғатталды. PIN-кодты енгізіңіз.",
            "Biometrics are locked after failed attempts. Enter your PIN.",
            "Başarısız denemelerden sonra biyometri kilitlendi. PIN girin.",
        )
        // BiometricLocked is the full sentence that tells the user to enter the PIN, and this key
        // is the short form of the same state.
        AppLocalText.BiometricLockedShort -> listOf("Биометрия заблокирована", "Биометрия бұғатталды", "Biometrics locked", "Biyometri kilitli")
        // The placeholder is written {count} in every language, so whichever language is current
        // finds the same name to fill.
        AppLocalText.BiometricAttemptsLeft -> listOf("Осталось попыток: {count}", "Қалған әрекет: {count}", "Attempts left: {count}", "Kalan deneme: {count}")
        // The product name is the same in all four languages; only the words around it are
        // translated.
        AppLocalText.BiometricReason -> listOf("Подтвердите вход в Optio Tech", "Optio Tech-ке кіруді растаңыз", "Confirm sign-in to Optio Tech", "Optio Tech girişini onaylayın")
        AppLocalText.ServerTimeChecking -> listOf("Проверка времени сервера…", "Сервер уақыты тексерілуде…", "Checking server time…", "Sunucu saati kontrol ediliyor…")
        AppLocalText.ServerTimeCheckFailed -> listOf(
            "Не удалось проверить время сервера", "Сервер уақытын тексеру мүмкін болмады", "Could not check the server time", "Sunucu saati kontrol edilemedi",
        )
        // This is the one key here that asks the user to change a device setting, and it follows
        // the two server-time check texts.
        AppLocalText.DeviceTimeMismatch -> listOf(
            "Время устройства расходится со временем сервера. Включите автоматическое время.",
            "Құрылғы уақыты сервер уақытымен сәйкес емес. Автоматты уақытты қосыңыз.",
            "The device time differs from the server time. Turn on automatic time.",
            "Cihaz saati sunucu saatinden farklı. Otomatik saati açın.",
        )
        // This plain label sits beside two other all-branches texts, the read-only scope and the
        // picker note, so each one can be reworded without changing the others.
        AppLocalText.MobileAllBranches -> listOf("Все филиалы", "Барлық филиалдар", "All branches", "Tüm şubeler")
        AppLocalText.MobileDrawerWorkspace -> listOf("Рабочее пространство", "Жұмыс кеңістігі", "Workspace", "Çalışma alanı")
        AppLocalText.MobileDrawerSync -> listOf("Синхронизация", "Синхрондау", "Sync", "Senkronizasyon")
        AppLocalText.MobileDrawerReports -> listOf("Отчёты", "Есептер", "Reports", "Raporlar")
        AppLocalText.MobileDrawerAccountData -> listOf("Данные аккаунта", "Аккаунт деректері", "Account data", "Hesap verileri")
        AppLocalText.MobileSyncStatusOpened -> listOf(
            "Повторяем отправку очереди синхронизации…", "Синхрондау кезегі қайта жіберілуде…", "Retrying the sync queue…", "Senkronizasyon kuyruğu yeniden gönderiliyor…",
        )
        AppLocalText.MobileReportPickerReady -> listOf("Выберите отчёт", "Есепті таңдаңыз", "Choose a report", "Bir rapor seçin")
        AppLocalText.MobileMenu -> listOf("Меню", "Мәзір", "Menu", "Menü")
        // Two placeholders in one text. With pending 3 and issues 1, the English text reads Queue
        // 3 · issues 1.
        AppLocalText.MobileSyncBadge -> listOf(
            "Очередь {pending} · ошибки {issues}", "Кезек {pending} · қате {issues}", "Queue {pending} · issues {issues}", "Kuyruk {pending} · sorun {issues}",
        )
        // These four short labels pair with the Ready keys below, which name the first choice each
        // new record needs.
        AppLocalText.MobileCreateOrder -> listOf("Заказ", "Тапсырыс", "Order", "Sipariş")
        AppLocalText.MobileCreateVisit -> listOf("Визит", "Сапар", "Visit", "Ziyaret")
        AppLocalText.MobileCreateDocument -> listOf("Документ", "Құжат", "Document", "Belge")
        AppLocalText.MobileCreatePayment -> listOf("Оплата", "Төлем", "Payment", "Ödeme")
        AppLocalText.MobileCreateOrderReady -> listOf(
            "Новый заказ: выберите клиента", "Жаңа тапсырыс: клиентті таңдаңыз", "New order: choose a customer", "Yeni sipariş: müşteri seçin",
        )
        AppLocalText.MobileCreateVisitReady -> listOf(
            "Новый визит: выберите точку", "Жаңа сапар: нүктені таңдаңыз", "New visit: choose an outlet", "Yeni ziyaret: satış noktası seçin",
        )
        AppLocalText.MobileCreateDocumentReady -> listOf(
            "Новый документ: выберите тип", "Жаңа құжат: түрін таңдаңыз", "New document: choose its type", "Yeni belge: türünü seçin",
        )
        AppLocalText.MobileCreatePaymentReady -> listOf(
            "Новая оплата: выберите контрагента", "Жаңа төлем: контрагентті таңдаңыз", "New payment: choose a counterparty", "Yeni ödeme: karşı taraf seçin",
        )
        AppLocalText.MobileSearchLabel -> listOf("Поиск", "Іздеу", "Search", "Ara")
        AppLocalText.MobileFilterAll -> listOf("Все записи", "Барлық жазбалар", "All records", "Tüm kayıtlar")
        AppLocalText.MobileFilterNeedsSync -> listOf("Требуют синхронизации", "Синхрондауды қажет етеді", "Needs sync", "Senkronizasyon gerekli")
        AppLocalText.MobileFilterRefreshing -> listOf("Обновление…", "Жаңартылуда…", "Refreshing…", "Yenileniyor…")
        // {error} is filled with the given text as is, so that text appears inside the translated
        // sentence without being translated itself.
        AppLocalText.MobileStateError -> listOf(
            "Не удалось загрузить данные: {error}", "Деректерді жүктеу мүмкін болмады: {error}", "Could not load data: {error}", "Veriler yüklenemedi: {error}",
        )
        AppLocalText.MobileStateSyncError -> listOf(
            "Ошибок синхронизации: {count}", "Синхрондау қателері: {count}", "Sync errors: {count}", "Senkronizasyon hataları: {count}",
        )
        AppLocalText.MobileStateSyncPending -> listOf(
            "Ожидают отправки: {count}", "Жіберуді күтуде: {count}", "Waiting to be sent: {count}", "Gönderilmeyi bekleyen: {count}",
        )
        AppLocalText.MobileStateLoading -> listOf("Загрузка…", "Жүктелуде…", "Loading…", "Yükleniyor…")
        AppLocalText.MobileStateEmpty -> listOf(
            "Данных пока нет. Обновите экран.", "Деректер әзірге жоқ. Экранды жаңартыңыз.", "No data yet. Refresh the screen.", "Henüz veri yok. Ekranı yenileyin.",
        )
        AppLocalText.MobileScopeAllBranchesReadOnly -> listOf(
            "Все филиалы, только просмотр", "Барлық филиалдар, тек қарау", "All branches, read-only", "Tüm şubeler, salt okunur",
        )
        // The Kazakh and Turkish texts put {branch} before the word for branch. Named placeholders
        // allow each language its own word order.
        AppLocalText.MobileScopeBranchOnly -> listOf(
            "Только филиал {branch}", "Тек {branch} филиалы", "Branch {branch} only", "Yalnızca {branch} şubesi",
        )
        AppLocalText.MobileScopeSessionOnly -> listOf(
            "Доступ по правам текущей сессии", "Ағымдағы сессия құқықтары бойынша қолжетімділік",
            "Access as granted to this session", "Bu oturuma verilen erişim",
        )
        // Russian and Kazakh share the same word here, but the list still needs four entries for
        // the destructuring.
        AppLocalText.MobileBranchPickerTitle -> listOf("Филиал", "Филиал", "Branch", "Şube")
        AppLocalText.MobileBranchPickerCurrent -> listOf("Текущий филиал: {branch}", "Ағымдағы филиал: {branch}", "Current branch: {branch}", "Geçerli şube: {branch}")
        AppLocalText.MobileBranchPickerAllAccess -> listOf(
            "Доступны все филиалы организации", "Ұйымның барлық филиалдары қолжетімді", "All branches of the organization are available", "Kuruluşun tüm şubeleri erişilebilir",
        )
        // The same applies here: a repeated word is still written out so the list has four
        // entries.
        AppLocalText.MobileBranchPickerSelected -> listOf("Филиал: {branch}", "Филиал: {branch}", "Branch: {branch}", "Şube: {branch}")
        AppLocalText.OpsLabelNoAddress -> listOf("Адрес не указан", "Мекенжай көрсетілмеген", "No address", "Adres belirtilmemiş")
        AppLocalText.CommonReport -> listOf("Отчёт", "Есеп", "Report", "Rapor")
        AppLocalText.DeleteAccountTitle -> listOf("Удалить аккаунт", "Аккаунтты жою", "Delete account", "Hesabı sil")
        // This is the last key. A new key needs its own branch here, or the exhaustive when stops
        // compiling.
        AppLocalText.LogoutButton -> listOf("Выйти", "Шығу", "Log out", "Çıkış yap")
    }
    // The four strings go on in the order they were destructured, and the spread passes the
    // caller's pairs on as localizedUiText's vararg.
    return localizedUiText(ru, kk, en, tr, *args)
}
