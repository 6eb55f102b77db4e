/*
 * Rule tests of the push path: which tapped event ids become open requests, that a newer request
 * survives consuming an older one, which device tokens the bridge accepts, and how a notification
 * is turned into its order or visit (mismatches, unknown categories, a changed context).
 */
package kz.torvelia.optio_tech

import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import kz.torvelia.core.operations.OperationMovementDocumentDto
import kz.torvelia.core.operations.OperationVisitDto
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.UserNotificationDto

/**
 * Tests the push rules without any UI, using PushOpenRequests, the process-wide
 * OptioPushTokenBridge and loadPushTarget with hand-made inputs and fake loaders.
 */
class PushRulesTest {
    /**
     * Only the id varies, so two documents are equal exactly when their ids match, and the target
     * mismatch cases below rely on that.
     */
    private fun document(id: String) = OperationMovementDocumentDto(id, "N-1", "ORDER", "NEW", "2024-01-01", "Shop", "Main", 100)
    private fun visit(id: String) = OperationVisitDto(id, "Shop", "2024-01-01", "PLANNED", "Agent")

    @Test
    fun receiveAcceptsOnlyPositiveAsciiDigitsAndNumbersEachRequest() {
        val opens = PushOpenRequests()
        // Each of these inputs is rejected: null, empty, zero with or without padding, a sign, a
        // leading space, a letter, non-ASCII digits, and a twenty-digit value too large for the
        // event id.
        listOf(null, "", "0", "000", "-5", "+5", " 42", "4a", "٤٢", "99999999999999999999").forEach {
            assertEquals(false, opens.receive(it), "accepted \"$it\"")
        }
        // Rejected inputs leave the state equal to a fresh default one, so they do not use up a
        // sequence number.
        assertEquals(PushOpenRequests.State(), opens.requests.value)
        assertTrue(opens.receive("42"))
        // A repeated id is still a new request, so the two "42" receipts get sequences 1 and 2,
        // and only the latest one is pending.
        assertTrue(opens.receive("42"))
        assertEquals(PushOpenRequest(sequence = 2, eventId = 42), opens.pending())
        // Leading zeros are accepted when the value is positive, so "007" becomes event 7 with
        // sequence 3.
        assertTrue(opens.receive("007"))
        assertEquals(PushOpenRequest(sequence = 3, eventId = 7), opens.pending())
    }

    @Test
    fun consumeClearsOnlyThePendingRequest() {
        val opens = PushOpenRequests()
        opens.receive("1")
        val older = opens.pending()!!
        opens.receive("2")
        // Consuming the older request (sequence 1) must not clear the newer request (sequence 2)
        // that has replaced it.
        opens.consume(older)
        val newer = opens.pending()
        assertEquals(PushOpenRequest(sequence = 2, eventId = 2), newer)
        opens.consume(newer!!)
        assertNull(opens.pending())
        // The counter keeps its value after the last consume, so the next receipt gets sequence 3
        // rather than starting again.
        assertEquals(2, opens.requests.value.sequence)
        opens.receive("3")
        assertEquals(3, opens.pending()?.sequence)
    }

    /** One test: the bridge is process-wide, and "no token yet" must be seen before any update. */
    @Test
    fun bridgeRegistersNothingWithoutTokenAndAcceptsOnlyWellFormedTokens() = runTest {
        // Port 9 on loopback is used as a backend address where no answer is expected.
        System.setProperty("optio.backend.url", "http://127.0.0.1:9")
        val api = OptioOperationsApi()
        // Before any token is set, register fails with IllegalStateException, while unregister
        // succeeds and reports NO_TOKEN.
        assertIs<IllegalStateException>(OptioPushTokenBridge.registerCurrent(api).exceptionOrNull())
        assertEquals(mapOf("status" to "NO_TOKEN"), OptioPushTokenBridge.unregisterCurrent(api).getOrNull())
        val bridge = OptioPushTokenBridge
        val t20 = "a".repeat(20)
        // Each of these updates is rejected, so the token stays null: an unknown platform, 19
        // characters once trimmed, 4097 characters, and a token with an inner space or tab.
        bridge.updateToken("WEB", t20)
        bridge.updateToken("ANDROID", " ${"b".repeat(19)} ")
        bridge.updateToken("ANDROID", "a".repeat(4097))
        bridge.updateToken("IOS", "abcdefghij klmnopqrstu")
        bridge.updateToken("IOS", "abcdefghij\tklmnopqrstu")
        assertNull(bridge.token.value)
        // The platform and token are trimmed and the platform is upper-cased, so this is stored as
        // ANDROID with the 20-character token.
        bridge.updateToken(" android ", "  $t20\n")
        assertEquals(OptioProviderPushToken("ANDROID", t20), bridge.token.value)
        // 4096 characters is still accepted, and a later valid update replaces the earlier token.
        bridge.updateToken("ios", "c".repeat(4096))
        assertEquals(OptioProviderPushToken("IOS", "c".repeat(4096)), bridge.token.value)
        // A rejected update keeps the previous token instead of clearing it.
        bridge.updateToken("ANDROID", "short")
        assertEquals("IOS", bridge.token.value?.platform)
    }

    @Test
    fun loadPushTargetFollowsCategoryAndRejectsMismatches() = runTest {
        // Every loader is faked, and docId and visitId default to the entity id, so a mismatch
        // only appears when a test passes another id.
        suspend fun load(event: UserNotificationDto, docId: String = event.entityId, visitId: String = event.entityId) =
            loadPushTarget(
                eventId = 7,
                isCurrent = { true },
                resolve = { Result.success(event) },
                order = { Result.success(document(docId)) },
                visit = { Result.success(visit(visitId)) },
            )
        assertEquals(PushTarget.Order(document("d1")), load(UserNotificationDto(7, "ORDERS", "d1")).getOrNull())
        assertEquals(PushTarget.Visit(visit("v1")), load(UserNotificationDto(7, "VISITS", "v1")).getOrNull())
        // In order, these cases are: a notification id of 8 instead of the requested 7, an order
        // with another id, a visit with another id, and a category that is neither ORDERS nor
        // VISITS.
        val failures = listOf(
            load(UserNotificationDto(8, "ORDERS", "d1")),
            load(UserNotificationDto(7, "ORDERS", "d1"), docId = "d2"),
            load(UserNotificationDto(7, "VISITS", "v1"), visitId = "v2"),
            load(UserNotificationDto(7, "PAYMENTS", "p1")),
        ).map { it.exceptionOrNull()?.message }
        assertEquals(
            listOf("Notification response mismatch", "Notification target mismatch", "Notification target mismatch", "Unsupported notification category"),
            failures,
        )
        val offline = Exception("offline")
        // A resolve failure is returned unchanged, and the order and visit loaders are never
        // called.
        val failed = loadPushTarget(7, { true }, { Result.failure(offline) }, { error("not reached") }, { error("not reached") })
        assertEquals(offline, failed.exceptionOrNull())
    }

    @Test
    fun loadPushTargetDropsResultsOfAChangedContext() = runTest {
        // Counts resolve calls to show that a context which is already stale at the start stops
        // before resolving.
        var resolved = 0
        assertFailsWith<CancellationException> {
            // With isCurrent false from the start, the call throws CancellationException and
            // resolve never runs.
            loadPushTarget(7, { false }, { resolved++; Result.success(UserNotificationDto(7, "ORDERS", "d1")) }, { Result.success(document("d1")) }, { Result.success(visit("v1")) })
        }
        assertEquals(0, resolved)
        var current = true
        assertFailsWith<CancellationException> {
            // The order loader makes the context stale, so its successful result is still dropped
            // with CancellationException.
            loadPushTarget(7, { current }, { Result.success(UserNotificationDto(7, "ORDERS", "d1")) }, { current = false; Result.success(document("d1")) }, { Result.success(visit("v1")) })
        }
        current = true
        assertFailsWith<CancellationException> {
            // A stale context also overrides a failure: the offline error is not returned and
            // CancellationException is thrown instead.
            loadPushTarget(7, { current }, { current = false; Result.failure(Exception("offline")) }, { Result.success(document("d1")) }, { Result.success(visit("v1")) })
        }
    }
}
