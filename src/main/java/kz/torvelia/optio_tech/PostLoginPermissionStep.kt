package kz.torvelia.optio_tech

/**
 * Two permission steps, declared as Notifications then Location; the enum is private to this file.
 */
private enum class PostLoginPermissionStep { Notifications, Location }
