/*
 * The desktop version of the system bar setup does nothing and ignores darkIcons.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.Composable

@Composable
fun ConfigureSystemBars(darkIcons: Boolean) = Unit
