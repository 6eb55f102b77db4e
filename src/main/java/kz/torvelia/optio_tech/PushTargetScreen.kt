/*
 * Shows the record a push notification points at as a full-screen Compose view, loading it by
 * event id and rendering it as either an order document or a visit. A LaunchedEffect keyed on the
 * event id and a retry counter hands the guard and three API lookups to loadPushTarget. Its
 * outcome lands in a nullable Result that drives three states: a spinner while it is null, an
 * error message with a retry button on failure, and scrollable details on success. All visible
 * text goes through pushText, which supplies Russian, Kazakh, English and Turkish variants with
 * named placeholders.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kz.torvelia.core.PlatformBackHandler
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.operations.OptioOperationsApi

@Composable
fun PushTargetScreen(
    eventId: Long,
    api: OptioOperationsApi,
    isCurrent: () -> Boolean,
    onClose: () -> Unit
) {
    // Null means a load is in flight. The effect resets it to null at every launch, so a retry
    // shows the spinner again rather than the old error.
    var result by remember { mutableStateOf<Result<PushTarget>?>(null) }
    // Only serves as an effect key. Bumping it from 0 to 1 on retry restarts the load even though
    // eventId has not changed.
    var attempt by remember { mutableStateOf(0) }
    // The long-running effect reads the latest isCurrent lambda through this state, so a new
    // lambda instance from the caller does not restart the load.
    val currentGuard by rememberUpdatedState(isCurrent)
    // Back is always intercepted here and closes the screen, the same as the Close button.
    PlatformBackHandler(true, onClose)
    // A change in either key cancels the running coroutine and starts a fresh one. A new eventId
    // or a retry tap therefore never leaves two loads racing.
    LaunchedEffect(eventId, attempt) {
        result = null
        // The guard is wrapped in a lambda rather than passed as a value. loadPushTarget then sees
        // the current answer each time it calls it.
        val loaded = loadPushTarget(
            eventId,
            { currentGuard() },
            api::resolveNotification,
            api::getMovementDocument,
            api::getVisit
        )
        // Results that arrive after the screen stopped being current are dropped.
        if (currentGuard()) result = loaded
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(20.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            // The title and the Close button share the top row. SpaceBetween pushes the button to
            // the far edge.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(
                    pushText("Объект уведомления", "Хабарлама нысаны", "Notification item", "Bildirim öğesi"),
                    style = MaterialTheme.typography.titleLarge
                )
                TextButton(onClick = onClose) { Text(closeText()) }
            }
            // Copying the delegated state into a local lets the null and failure checks below
            // smart-cast the same snapshot.
            val loaded = result
            if (loaded == null) CircularProgressIndicator()
            else if (loaded.isFailure) {
                Text(
                    pushText(
                        "Не удалось открыть объект. Проверьте соединение и выбранную компанию/филиал. Объект мог быть удалён или доступ изменён.",
                        "Нысанды ашу мүмкін болмады. Байланысты және таңдалған компанияны/филиалды тексеріңіз. Нысан жойылған немесе рұқсат өзгерген болуы мүмкін.",
                        "Could not open the item. Check the connection and selected company/branch. The item may have been deleted or your access may have changed.",
                        "Öğe açılamadı. Bağlantıyı ve seçili şirketi/şubeyi kontrol edin. Öğe silinmiş veya erişiminiz değişmiş olabilir."
                    )
                )
                // Only changes the key. The effect above clears the result and reloads.
                Button(onClick = { attempt += 1 }) { Text(retryText()) }
            } else Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This branch is reached only when result is neither null nor a failure, so
                // getOrThrow returns the loaded target here.
                when (val target = loaded.getOrThrow()) {
                    is PushTarget.Order -> {
                        val document = target.document
                        Text(
                            pushText("Заказ №{number}", "Тапсырыс №{number}", "Order No. {number}", "Sipariş No. {number}", "number" to document.number),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(
                            pushText("Тип: {type} · Статус: {status}", "Түрі: {type} · Күйі: {status}", "Type: {type} · Status: {status}", "Tür: {type} · Durum: {status}", "type" to document.type, "status" to document.status)
                        )
                        Text(pushText("Дата: {date}", "Күні: {date}", "Date: {date}", "Tarih: {date}", "date" to document.documentDate))
                        Text(pushText("Контрагент: {name}", "Контрагент: {name}", "Counterparty: {name}", "Karşı taraf: {name}", "name" to document.counterpartyName))
                        Text(pushText("Склад: {warehouse}", "Қойма: {warehouse}", "Warehouse: {warehouse}", "Depo: {warehouse}", "warehouse" to document.warehouseName))
                        // The amount is rendered with toString, and only the tenge sign is added
                        // around it.
                        Text(pushText("Сумма: {amount} ₸", "Сома: {amount} ₸", "Amount: {amount} ₸", "Tutar: {amount} ₸", "amount" to document.amountTenge.toString()))
                        // Blank comments are skipped entirely rather than rendered as an empty
                        // line.
                        if (document.comment.isNotBlank()) Text(document.comment)
                        HorizontalDivider()
                        // Each line item takes two lines: the product name, then quantity × price
                        // = amount. All three numbers come as stored on the item and are not
                        // recomputed here.
                        document.items.forEach { item ->
                            Text("${item.productName}\n${item.quantity} × ${item.priceTenge} ₸ = ${item.amountTenge} ₸")
                        }
                    }
                    is PushTarget.Visit -> {
                        val visit = target.visit
                        Text(
                            pushText("Визит: {name}", "Сапар: {name}", "Visit: {name}", "Ziyaret: {name}", "name" to visit.counterpartyName),
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(
                            pushText("Дата: {date} · Статус: {status}", "Күні: {date} · Күйі: {status}", "Date: {date} · Status: {status}", "Tarih: {date} · Durum: {status}", "date" to visit.planDate, "status" to visit.status)
                        )
                        Text(pushText("Сотрудник: {name}", "Қызметкер: {name}", "Employee: {name}", "Çalışan: {name}", "name" to visit.employeeName))
                        if (visit.comment.isNotBlank()) Text(visit.comment)
                        // The skip reason is only shown when one was recorded.
                        if (visit.skipReason.isNotBlank()) Text(
                            pushText("Причина пропуска: {reason}", "Өткізіп алу себебі: {reason}", "Skip reason: {reason}", "Atlama nedeni: {reason}", "reason" to visit.skipReason)
                        )
                        // The order amount and the debt are always shown, even when the text
                        // fields above are hidden.
                        Text(
                            pushText("Сумма заказа: {amount} ₸", "Тапсырыс сомасы: {amount} ₸", "Order amount: {amount} ₸", "Sipariş tutarı: {amount} ₸", "amount" to visit.orderAmountTenge.toString())
                        )
                        Text(
                            pushText("Задолженность: {amount} ₸", "Берешек: {amount} ₸", "Outstanding debt: {amount} ₸", "Ödenmemiş borç: {amount} ₸", "amount" to visit.outstandingDebtTenge.toString())
                        )
                    }
                }
                // The footer sits inside the scrollable success column, so it appears under both
                // orders and visits but not in the loading or error states.
                Text(
                    pushText(
                        "Просмотр актуальных данных. Рабочие действия доступны в соответствующем разделе компании.",
                        "Өзекті деректер көрсетілуде. Жұмыс әрекеттері компанияның тиісті бөлімінде қолжетімді.",
                        "Current data is shown here. Operational actions are available in the relevant company section.",
                        "Güncel veriler gösteriliyor. Operasyonel işlemler ilgili şirket bölümünde kullanılabilir."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Forwards the four variants in a fixed order (ru, kk, en, tr) to localizedUiText. Each pair names
 * a {placeholder} used in those variants, e.g. "number" to document.number for {number}.
 */
private fun pushText(ru: String, kk: String, en: String, tr: String, vararg args: Pair<String, String>) = localizedUiText(ru, kk, en, tr, *args)
