/*
 * Tests that two SignalV2SessionBridge instances decrypt each other's JSON payloads once each has
 * registered the other's hello bundle under its peer id. Text encrypted for one bundle must not
 * open under another.
 */
package com.melrarix.signalbridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The v2 text session of whisper conversations: two peers that exchanged hello bundles. */
class SignalV2SessionBridgeTest {
    private val alice = SignalV2SessionBridge("room", "a1")
    private val bob = SignalV2SessionBridge("room", "b2")

    @Test
    fun peersThatExchangedBundlesReadEachOther() {
        alice.registerPeerBundle(bob.bundlePayloadForHello(), "b2")
        bob.registerPeerBundle(alice.bundlePayloadForHello(), "a1")
        assertEquals("""{"kind":"text"}""", bob.decryptPayloadJson(alice.encryptPayloadJson("""{"kind":"text"}"""), "a1"))
        assertEquals("""{"kind":"ready"}""", alice.decryptPayloadJson(bob.encryptPayloadJson("""{"kind":"ready"}"""), "b2"))
    }

    @Test
    fun sessionKeyedToAnotherBundleIsRefused() {
        // Same room and id "b2" as bob, but a separate instance, so alice's session from bob's
        // bundle doesn't match it.
        val mallory = SignalV2SessionBridge("room", "b2")
        alice.registerPeerBundle(bob.bundlePayloadForHello(), "b2")
        mallory.registerPeerBundle(alice.bundlePayloadForHello(), "a1")
        // A refused payload yields null rather than an exception.
        assertNull(mallory.decryptPayloadJson(alice.encryptPayloadJson("""{"kind":"text"}"""), "a1"))
    }
}
