/*
 * Exercises the media side of the open chat under Robolectric: attachments picked through the
 * attach hub, the gallery tab, a refused upload, voice recording and playback, the media viewer,
 * video notes, auto-download and opening files, FLAG_SECURE content protection, and reply jumps.
 * The rule chain runs the server first, then appSetup signs Anna into the app and creates Bob and
 * their DM, then the compose rule. Bob's side goes straight to the server; Anna's goes through the
 * UI. System pickers, MediaStore, the recorder, the media player and connectivity are replaced
 * inside each test by Robolectric shadows or registered fakes. Waits last 15 s or 30 s; awaitMain
 * drains the main looper on each poll.
 */
package com.melrarix.app.feature.chats

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.melrarix.app.MainActivity
import com.melrarix.app.core.settings.AppMediaAutoDownloadOption
import com.melrarix.app.core.settings.AppSettingsStore
import com.melrarix.app.testing.StandInServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The open chat's media from MainActivity against the stand-in server (attachments, voice
 * messages, playback, downloads, content protection): Anna is signed in on the app, Bob
 * acts through the server in their DM.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationMediaFlowTest {
    /**
     * Outermost rule, so it wraps account setup and every test.
     */
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tokens used as the last argument of server calls to act as Anna or Bob.
     */
    private lateinit var anna: String
    private lateinit var bob: String
    /**
     * The DM's group id, used in API paths and chat_row tags; it stays 0 until appSetup runs.
     */
    private var dm = 0
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // The returned token is used as Anna's for server calls; the app itself is signed in
            // through context here, not through stored preferences in openChat.
            anna = server.signInApp(context, "anna@example.com", DEVICE)
            // Bob is created without a device argument, unlike Anna.
            bob = server.createAccount("bob@example.com", "secret-1")
            server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
            dm = server.contact(from = anna, to = bob)
        }
    }
    private val compose = createEmptyComposeRule()

    /**
     * Order: server, then accounts and DM, then the compose rule innermost.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun pictureAndFileFromTheAttachHubReachBobWithTheirBytes() {
        // The pattern (it * 7) makes byte order matter; for example, index 37 gives 259, which
        // wraps to 3. Any truncation or reordering therefore fails the byte comparison.
        val photo = file("photo.png", ByteArray(300) { (it * 7).toByte() })
        val notes = file("notes.txt", "shopping list".toByteArray())
        // The activity is needed so the picker requests can be answered through its shadow.
        openChat { activity ->
            pick(activity, "attach_choose_photo", photo)
            awaitTag("pending_attachment_0")
            // The hub is reopened by hand here because the second pick only taps its button and
            // must first switch to the file tab.
            compose.onNodeWithTag("chat_attach").performClick()
            awaitTag("attach_tab_file")
            compose.onNodeWithTag("attach_tab_file").performClick()
            pick(activity, "attach_choose_file", notes, openHub = false)
            // The second attachment takes index 1, so both stay pending together and go out in one
            // message.
            awaitTag("pending_attachment_1")
            compose.onNodeWithTag("chat_send").performClick()
            // awaitMain drains the main looper each poll, so the app's send completes while the
            // test waits.
            awaitMain { history(bob).isNotEmpty() }
            val attachments = history(bob).single().getAsJsonArray("attachments").map { it.asJsonObject }
            // One message carries both attachments, in pick order, each with its own name and
            // type.
            assertEquals(listOf("photo.png", "notes.txt"), attachments.map { it.get("fileName").asString })
            assertEquals(listOf("IMAGE", "FILE"), attachments.map { it.get("type").asString })
            // The server's stored bytes must equal the picked files exactly.
            assertArrayEquals(photo.readBytes(), server.bytes(attachments[0].get("url").asString, bob))
            assertArrayEquals(notes.readBytes(), server.bytes(attachments[1].get("url").asString, bob))
        }
    }

    /**
     * With the gallery permission granted, the Gallery tab's first open shows MediaStore's pictures.
     * MediaStore answers once the tab is drawn: under the compose test rule the sheet's load resumes on
     * the IO thread, and a result written while the sheet's window is first composing is lost (the
     * Recomposer drops a change to state that no composition has read yet); on a device it resumes on main.
     */
    @Test
    fun theGalleryTabShowsThePicturesOnFirstOpen() {
        // Both gallery read permissions are granted so the tab queries MediaStore instead of
        // asking for access.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Holds back MediaStore's answer until the test has seen the tab drawn.
        val tabDrawn = CountDownLatch(1)
        // Every query to MediaStore's authority now reaches this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Each row has three values, so the app's projection must have three columns;
            // MatrixCursor.addRow throws on a length mismatch.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply {
                    // The await result is ignored: after 15 s the rows are returned anyway.
                    tabDrawn.await(15, TimeUnit.SECONDS)
                    addRow(arrayOf(11L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0L))
                    addRow(arrayOf(12L, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0L))
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        openChat {
            compose.onNodeWithTag("chat_attach").performClick()
            awaitTag("attach_choose_photo")
            // Released only once the photo tab is on screen, so the result arrives after the first
            // composition, as the KDoc requires.
            tabDrawn.countDown()
            // Tags follow the row ids 11 and 12.
            awaitTag("attach_gallery_11")
            awaitTag("attach_gallery_12")
        }
    }

    @Test
    fun anUploadTheServerRefusesShowsItsNotice() {
        // A zero-byte file; the test expects the server to refuse it with the notice "The file is
        // empty."
        val empty = file("empty.txt", ByteArray(0))
        openChat { activity ->
            compose.onNodeWithTag("chat_attach").performClick()
            awaitTag("attach_tab_file")
            compose.onNodeWithTag("attach_tab_file").performClick()
            pick(activity, "attach_choose_file", empty, openHub = false)
            awaitTag("pending_attachment_0")
            compose.onNodeWithTag("chat_send").performClick()
            // The notice is matched by both tag and text on the unmerged tree.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasTestTag("chat_error") and hasText("The file is empty."), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The attachment stays in the composer to retry or remove; nothing reached Bob.
            awaitTag("pending_attachment_0")
            // history here does not idle the app; the notice above already shows the send
            // finished.
            assertEquals(0, history(bob).size)
        }
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun voiceMessageRecordedSentAndPlayed() {
        // Granted up front so holding the voice button starts recording instead of asking for
        // access.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media the player loads reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        openChat {
            // Held for two seconds, then released: the recording goes out as a voice message.
            compose.onNodeWithTag("chat_voice").performTouchInput { down(center) }
            // Gesture timing runs on the compose clock, so 300 ms of it pass before the recording
            // indicator is awaited.
            compose.mainClock.advanceTimeBy(300)
            awaitTag("voice_recording")
            // Moves the main looper's clock on by two seconds, so the recording lasts at least 2
            // s, as the durationSec assertion requires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Releasing the press sends the recording.
            compose.onNodeWithTag("chat_voice").performTouchInput { up() }
            awaitMain { history(bob).isNotEmpty() }
            val voice = history(bob).single().getAsJsonArray("attachments").single().asJsonObject
            assertEquals("VOICE", voice.get("type").asString)
            assertEquals("audio/mp4", voice.get("mimeType").asString) // an .m4a recording
            assertTrue(voice.get("durationSec").asInt >= 2)
            // Microphone wrote RECORDED when the recorder stopped, so the server must hold exactly
            // those 512 bytes.
            assertArrayEquals(Microphone.RECORDED, server.bytes(voice.get("url").asString, bob))
            // Anna plays it back from the list.
            val play = "voice_play_${voice.get("id").asInt}"
            awaitTag(play)
            compose.onNodeWithTag(play).performClick()
            awaitMain {
                // Playback has started once the button's description becomes the pause label, in
                // whichever language ChatsL10n.choose selects.
                compose.onAllNodes(hasContentDescription(ChatsL10n.choose("Пауза", "Pause")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aVoiceMessageWhoseSendFailsComesBackAsAPendingAttachment() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Bob creates the group and is its owner.
        val team = server.post("/api/groups/create", mapOf("name" to "Team"), bob).getAsJsonObject("group").get("id").asInt
        // The token is passed by name because this call has no body.
        server.post("/api/groups/$team/join", token = anna)
        openChat(team) {
            // Bob, the owner, removes Anna: the server refuses her voice message, which comes back to the composer.
            val annaId = server.get("/api/auth/me", anna).getAsJsonObject("user").get("id").asInt
            // The ban comes after the chat is open, so the composer is still shown and only the
            // send fails.
            server.post("/api/groups/$team/ban", mapOf("userId" to annaId), bob)
            compose.onNodeWithTag("chat_voice").performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(300)
            awaitTag("voice_recording")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.onNodeWithTag("chat_voice").performTouchInput { up() }
            // The error and the pending attachment together show the recording came back to the
            // composer instead of being lost.
            awaitTag("chat_error")
            compose.onNodeWithTag("pending_attachment_0").assertExists()
        }
    }

    @Test
    fun aPictureOpensInTheMediaViewer() {
        // Different fill bytes keep the two uploads distinct.
        val first = server.upload(bob, "a.png", "image/png", "IMAGE", ByteArray(64) { 1 })
        val second = server.upload(bob, "b.png", "image/png", "IMAGE", ByteArray(64) { 2 })
        // Both pictures go out in one message, so the viewer can page between them.
        bobSends(first, second)
        // Attachment ids in send order; index 1 is the second picture.
        val pictures = history(bob).single().getAsJsonArray("attachments").map { it.asJsonObject.get("id").asInt }
        openChat {
            awaitTag("attachment_${pictures[1]}")
            compose.onNodeWithTag("attachment_${pictures[1]}").performScrollTo().performClick()
            awaitTag("media_viewer")
            // "2 / 2" shows the viewer opened at the tapped picture, not the first one.
            compose.onNodeWithTag("media_viewer_position", useUnmergedTree = true).assertTextEquals("2 / 2")
            compose.onNodeWithTag("media_viewer_close").performClick()
            // After close, no node tagged media_viewer may remain.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("media_viewer").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aVideoNoteGrowsWhenTapped() {
        // A VIDEO attachment named video-note-1.mp4; the test expects it to be drawn as a note
        // that can grow.
        bobSends(server.upload(bob, "video-note-1.mp4", "video/mp4", "VIDEO", ByteArray(256) { 5 }))
        val note = "attachment_${history(bob).single().getAsJsonArray("attachments")[0].asJsonObject.get("id").asInt}"
        openChat {
            awaitTag(note)
            // Width before the tap, kept as the baseline for the comparison below.
            val collapsed = compose.onNodeWithTag(note).fetchSemanticsNode().size.width
            compose.onNodeWithTag(note).performScrollTo().performClick()
            awaitMain { compose.onNodeWithTag(note).fetchSemanticsNode().size.width > collapsed }
        }
    }

    @Test
    fun photosAutoDownloadAndAFileDownloadsToItsFileThenOpens() {
        // The device is on Wi-Fi, where auto-download takes pictures only.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with only the Wi-Fi transport, set on the active network.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // The Wi-Fi auto-download setting is stored before the app launches.
        AppSettingsStore(context).updateMediaAutoDownloadWifi(AppMediaAutoDownloadOption.PHOTOS_ONLY)
        val photoBytes = ByteArray(100) { 3 }
        val fileBytes = "quarterly report".toByteArray()
        // One message: the picture first, the file second.
        bobSends(server.upload(bob, "p.png", "image/png", "IMAGE", photoBytes), server.upload(bob, "report.txt", "text/plain", "FILE", fileBytes))
        // Index 1 is the file attachment.
        val file = history(bob).single().getAsJsonArray("attachments")[1].asJsonObject.get("id").asInt
        openChat { activity ->
            awaitMain { downloaded().any { it.contentEquals(photoBytes) } }
            assertTrue(downloaded().none { it.contentEquals(fileBytes) })
            // The file row sits under the picture: brought into view first.
            compose.onNodeWithTag("attachment_action_$file").performScrollTo().performClick()
            // The first tap downloads the file.
            awaitMain { downloaded().any { it.contentEquals(fileBytes) } }
            awaitMain {
                // The action then shows the open label; a second tap opens the file.
                compose.onAllNodes(hasTestTag("attachment_action_$file") and hasText(ChatScreenL10n.openFile())).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithTag("attachment_action_$file").performScrollTo().performClick()
            awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
            // The started activity is a chooser, and the view intent sits inside it as
            // EXTRA_INTENT.
            val chooser = shadowOf(activity).nextStartedActivity
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/plain", view.type)
            // The viewer gets the downloaded file through the app's FileProvider.
            val shared = view.data!!
            // The URI's path is chat_downloads followed by the file name.
            assertEquals(listOf("chat_downloads"), shared.pathSegments.dropLast(1))
            // That name resolves under filesDir/chat-attachment-downloads to a file with the
            // downloaded bytes, so the shared URI points at the download.
            assertArrayEquals(fileBytes, File(File(context.filesDir, "chat-attachment-downloads"), shared.lastPathSegment!!).readBytes())
        }
    }

    @Test
    fun aProtectedChatKeepsTheWindowSecureWhileOpen() {
        // Bob turns protection on before Anna opens the chat.
        server.post("/api/groups/$dm/content-protection", mapOf("enabled" to true), bob)
        openChat { activity ->
            val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
            // The peer's protection alone makes the window secure as soon as the chat opens.
            assertTrue(secure())
            // Anna adds her own protection: Bob sees it, Anna is told both sides have it on.
            compose.onNodeWithTag("chat_content_protection").performClick()
            // Anna's switch appears on Bob's side as peerContentProtectionEnabled.
            awaitMain { server.get("/api/groups/my", bob).getAsJsonArray("groups").single().asJsonObject.get("peerContentProtectionEnabled").asBoolean }
            awaitMain { compose.onAllNodes(hasContentDescription(ContentProtectionIndicatorState.Both.message)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("chat_screen_back").performClick()
            // Leaving the chat clears FLAG_SECURE.
            awaitMain { !secure() }
        }
    }

    @Test
    fun thePeersProtectionReachesTheOpenChat() {
        openChat { activity ->
            val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
            // Nobody has protection on yet.
            assertTrue(!secure())
            // Bob turns it on while Anna's chat is already open.
            server.post("/api/groups/$dm/content-protection", mapOf("enabled" to true), bob)
            // The main looper is drained on each poll so the app handles the change.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); secure() }
            // Reopened from the list, the chat still knows the peer's side.
            compose.onNodeWithTag("chat_screen_back").performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); !secure() }
            // Reopened from the list, the chat must turn secure again.
            compose.onNodeWithTag("chat_row_$dm").performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); secure() }
        }
    }

    @Test
    fun list_aReplyJumpsToItsMessageAndTheBubbleComesBack() {
        // The reply target; the 30 fillers below push it off screen.
        val first = server.post("/api/groups/$dm/messages", mapOf("content" to "the plan"), bob).getAsJsonObject("data").get("id").asInt
        (1..30).forEach { server.post("/api/groups/$dm/messages", mapOf("content" to "filler $it"), bob) }
        val reply = server.post("/api/groups/$dm/messages", mapOf("content" to "as planned", "replyToId" to first), bob).getAsJsonObject("data").get("id").asInt
        openChat {
            awaitTag("message_reply_$reply")
            // The lazy list has not composed the target at all yet.
            assertTrue(compose.onAllNodesWithTag("message_$first").fetchSemanticsNodes().isEmpty())
            // Tapping the quoted part of the reply scrolls to its target.
            compose.onNodeWithTag("message_reply_$reply", useUnmergedTree = true).performClick()
            // assertIsDisplayed throws until the target is on screen, so runCatching turns each
            // miss into another poll.
            awaitMain { runCatching { compose.onNodeWithTag("message_$first").assertIsDisplayed() }.isSuccess }
            // Away from the newest message, the scroll bubble brings the list back down.
            compose.onNodeWithTag("chat_scroll_bubble").performClick()
            awaitMain { runCatching { compose.onNodeWithTag("message_$reply").assertIsDisplayed() }.isSuccess }
        }
    }

    /**
     * Unlike the text tests, no token is written here: the sign-in done in appSetup is relied on.
     * chat defaults to the DM.
     */
    private fun openChat(chat: Int = dm, body: (Activity) -> Unit) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            awaitTag("chat_row_$chat")
            compose.onNodeWithTag("chat_row_$chat").performClick()
            awaitTag("chat_messages")
            lateinit var activity: Activity
            // onActivity runs its block on the main thread before returning, so activity is set
            // before body uses it.
            scenario.onActivity { activity = it }
            body(activity)
        }
    }

    /** Taps [button] in the attach hub and answers the system picker it opens with [file]. */
    private fun pick(activity: Activity, button: String, file: File, openHub: Boolean = true) {
        if (openHub) {
            compose.onNodeWithTag("chat_attach").performClick()
            awaitTag(button)
        }
        compose.onNodeWithTag(button).performClick()
        // Idling first makes sure the click's launch request is recorded before it is read from
        // the shadow.
        compose.waitForIdle()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        // The app receives RESULT_OK with the file's URI as its data, as if the system picker had
        // returned it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idles again so the app handles the result and adds the pending attachment.
        compose.waitForIdle()
    }

    private fun bobSends(vararg attachments: Map<String, Any>) {
        // The message has empty text and carries only the given attachment maps.
        server.post("/api/groups/$dm/messages", mapOf("content" to "", "attachments" to attachments.toList()), bob)
    }

    /** The bytes of every attachment the app has downloaded. */
    private fun downloaded(): List<ByteArray> =
        File(context.filesDir, "chat-attachment-downloads").listFiles().orEmpty().filter { it.isFile }.map { it.readBytes() }

    /**
     * Written to the cache directory, replacing any file with the same name.
     */
    private fun file(name: String, bytes: ByteArray): File = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * No waitForIdle here; the callers that need the app to progress wrap this in awaitMain.
     */
    private fun history(token: String): List<JsonObject> =
        server.get("/api/groups/$dm/messages?limit=100", token).getAsJsonArray("messages").map { it.asJsonObject }

    /** Waits while letting the main looper run what the app's coroutines posted there. */
    private fun awaitMain(condition: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Polls for up to 15 s on the unmerged tree.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
    }

    /** The microphone: what Robolectric's MediaRecorder records is these bytes, written when it stops. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * Marks this method as replacing MediaRecorder.stop while this shadow is active.
         */
        @Implementation
        override fun stop() {
            super.stop()
            // Writes after super.stop, so the file under the app's output path holds RECORDED when
            // the app uploads it.
            File(outputPath).writeBytes(RECORDED)
        }

        companion object {
            /**
             * 512 bytes counting 0 to 250 and then wrapping; for example, index 251 is 0 and index
             * 300 is 49.
             */
            val RECORDED = ByteArray(512) { (it % 251).toByte() }
        }
    }
}
