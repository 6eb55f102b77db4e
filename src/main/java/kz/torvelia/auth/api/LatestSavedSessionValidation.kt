/*
 * Numbers the saved-session validations that account switching starts, so that only the answer
 * to the latest one is applied and an earlier, slower answer is dropped.
 */
package kz.torvelia.auth.api

import java.util.concurrent.atomic.AtomicLong

class LatestSavedSessionValidation {
    private val latest = AtomicLong()

    /** Starts a validation and returns its ticket. */
    fun begin(): Long = latest.incrementAndGet()

    /** True while no validation was started after the one holding [ticket]. */
    fun isLatest(ticket: Long): Boolean = latest.get() == ticket
}
