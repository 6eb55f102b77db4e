/*
 * Rule tests of small deciders: client build/version fallback, platform console exposure, the
 * desktop app name, email validation, language pick with placeholders and the role rules.
 */
package kz.torvelia.optio_tech

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kz.torvelia.core.access.canManageOrganizations
import kz.torvelia.core.access.canUseDesktopApp
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.optio_tech.core.utils.ValidationUtils

/**
 * Checks small pure deciders by mapping a list of inputs to a list of expected outputs, so each
 * position in an expected list matches the input at the same position. Some cases change
 * process-wide state (system properties, default locale) before calling the decider.
 */
class VersionAndValidationRulesTest {
    @Test
    fun platformValuesWinOnlyWhenSuppliedAndConsoleHidesOnlyInMobileProduction() {
        // Builds of 0 and -3 fall back to the generated 26, while 31 wins.
        assertEquals(listOf(26, 26, 31), listOf(0, -3, 31).map { resolveClientBuild(platformBuild = it, generatedBuild = 26) })
        assertEquals(listOf("1.1.0", "1.1.0", "2.0"), listOf("", "  ", "2.0").map { resolveClientVersion(platformVersion = it, generatedVersion = "1.1.0") })
        assertTrue(shouldExposePlatformConsole(isDesktop = true, environment = "production"))
        assertFalse(shouldExposePlatformConsole(isDesktop = false, environment = "production"))
        // "Production" hides the console too, so the environment match ignores case.
        assertFalse(shouldExposePlatformConsole(isDesktop = false, environment = "Production"))
        assertTrue(shouldExposePlatformConsole(isDesktop = false, environment = "qa"))
    }

    @Test
    fun desktopNameCarriesQaSuffixOnlyForTrueProperty() {
        // The property is set or cleared before each call, so "yes" and "false" give the plain
        // name and only "TRUE" adds the suffix.
        val names = listOf(null, "yes", "TRUE", "false").map { value ->
            if (value == null) System.clearProperty("optio.desktop.qa") else System.setProperty("optio.desktop.qa", value)
            desktopAppDisplayName()
        }
        assertEquals(listOf("Optio Tech", "Optio Tech", "Optio Tech QA", "Optio Tech"), names)
        // An explicit isQaRuntime gives the suffix even while the property last set is "false".
        assertEquals("Optio Tech QA", desktopAppDisplayName(isQaRuntime = true))
    }

    @Test
    fun emailNeedsAtSignAndDot() {
        // "a.b@c" passes because a dot anywhere counts, while "owner@optio" fails without one.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf("owner@optio.kz", "a.b@c", "owner.optio.kz", "owner@optio", "").map(ValidationUtils::isValidEmail),
        )
    }

    @Test
    fun textFollowsLanguageAndFillsEveryPlaceholder() {
        val texts = listOf("kk", "en", "tr", "ru", "de").map { language ->
            Locale.setDefault(Locale.forLanguageTag(language))
            // Texts come in Russian, Kazakh, English, Turkish order; {n} is filled at every
            // occurrence and the unknown {x} stays as written.
            localizedUiText("ру {n}", "қаз {n}", "en {n} {n} {x}", "tr", "n" to "5")
        }
        // German has no text of its own and gets the Russian one.
        assertEquals(listOf("қаз 5", "en 5 5 {x}", "tr", "ру 5", "ру 5"), texts)
    }

    @Test
    fun fieldRolesStayOffDesktopAndOnlyOwnersAndAdminsManage() {
        fun user(role: String) = UserProfile(id = "u", role = role)
        // Lowercase "driver" is refused like AGENT, and MANAGER may use the desktop app.
        assertEquals(listOf(false, false, true, true), listOf("AGENT", "driver", "MANAGER", "OWNER").map { canUseDesktopApp(user(it)) })
        assertEquals(listOf(true, true, false, false), listOf("OWNER", "admin", "MANAGER", "AGENT").map { user(it).canManageOrganizations() })
        // A missing profile never manages organizations.
        assertFalse((null as UserProfile?).canManageOrganizations())
    }
}
