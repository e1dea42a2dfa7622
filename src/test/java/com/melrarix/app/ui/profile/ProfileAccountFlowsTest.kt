/*
 * Exercises hearts transfers, followers and public profiles, two-factor, email change, web
 * sign-in, privacy and storage settings of MainActivity in Robolectric against a StandInServer.
 * Setup seeds two accounts, Anna and Bob, with Bob following Anna, then writes Anna's token and
 * device id into the app's session preferences so the activity starts signed in. Tests go through
 * openTab or openSettings, which launch the activity and reach the profile tab or the settings
 * root, and open moves between settings screens by their test tags. Outcomes are checked on screen
 * and by polling the server with Anna's or Bob's token.
 */
package com.melrarix.app.ui.profile

import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.testing.StandInServer
import com.melrarix.app.ui.findme.qrCodeBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Sending hearts, public profile and account security from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileAccountFlowsTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    /**
     * Bob's user id, filled in by appSetup; the follower row and public profile tags are built
     * from it.
     */
    private var bobId = 0
    private lateinit var bobToken: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // Points the app at this server before any account exists, so the session written
            // below belongs to it.
            server.pointAppAt(context)
            // Anna's account is bound to DEVICE, the same id stored as device_id below.
            token = server.createAccount(EMAIL, "secret-1", deviceId = DEVICE)
            val annaId = server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
                .getAsJsonObject("user").get("id").asInt
            val bob = server.createAccount("bob@example.com", "secret-1").also { bobToken = it }
            bobId = server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob", "bio" to "Bob's bio"), bob)
                .getAsJsonObject("user").get("id").asInt
            // Bob follows Anna so that he is listed under her followers.
            server.post("/api/users/$annaId/follow", token = bob)
            // commit writes synchronously, so the token and device id are on disk before any test
            // launches the activity.
            context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE).edit()
                .putString("device_id", DEVICE).putString("auth_token", token).commit()
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun sendHeartsMovesThemToTheRecipient() = openSettings {
        // Anna gets 10 hearts; the 3 sent below leave her 7.
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 10))
        open("Hearts")
        open("HeartsSend")
        compose.onNodeWithTag("hearts_send_recipient").performTextInput("bob")
        // Replacement rather than input, so whatever the amount field already holds does not end
        // up in the typed number.
        compose.onNodeWithTag("hearts_send_amount").performTextReplacement("3")
        compose.onNodeWithTag("hearts_send").performClick()
        // Polls Bob's wallet with his own token until the balance is exactly the 3 hearts sent.
        compose.waitUntil(15_000) { server.get("/api/wallet", bobToken).get("balance").asInt == 3 }
    }

    @Test
    fun followerRowOpensThePublicProfileWhereFollowAndMessageWork() = openTab {
        compose.onNodeWithTag("profile_followers").performClick()
        await("follow_user_$bobId")
        compose.onNodeWithTag("follow_user_$bobId").performClick()
        await("public_profile_$bobId")
        // assertTextEquals throws until the profile has loaded, so runCatching turns it into a
        // condition waitUntil can poll.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("public_profile_name").assertTextEquals("Bob") }.isSuccess }
        compose.onNodeWithTag("public_profile_follow").performScrollTo().performClick()
        compose.waitUntil(15_000) { server.get("/api/users/$bobId/stats", token).get("isFollowing").asBoolean }
        compose.onNodeWithTag("public_profile_message").performScrollTo().performClick()
        // Tapping message creates a direct chat on the server, the only group Anna has.
        compose.waitUntil(15_000) { server.get("/api/groups/my", token).getAsJsonArray("groups").size() == 1 }
        // The profile shows the DM it opened, under Bob's name.
        val dm = server.get("/api/groups/my", token).getAsJsonArray("groups")[0].asJsonObject.get("id").asInt
        await("public_profile_opened_chat_$dm")
        compose.onNodeWithTag("public_profile_opened_chat_$dm", useUnmergedTree = true).assertTextEquals("Bob")
    }

    /** The server's refusal reaches the screen in the words the app gives it: short balance, then bonus hearts only. */
    @Test
    fun sendingMoreThanTheBalanceOrBonusHeartsShowsWhy() = openSettings {
        // Anna holds 5 hearts, so asking to send 40 is refused for the balance.
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 5))
        open("Hearts")
        open("HeartsSend")
        compose.onNodeWithTag("hearts_send_recipient").performTextInput("bob")
        compose.onNodeWithTag("hearts_send_amount").performTextReplacement("40")
        compose.onNodeWithTag("hearts_send").performClick()
        awaitText(t("Недостаточно сердечек для отправки.", "Not enough hearts to send."))
        // After the bonus claim the total exceeds 10, but only 5 hearts are not bonus, so sending
        // 10 is refused for a different reason.
        server.post("/api/wallet/early-bonus/claim", token = token)
        compose.onNodeWithTag("hearts_send_amount").performTextReplacement("10")
        compose.onNodeWithTag("hearts_send").performClick()
        awaitText(t("Бонусные сердечки нельзя отправлять другим пользователям.", "Restricted bonus hearts cannot be sent to other users."))
    }

    /** Turning 2FA off clears the old secret, the code field and an earlier refusal. */
    @Test
    fun twoFactorOnThenOffLeavesNoOldSecretCodeOrError() = openSettings {
        open("AccountSecurity")
        open("AccountTwoFactor")
        compose.onNodeWithTag("account_2fa_setup").performScrollTo().performClick()
        await("account_2fa_code")
        // The secret is read now only to check at the end that it is no longer on screen.
        val secret = server.get("/__dev/totp?email=$EMAIL").get("secret").asString
        compose.onNodeWithTag("account_2fa_code").performTextInput(totp())
        compose.onNodeWithTag("account_2fa_confirm").performClick()
        await("account_2fa_disable_code")
        // A wrong code first, so the later success must also clear this refusal.
        compose.onNodeWithTag("account_2fa_disable_code").performTextInput("000000")
        compose.onNodeWithTag("account_2fa_disable").performClick()
        awaitText("HTTP 400 Wrong code.") // the server's reason, as DisableTwoFactor shows it
        compose.onNodeWithTag("account_2fa_disable_code").performTextReplacement(totp())
        compose.onNodeWithTag("account_2fa_disable").performClick()
        awaitText(t("Защита отключена.", "Protection disabled."))
        // Once protection is off, neither code field nor the error node may still be composed.
        listOf("account_2fa_code", "account_error", "account_2fa_disable_code").forEach { assertTrue(compose.onAllNodesWithTag(it).fetchSemanticsNodes().isEmpty()) }
        assertTrue(compose.onAllNodesWithText(secret).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun emailChangeWithTheMailedCodeAndWebSignInApproval() = openSettings {
        open("AccountSecurity")
        open("AccountEmail")
        compose.onNodeWithTag("account_email_input").performTextReplacement("anna.new@example.com")
        compose.onNodeWithTag("account_email_send").performClick()
        await("account_email_code")
        // mailedCode returns null when nothing was mailed; !! makes that fail the test here.
        compose.onNodeWithTag("account_email_code").performTextInput(server.mailedCode("anna.new@example.com", "email_change")!!)
        compose.onNodeWithTag("account_email_confirm").performClick()
        compose.waitUntil(15_000) { server.get("/api/auth/me", token).getAsJsonObject("user").get("email").asString == "anna.new@example.com" }
        compose.onNodeWithTag("settings_back").performClick()
        open("AccountWebSessions")
        compose.onNodeWithTag("account_web_enter_code").performClick()
        // The pending browser login's QR value is typed in as the code instead of being scanned.
        compose.onNodeWithTag("account_web_code").performTextInput(server.post("/__dev/web-login").get("qrValue").asString)
        compose.onNodeWithTag("account_web_approve").performClick()
        compose.waitUntil(15_000) { server.get("/api/auth/web/sessions", token).getAsJsonArray("sessions").size() == 1 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun webSignInIsApprovedByScanningTheBrowsersQr() = openSettings {
        val qrValue = server.post("/__dev/web-login").get("qrValue").asString
        // The QR of the pending browser login is written to filesDir as a PNG before the scan
        // starts.
        java.io.File(context.filesDir, "camera-stand-in.png").outputStream().use { qrCodeBitmap(qrValue).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        open("AccountSecurity")
        open("AccountWebSessions")
        compose.onNodeWithTag("account_web_scan").performClick()
        // The approved browser is listed by its user agent once the list reloads.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Browser").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one web session on the server, the browser just approved.
        assertEquals(1, server.get("/api/auth/web/sessions", token).getAsJsonArray("sessions").size())
    }

    @Test
    fun ironCircleSwitchIsSavedAndSigningThisDeviceOutEndsTheSession() = openSettings {
        open("Privacy")
        compose.onNodeWithTag("privacy_iron_circle").performClick()
        // The switch must reach the account, read back through /api/auth/me.
        compose.waitUntil(15_000) { server.get("/api/auth/me", token).getAsJsonObject("user").get("ironCircleEnabled").asBoolean }
        compose.onNodeWithTag("privacy_self_revoke").performScrollTo().performClick()
        await("auth_email")
        // After this device signs itself out the old token is refused, so the request throws.
        assertTrue(runCatching { server.get("/api/auth/devices", token) }.isFailure)
    }

    @Test
    fun targetFeedConsentReachesTheServerAndClearingTheCacheEmptiesIt() = openSettings {
        // A 4 KB file in cacheDir whose disappearance shows the cache was cleared.
        val leftover = java.io.File(context.cacheDir, "leftover.bin").apply { writeBytes(ByteArray(4096)) }
        open("TargetFeed")
        compose.onNodeWithTag("target_feed_consent_primary").performClick()
        compose.waitUntil(15_000) { server.get("/api/profile/feed-consent", token).get("termsAccepted").asBoolean }
        // The consent is also kept in the local settings store, not only on the server.
        compose.waitUntil(5_000) { AppContainer.from(context).appSettingsStore.feedTermsAccepted }
        compose.onNodeWithTag("settings_back").performClick()
        open("StorageData")
        compose.onNodeWithTag("storage_clear_cache").performScrollTo().performClick()
        compose.waitUntil(15_000) { !leftover.exists() }
    }

    /**
     * Waits for the profile tab's own tag so the body never acts on a half-built screen.
     */
    private fun openTab(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_4")
        compose.onNodeWithTag("home_tab_4").performClick()
        await("profile_tab")
        body()
    }

    /**
     * Builds on openTab, so settings are always reached from the profile tab.
     */
    private fun openSettings(body: () -> Unit) = openTab {
        compose.onNodeWithTag("profile_settings").performClick()
        await("settings_Root")
        body()
    }

    /**
     * Waits for the menu row, scrolls it into view for lists taller than the screen, taps it and
     * waits for the screen tagged settings_ plus the same name.
     */
    private fun open(destination: String) {
        await("settings_item_$destination")
        compose.onNodeWithTag("settings_item_$destination").performScrollTo().performClick()
        await("settings_$destination")
    }

    /**
     * Fetched on each call because a TOTP code changes over time and the one read for setup may
     * have expired.
     */
    private fun totp(): String = server.get("/__dev/totp?email=$EMAIL").get("code").asString

    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
