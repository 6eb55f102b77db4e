/*
 * A JSON list kept in one file of the app's data folder (the saved logins, the offline queue). The
 * folder is looked up on every access; a missing or unreadable file reads as an empty list.
 */
package kz.torvelia.core.operations

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kz.torvelia.core.platformDataDir

internal class JsonDataFile<T>(private val fileName: String, itemSerializer: KSerializer<T>) {
    private val serializer = ListSerializer(itemSerializer)
    private val file: File get() = File(platformDataDir(), fileName)

    @Synchronized
    fun read(): List<T> = file.takeIf { it.exists() }
        ?.let { runCatching { OptioHttp.json.decodeFromString(serializer, it.readText()) }.getOrNull() }
        ?: emptyList()

    /** Reads, changes and writes the list as one step; returns the written list. */
    @Synchronized
    fun update(change: (List<T>) -> List<T>): List<T> = change(read()).also { items ->
        file.writeText(OptioHttp.json.encodeToString(serializer, items))
    }
}
