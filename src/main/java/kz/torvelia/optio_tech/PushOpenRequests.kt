/*
 * Holds at most one pending push-open request in a StateFlow, and numbers every accepted request
 * with a rising sequence. receive validates a raw event id and replaces whatever was pending.
 * consume clears the request only if it is still the pending one, so a newer request that arrived
 * in the meantime survives.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class PushOpenRequests {
    data class State(
        val sequence: Long = 0,
        val pending: PushOpenRequest? = null,
    )

    private val state = MutableStateFlow(State())
    val requests: StateFlow<State> = state.asStateFlow()

    fun receive(rawEventId: String?): Boolean {
        // Only plain ASCII digit strings with a positive value are accepted.
        val eventId = rawEventId
            ?.takeIf { value -> value.isNotEmpty() && value.all { it in '0'..'9' } }
            ?.toLongOrNull()
            ?.takeIf { value -> value > 0 }
            ?: return false
        /**
         * Every accepted id gets a new sequence, so a repeated id still counts as a new request:
         * receiving "42" twice gives sequences 1 and 2.
         */
        state.update { value ->
            val sequence = value.sequence + 1
            State(
                sequence = sequence,
                pending = PushOpenRequest(sequence, eventId),
            )
        }
        return true
    }

    fun pending(): PushOpenRequest? = state.value.pending

    fun consume(request: PushOpenRequest) {
        state.update { value ->
            if (value.pending != request) value else value.copy(pending = null)
        }
    }
}
