/*
 * A process-wide tracker that requests a session relock after the app has spent at least fifteen
 * minutes in the background. Both flows carry the timestamp of their latest event, so each new
 * event normally changes the value and collectors see it.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kz.torvelia.core.getPlatformTimeMillis

internal object SessionRelockController {
    private const val RELOCK_AFTER_BACKGROUND_MS = 15 * 60 * 1000L

    private val _relockEvents = MutableStateFlow(0L)
    val relockEvents: StateFlow<Long> = _relockEvents.asStateFlow()

    private val _foregroundEvents = MutableStateFlow(0L)
    val foregroundEvents: StateFlow<Long> = _foregroundEvents.asStateFlow()

    private var backgroundedAt: Long? = null

    fun markBackgrounded(now: Long = getPlatformTimeMillis()) {
        backgroundedAt = now
    }

    fun markForegrounded(now: Long = getPlatformTimeMillis()) {
        _foregroundEvents.value = now

        // A foreground event without a background mark never relocks. Clearing the mark means only
        // the first foreground after a background is measured.
        val startedAt = backgroundedAt ?: return
        backgroundedAt = null

        // For example, a background at 0 and a foreground at 900000 ms triggers a relock; a
        // foreground at 899999 ms does not.
        if (now - startedAt >= RELOCK_AFTER_BACKGROUND_MS) {
            requestRelock(now)
        }
    }

    fun requestRelock(now: Long = getPlatformTimeMillis()) {
        _relockEvents.value = now
    }
}
