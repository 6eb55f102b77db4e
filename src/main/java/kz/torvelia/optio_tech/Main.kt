/*
 * Starts the desktop app: it sets the macOS application name, then builds one resizable window
 * and, on Windows with tray support, a tray icon. A single shared visibility flag ties them
 * together: the tray menu, the window's close button and the in-app close callback all write it,
 * and the Window reads it. Three coroutines started per window attach AWT behaviour: background
 * colour, macOS title-bar double-click maximizing, and focus and minimize tracking reported to
 * SessionRelockController. Each of the last two installs listeners, suspends until cancelled and
 * removes them in `finally`, so the listeners last only as long as the effect.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import java.awt.AWTEvent
import java.awt.Frame
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowStateListener
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitCancellation
import java.awt.Color as AwtColor
import java.awt.Component as AwtComponent

fun main() {
    val appDisplayName = desktopAppDisplayName()
    // Set before `application` starts, so the name is already in place when the first window is
    // created.
    System.setProperty("apple.awt.application.name", appDisplayName)
    application {
        val isMacOs = System.getProperty("os.name")?.contains("Mac", ignoreCase = true) == true
        val isWindows = System.getProperty("os.name")?.contains("Windows", ignoreCase = true) == true
        // Hiding through this flag keeps the process, the composition and the window state alive,
        // so reopening from the tray restores the same window.
        val isWindowVisible = remember { mutableStateOf(true) }
        val initialWindowState = rememberWindowState(
            width = 1280.dp,
            height = 820.dp,
        )
        val appIconRes = if (isMacOs) "platform-icons/macos/primary.png" else "icon.png"
        val appIcon = painterResource(appIconRes)

        // The same condition decides whether closing hides or exits, so a window is never hidden
        // without a tray icon to bring it back.
        if (isWindows && isTraySupported) {
            Tray(
                icon = appIcon,
                tooltip = appDisplayName,
                onAction = { isWindowVisible.value = true },
                menu = {
                    Item(
                        text = "Открыть $appDisplayName",
                        onClick = { isWindowVisible.value = true },
                    )
                    Item(
                        text = "Скрыть в трэй",
                        onClick = { isWindowVisible.value = false },
                    )
                    Separator()
                    Item(
                        text = "Выйти",
                        onClick = ::exitApplication,
                    )
                },
            )
        }

        Window(
            onCloseRequest = {
                // With a tray icon available, closing only hides the window.
                if (isWindows && isTraySupported) {
                    isWindowVisible.value = false
                } else {
                    exitApplication()
                }
            },
            state = initialWindowState,
            visible = isWindowVisible.value,
            title = appDisplayName,
            icon = appIcon,
            resizable = true,
        ) {
            // Each effect is separate because the listener-installing functions suspend forever:
            // combined into one, the code after the first `awaitCancellation` would never run.
            LaunchedEffect(window) {
                applyWindowBackground(isMacOs, window, WINDOW_TITLE_BAR_COLOR)
            }
            LaunchedEffect(window) {
                handleTitleBarDoubleClick(isMacOs, window, initialWindowState)
            }
            LaunchedEffect(window) {
                observeWindowFocus(window)
            }

            App(
                onMinimize = {
                    window.isMinimized = true
                },
                onMaximizeToggle = {
                    initialWindowState.placement =
                        if (initialWindowState.placement == WindowPlacement.Maximized) {
                            WindowPlacement.Floating
                        } else {
                            WindowPlacement.Maximized
                        }
                },
                onCloseRequest = {
                    if (isWindows && isTraySupported) {
                        isWindowVisible.value = false
                    } else {
                        exitApplication()
                    }
                },
                platform = OptioPlatform(
                    desktopAppDisplayName = appDisplayName,
                    desktopPlatformMenuFontFamily = if (isMacOs) "Lobster" else null,
                    isTitleBarEdgeToEdge = isMacOs,
                ),
            )
        }
    }
}

/**
 * Compose colour channels are floats in 0..1, which matches the float constructor of the AWT
 * colour.
 */
private fun Color.toAwtColor(): AwtColor = AwtColor(red, green, blue, alpha)

private fun applyWindowBackground(
    isMacOs: Boolean,
    window: ComposeWindow,
    titleBarColor: Color,
) {
    if (isMacOs) {
        // These client properties let the content draw under a transparent, untitled macOS title
        // bar, which is why the platform reports an edge-to-edge title bar and why double clicks
        // there are handled by hand.
        window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
        window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        window.rootPane.putClientProperty("apple.awt.draggableWindowBackground", true)
    }
    // Window, root pane and content pane all get the title-bar colour, so no differently coloured
    // layer shows through around the Compose content.
    window.background = titleBarColor.toAwtColor()
    window.rootPane.background = titleBarColor.toAwtColor()
    window.contentPane.background = titleBarColor.toAwtColor()
}

// On macOS, a double click within the top 28 px of the window toggles maximization.
private suspend fun handleTitleBarDoubleClick(
    isMacOs: Boolean,
    window: ComposeWindow,
    windowState: WindowState,
) {
    if (!isMacOs) return
    // The toolkit-wide listener sees mouse events from every window, so events from components
    // outside this window are dropped first.
    val titleBarMouseListener = AWTEventListener { event ->
        if (event !is MouseEvent) return@AWTEventListener
        val source = event.source as? AwtComponent ?: return@AWTEventListener
        if (SwingUtilities.getWindowAncestor(source) != window) return@AWTEventListener
        // Converting to window coordinates measures y from the window's top whatever component got
        // the click; for example, y=10 in a component placed at y=15 becomes 25, which is ≤ 28 and
        // counts as the title bar.
        val pointInWindow = SwingUtilities.convertPoint(source, event.point, window)
        val isInTitleBar = pointInWindow.y <= 28
        if (event.id == MouseEvent.MOUSE_CLICKED &&
            event.button == MouseEvent.BUTTON1 &&
            event.clickCount == 2 &&
            isInTitleBar
        ) {
            windowState.placement =
                if (windowState.placement == WindowPlacement.Maximized) {
                    WindowPlacement.Floating
                } else {
                    WindowPlacement.Maximized
                }
        }
    }
    Toolkit.getDefaultToolkit().addAWTEventListener(
        titleBarMouseListener,
        AWTEvent.MOUSE_EVENT_MASK,
    )
    try {
        awaitCancellation()
    } finally {
        // Without this removal the global listener would outlive the window and keep a reference
        // to it.
        Toolkit.getDefaultToolkit().removeAWTEventListener(titleBarMouseListener)
    }
}

internal suspend fun observeWindowFocus(window: ComposeWindow) {
    val focusListener = object : WindowFocusListener {
        override fun windowGainedFocus(event: WindowEvent) {
            SessionRelockController.markForegrounded()
        }

        override fun windowLostFocus(event: WindowEvent) {
            SessionRelockController.markBackgrounded()
        }
    }
    // Minimizing and restoring are also reported through state changes. A state with the ICONIFIED
    // bit set marks the app backgrounded; leaving that bit marks it foregrounded. Other changes,
    // such as maximizing, report nothing.
    val stateListener = WindowStateListener { event ->
        if (event.newState and Frame.ICONIFIED != 0) {
            SessionRelockController.markBackgrounded()
        } else if (event.oldState and Frame.ICONIFIED != 0) {
            SessionRelockController.markForegrounded()
        }
    }
    window.addWindowFocusListener(focusListener)
    window.addWindowStateListener(stateListener)
    try {
        awaitCancellation()
    } finally {
        window.removeWindowFocusListener(focusListener)
        window.removeWindowStateListener(stateListener)
    }
}
