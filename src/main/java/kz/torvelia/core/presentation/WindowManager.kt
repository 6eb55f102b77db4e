/*
 * Hands the main screen's window buttons on to the desktop window that hosts the app.
 */
package kz.torvelia.core.presentation

class WindowManager(
    private val onMinimize: () -> Unit,
    private val onMaximizeToggle: () -> Unit,
    private val onClose: () -> Unit,
) {
    fun minimize() = onMinimize()

    /** Maximizes a normal window and restores a maximized one. */
    fun toggleMaximize() = onMaximizeToggle()

    fun close() = onClose()
}
