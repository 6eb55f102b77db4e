/*
 * Pairs a sequence number with a numeric event id for one push-open request.
 */
package kz.torvelia.optio_tech

internal data class PushOpenRequest(val sequence: Long, val eventId: Long)
