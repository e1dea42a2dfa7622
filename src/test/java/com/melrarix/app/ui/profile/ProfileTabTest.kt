/*
 * Runs the profile tab of MainActivity under Robolectric against a StandInServer, checking server
 * counts, profile editing, following, sessions, account deletion and device-stored settings. The
 * rule chain starts the server first, then seeds two accounts, Anna and Bob, with Bob following
 * Anna, and stores Anna's token so the app opens signed in, and only then provides the compose
 * rule. Each test launches the activity through openTab or openSettings. Every UI step waits on a
 * test tag through await, and server results are checked by polling the server's own endpoints.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val server = StandInServer()
    /**
     * A getter, so the application context is read on each use rather than captured when the test
     * instance is built.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    /**
     * Stays 0 until appSetup assigns Bob's server id, so it is only meaningful inside a test body.
     */
    private var bobId = 0
    private lateinit var bobToken: String
    /**
     * Seeds the server and the app's session before any activity starts; it runs inside the server
     * rule, so the server is already up.
     */
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.pointAppAt(context)
            // Anna is created on DEVICE so that the device written to preferences below matches a
            // server session.
            token = server.createAccount(EMAIL, "secret-1", deviceId = DEVICE)
            val annaId = server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
                .getAsJsonObject("user").get("id").asInt
            // Bob's token is also kept in a field because the deletion test still needs it after
            // Anna's account is gone.
            val bob = server.createAccount("bob@example.com", "secret-1").also { bobToken = it }
            bobId = server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
                .getAsJsonObject("user").get("id").asInt
            // Bob follows Anna, which gives Anna exactly one follower and gives the follows-back
            // test a row to act on.
            server.post("/api/users/$annaId/follow", token = bob)
            // commit writes synchronously, so the token and device id are stored before
            // MainActivity reads them at launch.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).putString("auth_token", token).commit()
        }
    }

    /**
     * JUnit applies the outer rule first and tears it down last: server, then seeding, then
     * compose, so seeding never runs without a server.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun ownProfileShowsTheServerCountsAndItsContentTabs() {
        // A media item created for Bob with caption Sunset, then liked by Anna, so it can only
        // reach Anna's profile through her Likes tab.
        val video = server.post("/__dev/media", mapOf("email" to "bob@example.com", "caption" to "Sunset")).get("id").asInt
        server.post("/api/media/$video/like", token = token)
        openTab {
            // assertTextEquals throws until the count matches, so runCatching turns it into a
            // condition to poll; 1 is Bob's follow from setup.
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("profile_followers_count", useUnmergedTree = true).assertTextEquals("1") }.isSuccess }
            await("profile_content_empty") // Anna has no videos of her own
            // The Likes count opens the Likes tab, as the Likes tab itself does.
            compose.onNodeWithTag("profile_likes").performClick()
            // Sunset appears only once the Likes list has loaded Anna's liked media.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Sunset").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun editProfileSavesTheBio() = openTab {
        compose.onNodeWithTag("profile_edit").performClick()
        compose.onNodeWithText("Bio").performSemanticsAction(SemanticsActions.OnClick)
        // The bio editor is waited for as any node with a set-text action, because it has no tag
        // to match.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one matching node, so this relies on the editor being the only
        // set-text field on screen.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("Hello there")) }
        compose.onNodeWithText("Save").performClick()
        // toString on a Gson string element gives its JSON form with quotes, hence the quoted
        // expected value.
        compose.waitUntil(15_000) { server.get("/api/auth/me", token).getAsJsonObject("user").getAsJsonObject("profile").get("bio").toString() == "\"Hello there\"" }
    }

    @Test
    fun followersListShowsTheFollowerAndFollowsBack() = openTab {
        compose.onNodeWithTag("profile_followers").performClick()
        // Bob's row is tagged with his server id, which setup stored in bobId.
        await("follow_user_$bobId")
        compose.onNodeWithTag("follow_toggle_$bobId").performClick()
        // Polls with Anna's token, so isFollowing reports whether Anna now follows Bob.
        compose.waitUntil(15_000) { server.get("/api/users/$bobId/stats", token).get("isFollowing").asBoolean }
    }

    @Test
    fun sessionsListTheDeviceAndDeletingTheAccountSignsOut() = openSettings {
        open("AccountSecurity")
        open("AccountSessions")
        // The current session is listed under the same DEVICE id that setup stored.
        await("settings_device_$DEVICE")
        compose.onNodeWithTag("settings_back").performClick()
        open("AccountDelete")
        compose.onNodeWithTag("settings_delete_account").performClick()
        // The sign-in email field showing means the app dropped the session after deletion.
        await("auth_email")
        // The account is gone with its follows: Bob follows no one any more.
        assertEquals(0, server.get("/api/users/$bobId/stats", bobToken).get("following").asInt)
    }

    @Test
    fun notificationSwitchIsStoredOnTheDevice() = openSettings {
        open("Notifications")
        // The preference defaults to true, so the wait below only passes once the toggle has
        // written false.
        compose.onNodeWithTag("settings_toggle_profileLikes").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) {
            !context.getSharedPreferences("melrarix_android_settings", Context.MODE_PRIVATE).getBoolean("notify_profile_likes", true)
        }
    }

    @Test
    fun endingOtherSessionsLeavesOnlyThisDevice() {
        // Logging in from a second device id yields a verification token instead of a session.
        val challenge = server.post("/api/auth/login", mapOf("email" to EMAIL, "password" to "secret-1"), deviceId = "laptop")
        // Confirming with the mailed code makes laptop a second active session for Anna.
        server.post("/api/auth/device/confirm", mapOf("deviceVerificationToken" to challenge.get("deviceVerificationToken").asString,
            "code" to server.mailedCode(EMAIL, "device_verification")), deviceId = "laptop")
        openSettings {
            open("AccountSecurity")
            open("AccountSessions")
            await("settings_device_laptop")
            compose.onNodeWithTag("settings_devices_revoke_others").performClick()
            // The laptop row disappearing shows the list was refreshed after revoking; the longer
            // timeout leaves room for that round trip.
            compose.waitUntil(30_000) { compose.onAllNodesWithTag("settings_device_laptop").fetchSemanticsNodes().isEmpty() }
            // The server must now hold only the test's own device.
            assertEquals(listOf(DEVICE), server.get("/api/auth/devices", token).getAsJsonArray("devices").map { it.asJsonObject.get("deviceId").asString })
        }
    }

    @Test
    fun roamingAutoDownloadSwitchIsStoredOnTheDevice() = openSettings {
        open("StorageData")
        compose.onNodeWithTag("settings_toggle_autoDownloadInRoaming").performSemanticsAction(SemanticsActions.OnClick)
        // The preference defaults to false, so this passes only after the switch wrote true.
        compose.waitUntil(5_000) {
            context.getSharedPreferences("melrarix_android_settings", Context.MODE_PRIVATE).getBoolean("auto_download_in_roaming", false)
        }
    }

    /**
     * use closes the scenario after body, so each test tears its activity down even when an
     * assertion fails.
     */
    private fun openTab(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        // Tab index 4 is the profile tab, reached only after the home screen has rendered.
        await("home_tab_4")
        compose.onNodeWithTag("home_tab_4").performClick()
        await("profile_tab")
        body()
    }

    /**
     * Builds on openTab, so body runs with the activity open and the settings root shown.
     */
    private fun openSettings(body: () -> Unit) = openTab {
        compose.onNodeWithTag("profile_settings").performClick()
        await("settings_Root")
        body()
    }

    /**
     * Destinations are matched by name in three tags: the list item, and the screen it opens.
     */
    private fun open(destination: String) {
        await("settings_item_$destination")
        // performScrollTo brings items lying below the visible part of the list into view before
        // the click.
        compose.onNodeWithTag("settings_item_$destination").performScrollTo().performClick()
        await("settings_$destination")
    }

    /**
     * The unmerged tree also finds tags on children whose semantics are merged into a parent;
     * waitUntil throws once 15 s pass.
     */
    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
