/*
 * Operations waiting to be sent to the backend, kept in offline-queue.json in the data folder.
 * retryAllNow sends the pending ones; accepted operations leave the queue, rejected ones stay as
 * issues. OfflineBackgroundSyncCoordinator runs that pass when the app is in front and online.
 */
package kz.torvelia.core.operations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kz.torvelia.core.getPlatformTimeMillis

data class OfflineSyncState(val pendingCount: Int = 0, val issueCount: Int = 0)

/** One queued operation; [rejectedReason] is set once the backend has rejected it. */
@Serializable
private data class OfflineQueueEntry(val operation: QueuedOperation, val rejectedReason: String? = null)

object OfflineSyncQueue {
    private val file = JsonDataFile(fileName = "offline-queue.json", itemSerializer = OfflineQueueEntry.serializer())
    private val sending = Mutex()
    private val mutableState = MutableStateFlow(summary(file.read()))
    val state: StateFlow<OfflineSyncState> = mutableState.asStateFlow()

    private fun summary(entries: List<OfflineQueueEntry>): OfflineSyncState {
        val issues = entries.count { it.rejectedReason != null }
        return OfflineSyncState(pendingCount = entries.size - issues, issueCount = issues)
    }

    private fun update(change: (List<OfflineQueueEntry>) -> List<OfflineQueueEntry>) {
        mutableState.value = summary(file.update(change))
    }

    internal fun hasPendingWork(): Boolean = file.read().any { it.rejectedReason == null }

    /**
     * Sends every pending operation once. Other failures (e.g. no network) leave the operation
     * pending; an expired session stops the pass and is thrown.
     */
    suspend fun retryAllNow(api: OptioOperationsApi) = sending.withLock {
        mutableState.value = summary(file.read())
        for (entry in file.read().filter { it.rejectedReason == null }) {
            val result = api.sendQueuedOperation(entry.operation)
            result.exceptionOrNull()?.let { if (it is OptioSessionExpiredException) throw it }
            val answer = result.getOrNull() ?: continue
            update { entries ->
                if (answer.accepted) {
                    entries.filterNot { it.operation.id == entry.operation.id }
                } else {
                    entries.map { if (it.operation.id == entry.operation.id) it.copy(rejectedReason = answer.reason) else it }
                }
            }
        }
    }
}

object OfflineBackgroundSyncCoordinator {
    @Volatile
    private var lastRunAt: Long? = null

    /**
     * Runs one queue pass when the app is in the foreground and online, the queue has pending work
     * and at least [minIntervalMillis] passed since the last run. Never throws; returns whether the
     * pass ran (an expiry inside it is already reported on OptioSessionEvents).
     */
    suspend fun runOnce(api: OptioOperationsApi, isForeground: Boolean, isOnline: Boolean, minIntervalMillis: Long): Boolean {
        val now = getPlatformTimeMillis()
        val last = lastRunAt
        if (!isForeground || !isOnline || !OfflineSyncQueue.hasPendingWork()) return false
        if (last != null && now - last < minIntervalMillis) return false
        lastRunAt = now
        runCatching { OfflineSyncQueue.retryAllNow(api) }
        return true
    }
}
