/*
 * Texts of the roles and access screen that live outside it: the Save label and readable names for
 * the permission keys ("area.action") that role presets carry.
 */
package kz.torvelia.optio_tech.presentation.access

internal fun saveButtonLabel(): String = accessText("Сохранить", "Сақтау", "Save", "Kaydet")

/** ru, kk, en, tr names of the areas before the dot of a permission key. */
private val permissionAreas = mapOf(
    "orders" to listOf("Заказы", "Тапсырыстар", "Orders", "Siparişler"),
    "visits" to listOf("Визиты", "Сапарлар", "Visits", "Ziyaretler"),
    "documents" to listOf("Документы", "Құжаттар", "Documents", "Belgeler"),
    "payments" to listOf("Оплаты", "Төлемдер", "Payments", "Ödemeler"),
    "reports" to listOf("Отчёты", "Есептер", "Reports", "Raporlar"),
    "access" to listOf("Доступы", "Рұқсаттар", "Access", "Erişim"),
    "branches" to listOf("Филиалы", "Филиалдар", "Branches", "Şubeler"),
    "warehouses" to listOf("Склады", "Қоймалар", "Warehouses", "Depolar"),
    "employees" to listOf("Сотрудники", "Қызметкерлер", "Employees", "Çalışanlar"),
    "outlets" to listOf("Торговые точки", "Сауда нүктелері", "Outlets", "Satış noktaları"),
    "products" to listOf("Товары", "Тауарлар", "Products", "Ürünler"),
    "deliveries" to listOf("Доставки", "Жеткізулер", "Deliveries", "Teslimatlar"),
)

/** ru, kk, en, tr names of the actions after the dot of a permission key. */
private val permissionActions = mapOf(
    "read" to listOf("просмотр", "қарау", "view", "görüntüleme"),
    "write" to listOf("изменение", "өзгерту", "edit", "düzenleme"),
    "manage" to listOf("управление", "басқару", "manage", "yönetim"),
)

/**
 * "orders.write" gives "Заказы: изменение" / "Orders: edit"; a key with an unknown area or action
 * is shown with '.' and '_' as spaces and its first letter upper-cased ("stock_moves.approve" →
 * "Stock moves approve").
 */
internal fun String.friendlyPermissionName(): String {
    val area = permissionAreas[substringBefore('.')]
    val action = permissionActions[substringAfter('.', missingDelimiterValue = "")]
    if (area == null || action == null) return replace('.', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() }
    val (ru, kk, en, tr) = area.zip(action) { areaName, actionName -> "$areaName: $actionName" }
    return accessText(ru = ru, kk = kk, en = en, tr = tr)
}
