/*
 * The app icon variants, the one saved in the local settings file, and the bundled image of each.
 */
package kz.torvelia.core.main_utils

import java.io.File
import java.util.Properties
import kz.torvelia.core.platformDataDir
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

enum class AppIconOption { Light, Black, Gold, Green, Purple, Gradient, DeepBlue, Primary }

object AppIconController {
    /**
     * The option saved under the key `appIcon` in `settings.properties` of the data folder, read on
     * every call; Primary when the file, the key or a matching option is missing.
     */
    fun current(): AppIconOption {
        val file = File(platformDataDir(), "settings.properties")
        val saved = if (file.isFile) Properties().apply { file.inputStream().use { load(it) } }.getProperty("appIcon") else null
        return AppIconOption.entries.firstOrNull { it.name == saved } ?: AppIconOption.Primary
    }
}

/** The classpath image `app-icons/<option in lower case>.png`, read whole (no offset or size). */
@OptIn(InternalResourceApi::class)
fun appIconResource(option: AppIconOption): DrawableResource {
    val path = "app-icons/${option.name.lowercase()}.png"
    return DrawableResource(
        id = path,
        items = setOf(ResourceItem(qualifiers = emptySet(), path = path, offset = -1, size = -1)),
    )
}
