package kz.torvelia.optio_tech

/**
 * Two permission steps, declared as Notifications then Location.
 */
internal enum class PostLoginPermissionStep { Notifications, Location }
