/*
 * Shared test setup. StubBackend runs the backend stand-in (stubs/backend.py) on a free loopback
 * port for each test, with a fresh data folder and English texts; AppTest adds the Compose rule,
 * starts App the way MainKt does and signs in through the real screens.
 */
package kz.torvelia.optio_tech

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Locale
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.core.isDesktop
import kz.torvelia.core.operations.OperationsBootstrapCache
import org.junit.Rule
import org.junit.rules.ExternalResource

/** Points the app at a running stand-in and a fresh data folder; stops the stand-in afterwards. */
class StubBackend : ExternalResource() {
    private var process: Process? = null
    lateinit var dataDir: File

    override fun before() {
        Locale.setDefault(Locale.ENGLISH)
        dataDir = Files.createTempDirectory("optio-test").toFile()
        System.setProperty("optio.data.dir", dataDir.path)
        restart()
    }

    /** (Re)starts `python3 stubs/backend.py --port <free port> [args]` and waits until it listens. */
    fun restart(vararg args: String) {
        stop()
        val port = ServerSocket(0).use { it.localPort }
        val started = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port", *args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        process = started
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "the backend stand-in did not start" }
            Thread.sleep(50)
        }
        System.setProperty("optio.backend.url", "http://127.0.0.1:$port")
    }

    private fun stop() = process?.run { destroy(); waitFor() }

    override fun after() {
        stop()
        OptioAccessContextHolder.set(null)
        OperationsBootstrapCache.clear()
        dataDir.deleteRecursively()
    }
}

/** Base of the tests that run the app: the stand-in (outer rule), the Compose rule and the steps that start and sign in. */
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = StubBackend()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** What the window buttons asked of the window, in order. */
    val windowCalls = mutableListOf<String>()

    fun startApp(platform: OptioPlatform = OptioPlatform(desktopAppDisplayName(), null, false)) = compose.setContent {
        App(
            onMinimize = { windowCalls += "minimize" },
            onMaximizeToggle = { windowCalls += "maximize" },
            onCloseRequest = { windowCalls += "close" },
            platform = platform,
        )
    }

    /** Waits (up to 15 s, for the network) until [count] nodes match. */
    fun waitFor(matcher: SemanticsMatcher, count: Int? = null) = compose.waitUntil(timeoutMillis = 15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().size.let { if (count == null) it > 0 else it == count }
    }

    fun waitTag(tag: String) = waitFor(hasTestTag(tag))

    fun waitText(text: String) = waitFor(hasText(text))

    fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /**
     * From onboarding (a phone starts on the form): Get started, the form, Sign in, and [profileId]
     * when the account has several profiles.
     */
    fun signIn(login: String, password: String, pin: String = "", profileId: String? = null) {
        if (isDesktop()) {
            waitTag("onboarding_get_started")
            click("onboarding_get_started")
        }
        waitTag("login_email")
        type("login_email", login)
        type("login_password", password)
        if (pin.isNotEmpty()) type("login_pin", pin)
        click("login_submit")
        profileId?.let { waitTag("login_profile_$it"); click("login_profile_$it") }
    }

    fun signInOwner(pin: String = "") = signIn("owner@altyn.kz", "Altyn2025!", pin, profileId = "u-erlan-altyn")
}
