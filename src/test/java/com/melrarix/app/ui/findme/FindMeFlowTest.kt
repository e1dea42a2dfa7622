/*
 * Each test prepares Anna and Bob on the StandInServer and writes Anna's session into the app's
 * preferences. It then launches MainActivity, opens FindMe from the profile tab through findMe and
 * drives it by test tags. Bob never runs the app and acts only over REST with his own token.
 * Results are checked on the server, in the app's AppContainer stores, in Robolectric's Bluetooth,
 * permission and clipboard shadows, and by decoding the drawn QR code with ZXing.
 */
package com.melrarix.app.ui.findme

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.testing.StandInServer
import com.melrarix.app.ui.profile.ProfileL10n
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** FindMe from the profile tab against the stand-in server. Bob acts over REST. */
@RunWith(RobolectricTestRunner::class)
class FindMeFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    /**
     * Bob's token is used both for his REST actions and to read the requests he has received.
     */
    private lateinit var bobToken: String
    /**
     * Bob's handshake code, fetched once in setup; the Token-mode tests enter it or show it as a
     * QR.
     */
    private lateinit var bobCode: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Runs inside the server rule, so the server is up before the app is pointed at it and
            // the accounts are made.
            server.pointAppAt(context)
            token = server.createAccount("anna@example.com", "secret-1", deviceId = DEVICE)
            server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
            bobToken = server.createAccount("bob@example.com", "secret-1")
            server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bobToken)
            bobCode = server.post("/api/auth/handshake-code", token = bobToken).get("code").asString
            // commit writes synchronously, so the device id and Anna's token are stored before the
            // compose rule and any activity start.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).putString("auth_token", token).commit()
        }
    }

    /**
     * Order: server, then accounts and session, then compose.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    /**
     * NATIVE graphics mode makes drawing the decor view produce real pixels, which the QR decode
     * below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ownProfileLinkIsShownAsQrAndCopied() = findMe { scenario ->
        val bounds = compose.onNodeWithTag("findme_qr").performScrollTo().fetchSemanticsNode().boundsInWindow
        // Assigned inside onActivity, which runs on the main thread before it returns.
        lateinit var qr: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // The node's window bounds crop the screenshot down to the QR alone.
            qr = Bitmap.createBitmap(screen, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        }
        // getPixels fills ARGB values row by row, the layout RGBLuminanceSource takes.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("https://profile-link.example/anna", decoded)
        compose.onNodeWithTag("findme_copy_link").performScrollTo().performClick()
        // The copy button's text is read back from the system clipboard, which must hold the same
        // link the QR encodes.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
        assertEquals("https://profile-link.example/anna", clip.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrSeenByTheCameraOnceAllowedSendsAContactRequest() = findMe { scenario ->
        // The tester's picture for the camera stand-in: Bob's code as a QR.
        File(context.filesDir, "camera-stand-in.png").outputStream().use { qrCodeBitmap(bobCode).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithTag("findme_mode_Token").performClick()
        compose.onNodeWithTag("findme_scan").performScrollTo().performClick()
        // The camera stays off until the user allows it; the system's answer is given as a user would.
        compose.onNodeWithTag("findme_allow_camera").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Both steps are needed: the grant makes later permission checks pass, and the result
            // call delivers the answer to the activity's callback.
            shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        await("findme_code_input")
        // The scanned code lands in the input field unchanged.
        compose.onNodeWithTag("findme_code_input").assertTextEquals(bobCode)
        compose.onNodeWithTag("findme_send").performScrollTo().performClick()
        // Sending opens a choice of chat type; cloud sends a plain request, which Bob sees as one
        // entry.
        compose.onNodeWithTag("findme_chat_type_cloud").performScrollTo().performClick()
        await("findme_notice")
        compose.onNodeWithTag("findme_notice").assertTextEquals(FindMeL10n.requestSent())
        assertEquals(1, server.get("/api/phone-requests", bobToken).getAsJsonArray("requests").size())
    }

    @Test
    fun nearbySaysWhenBluetoothIsOffAndWhenOnScansAndAdvertisesWithinALegacyPacket() {
        // First launch with the adapter off; the nearby status must say so.
        findMe {
            await("findme_nearby")
            assertEquals("Bluetooth недоступен", textOf("findme_nearby"))
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter.enable()
        // A second launch with Bluetooth on, since the status is read when the section opens.
        findMe {
            await("findme_nearby")
            compose.waitUntil(5_000) { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size == 1 }
            // The advertisement fits the 31 bytes of a legacy packet, so it is accepted and no error shows.
            compose.waitForIdle()
            assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
            assertEquals(FindMeL10n.nearbyState(ProfileNearbyService.State.ACTIVE), textOf("findme_nearby"))
        }
        // Leaving the section stops the scan.
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun nearbyPeerShowsAndIsFollowedFromTheirProfile() {
        val bobId = server.get("/api/auth/me", bobToken).getAsJsonObject("user").get("id").asInt
        val adapter = BluetoothAdapter.getDefaultAdapter().apply { enable() }
        findMe {
            // The scan must be running before a result can be delivered to its callback.
            compose.waitUntil(5_000) { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size == 1 }
            // Bob's phone advertises the service data: version 1, his id, a session token.
            val uuid = ByteBuffer.allocate(16).putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array()
            // The length byte 24 covers 1 type byte, 16 UUID bytes and a 7-byte payload: 1 version
            // byte, a 4-byte id and a 2-byte token.
            val record = byteArrayOf(24, 0x21) + uuid.reversedArray() + ByteBuffer.allocate(7).put(1).putInt(bobId).putShort(0x1234).array()
            // The result is passed straight into the app's scan callback, as if Bob's phone had
            // been heard.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -40, 0),
            )
            // runCatching makes the assertion a polled condition: it retries until the row shows
            // Bob's name.
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("findme_nearby_user_$bobId").assertTextEquals(FindMeL10n.nearbyUser("Bob")) }.isSuccess }
            compose.onNodeWithTag("findme_nearby_user_$bobId").performScrollTo().performClick()
            await("findme_nearby_tab_Reposts")
            compose.onNodeWithTag("findme_nearby_follow").performClick()
            // After the follow, Bob's followers line must read 1, and the server confirms Anna
            // follows him.
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("findme_nearby_followers").assertTextEquals("1 ${ProfileL10n.followers()}") }.isSuccess }
            assertEquals(true, server.get("/api/users/$bobId/stats", token).get("isFollowing").asBoolean)
        }
    }

    @Test
    fun ownCodeIsShownAndAutoAcceptIsSaved() = findMe {
        compose.onNodeWithTag("findme_mode_Token").performClick()
        // Anna has no code until the screen asks for one, so the test waits for the server to hold
        // it before comparing it with the screen.
        compose.waitUntil(15_000) { !server.get("/api/auth/handshake-code", token).get("code").isJsonNull }
        val code = server.get("/api/auth/handshake-code", token).get("code").asString
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("findme_code").assertTextEquals(code) }.isSuccess }
        compose.onNodeWithTag("findme_auto_accept").performScrollTo().performClick()
        compose.waitUntil(15_000) { server.get("/api/auth/me", token).getAsJsonObject("user").get("autoAcceptHandshakeRequests").asBoolean }
        // Bob reaching Anna by her code now gets the chat at once.
        val reply = server.post("/api/phone-requests", mapOf("handshakeCode" to code), bobToken)
        // With auto-accept on, Bob's request gets a group id at once instead of waiting for
        // approval.
        assertFalse(reply.get("groupId").isJsonNull)
    }

    @Test
    fun chatFromSomeonesCodeIsCreatedWhenTheyAutoAccept() = findMe {
        // Bob turns auto-accept on himself, so Anna's request creates the chat at once.
        server.put("/api/auth/handshake-auto-accept", mapOf("enabled" to true), bobToken)
        compose.onNodeWithTag("findme_mode_Token").performClick()
        // SetText replaces the field's whole text in one step rather than typing it.
        compose.onNodeWithTag("findme_code_input").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(bobCode)) }
        compose.onNodeWithTag("findme_send").performScrollTo().performClick()
        compose.onNodeWithTag("findme_chat_type_cloud").performScrollTo().performClick()
        await("findme_notice")
        compose.onNodeWithTag("findme_notice").assertTextEquals(FindMeL10n.chatCreated())
    }

    @Test
    fun protectedChatFromSomeonesCodeSendsTheRoomSealedToTheirKey() = findMe {
        val bobId = server.get("/api/auth/me", bobToken).getAsJsonObject("user").get("id").asInt
        // The same crypto object makes Bob's key here and decrypts his invite below.
        val crypto = AppContainer.from(context).tokenE2EInviteCrypto
        server.put("/api/whisper/bootstrap-key", mapOf("publicKey" to crypto.ensureBootstrapPublicKey(bobId)), bobToken)
        compose.onNodeWithTag("findme_mode_Token").performClick()
        compose.onNodeWithTag("findme_code_input").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(bobCode)) }
        compose.onNodeWithTag("findme_send").performScrollTo().performClick()
        // ZERO_STORE is picked before e2e; the room is later expected with ONLINE_ONLY delivery.
        compose.onNodeWithTag("findme_chat_type_mode_ZERO_STORE").performScrollTo().performClick()
        compose.onNodeWithTag("findme_chat_type_e2e").performScrollTo().performClick()
        await("findme_notice")
        compose.onNodeWithTag("findme_notice").assertTextEquals(FindMeL10n.e2eChatCreated())
        // Bob's request carries the room sealed to his key; Anna holds the same room, protected.
        val request = server.get("/api/phone-requests", bobToken).getAsJsonArray("requests").single().asJsonObject
        assertEquals("E2E", request.get("chatMode").asString)
        // Decrypting with Bob's id proves the token was sealed to the key registered for him.
        val invite = crypto.decrypt(request.get("e2eInviteToken").asString, bobId)
        // Anna's store holds the room under the invite's id, with the same secret.
        val room = AppContainer.from(context).whisperRoomStore.room(invite.rid)!!
        assertEquals(invite.secret, room.secret)
        assertEquals(AnonRoomDeliveryMode.ONLINE_ONLY, room.deliveryMode)
        assertEquals(true, room.isProtected)
    }

    @Test
    fun whisperChatByQrPairingTakesZeroStoreIfThePeerAskedForIt() = findMe {
        compose.onNodeWithTag("findme_mode_Token").performClick()
        compose.onNodeWithTag("findme_whisper").performScrollTo().performClick()
        // The shown payload is colon-separated; the second field is Anna's seed.
        val annaSeed = textOf("findme_whisper_payload").split(':')[1]
        compose.onNodeWithTag("findme_whisper_scan").performScrollTo().performClick()
        // The scanned text has the same shape: prefix, Bob's seed and the mode he asked for.
        compose.onNodeWithTag("findme_scanner_input").performTextInput("whisper-pair:bob-seed:ZERO_STORE")
        compose.onNodeWithTag("findme_scanner_done").performClick()
        await("findme_whisper_pair_code")
        // Bob's side derives the same room, so both screens show the same code.
        assertEquals(deriveWhisperExchangeRoom("bob-seed", annaSeed)!!.second.take(6).uppercase(), textOf("findme_whisper_pair_code"))
        compose.onNodeWithTag("findme_whisper_confirm").performClick()
        await("findme_notice")
        // Pairing leaves exactly one room, and Bob's ZERO_STORE choice is expected as ONLINE_ONLY
        // delivery.
        val room = AppContainer.from(context).whisperRoomStore.rooms().single()
        assertEquals(AnonRoomDeliveryMode.ONLINE_ONLY, room.deliveryMode)
    }

    /**
     * Joins all text values of the node with commas; a node without text gives an empty string.
     */
    private fun textOf(tag: String) =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

    /**
     * home_tab_4 is the profile tab; use closes the activity once body returns or throws, which
     * stops the nearby scan.
     */
    private fun findMe(body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_4")
        compose.onNodeWithTag("home_tab_4").performClick()
        await("profile_findme")
        compose.onNodeWithTag("profile_findme").performScrollTo().performClick()
        await("findme_screen")
        body(it)
    }

    /**
     * The unmerged tree finds tags on children merged into a clickable parent.
     */
    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        /**
         * The service UUID that the advertisement built in the nearby peer test carries.
         */
        val SERVICE: UUID = UUID.fromString("D5F0B9C6-4B5B-4A35-9A1C-8FA7C0C8B3B1")
    }
}
