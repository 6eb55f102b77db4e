/*
 * Stores a push platform together with its token; the bridge stores the platform upper-cased and
 * the token trimmed.
 */
package kz.torvelia.optio_tech

data class OptioProviderPushToken(val platform: String, val value: String)
