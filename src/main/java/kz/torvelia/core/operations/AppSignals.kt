/*
 * Small process-wide holders the app shell reads: workspace refresh requests, the release flags of
 * the latest update policy, and the blocking operation (logout, account switch, support session)
 * in progress.
 */
package kz.torvelia.core.operations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object WorkspaceRefreshSignal {
    private val counter = MutableStateFlow(0L)

    /** Grows by one on each request; App refreshes the bootstrap cache on every new value. */
    val requests: StateFlow<Long> = counter.asStateFlow()

    fun request() {
        counter.update { it + 1 }
    }
}

object OptioReleaseFlags {
    private val latest = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val flags: StateFlow<Map<String, Boolean>> = latest.asStateFlow()

    fun update(flags: Map<String, Boolean>) {
        latest.value = flags
    }
}

data class AppOperationState(val message: String = "", val blocksInteraction: Boolean = false)

object AppOperations {
    private val mutableState = MutableStateFlow(AppOperationState())
    val state: StateFlow<AppOperationState> = mutableState.asStateFlow()

    /** Shows [message] and blocks interaction while [block] runs; the earlier state returns after it. */
    suspend fun <T> run(message: String, block: suspend () -> T): T {
        val previous = mutableState.value
        mutableState.value = AppOperationState(message = message, blocksInteraction = true)
        try {
            return block()
        } finally {
            mutableState.value = previous
        }
    }
}
