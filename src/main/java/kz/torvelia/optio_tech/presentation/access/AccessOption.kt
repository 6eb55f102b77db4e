/*
 * Holds one selectable access choice by id and title, with a subtitle that is empty by default.
 */
package kz.torvelia.optio_tech.presentation.access

internal data class AccessOption(
    val id: String,
    val title: String,
    val subtitle: String = ""
)
