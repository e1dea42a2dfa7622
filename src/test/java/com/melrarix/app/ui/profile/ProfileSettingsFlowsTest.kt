/*
 * Covers the connection mode, hearts, subscriptions, SafeKid, privacy, referral, style, profile
 * media and avatar settings of MainActivity in Robolectric against a StandInServer. Setup signs
 * the app in as Anna and creates Bob with the username bob, so transfers and referrals have a
 * second account to reach. Most tests go through openSettings, which launches the activity, opens
 * the profile tab and waits for the settings root, and open steps into a destination by its
 * settings_item_ tag and waits for its settings_ screen tag. Results are checked on screen, on the
 * server and in the app's local stores reached through AppContainer.
 */
package com.melrarix.app.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import org.robolectric.Shadows
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.graphics.Color
import com.melrarix.app.ui.style.melrarixStylePrimaryColor
import com.melrarix.app.ui.style.melrarixStyleSecondaryColor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.MainActivity
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.session.StartupConnectionMode
import com.melrarix.app.ui.connection.ConnectionModeL10n
import com.melrarix.app.ui.connection.ReserveConnectionVerificationState
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connection, wallet, SafeKid, media defaults, referral and style settings from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsFlowsTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()
    private lateinit var token: String
    /**
     * Bob's token; his wallet, referral code and channel are read and made with it.
     */
    private lateinit var bobToken: String
    private val appSetup = object : ExternalResource() {
        override fun before() {
            token = server.signInApp(context, EMAIL, DEVICE)
            bobToken = server.createAccount("bob@example.com", "secret-1")
            // Giving Bob the username bob is what lets the typed recipient bob or @bob resolve.
            server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bobToken)
        }
    }

    /**
     * Server outermost and compose innermost, so each test starts with a live server and a
     * signed-in app.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    /** The settings' connection section switches to the reserve channel; saving the reserve settings reloads the chat list. */
    @Test
    fun connectionSectionSwitchesToReserveAndASaveReloadsTheChats() = openSettings {
        // The session store reached through AppContainer, so choices made in the UI can be checked
        // in it directly.
        val store = AppContainer.from(context).sessionStore
        compose.onNodeWithTag("settings_connection_RESERVE").performScrollTo().performClick()
        compose.onNodeWithTag("settings_connection_RESERVE").assertIsSelected()
        // The choice is stored at once, without a separate save.
        assertEquals(StartupConnectionMode.RESERVE, store.currentStartupConnectionMode)
        // The endpoint row must name the address of the server under test.
        compose.onNodeWithTag("settings_item_connectionEndpoint").assertTextContains(server.baseUrl, substring = true)
        compose.onNodeWithTag("settings_toggle_connectionAskOnLaunch").performScrollTo().performClick()
        assertTrue(store.shouldAskConnectionModeOnLaunch)
        compose.onNodeWithTag("settings_item_ReserveConnection").performScrollTo().performClick()
        // Waits for the verified status title in the app's own wording rather than a fixed string.
        val verified = ConnectionModeL10n.statusTitle(ReserveConnectionVerificationState.Verified)
        compose.waitUntil(15_000) { compose.onAllNodesWithText(verified).fetchSemanticsNodes().isNotEmpty() }
        // A chat the list hasn't loaded: made on the server, with no event to this device.
        val saved = server.post("/api/groups/create", mapOf("name" to "Saved"), token).let { (it.getAsJsonObject("group") ?: it).get("id").asInt }
        compose.onNodeWithTag("reserve_settings_save").performClick()
        compose.onNodeWithTag("settings_back").performClick()
        compose.onNodeWithTag("home_tab_1").performClick()
        // The chat row can only appear through the reload that saving the reserve settings starts,
        // hence the longer wait.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("chat_row_$saved", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun heartsSheetSendsToTheTypedUsername() = openSettings {
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 10))
        open("Hearts")
        compose.onNodeWithTag("settings_item_HeartsTransferSheet").performScrollTo().performClick()
        await("hearts_sheet_username")
        // The leading @ must still resolve to Bob.
        compose.onNodeWithTag("hearts_sheet_username").performTextInput("@bob")
        compose.onNodeWithTag("hearts_sheet_amount").performTextReplacement("4")
        compose.onNodeWithTag("hearts_sheet_send").performClick()
        compose.waitUntil(15_000) { server.get("/api/wallet", bobToken).get("balance").asInt == 4 }
        // Anna started with 10 and sent 4, so the balance shown must contain 6.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("hearts_balance").assertTextContains("6", substring = true) }.isSuccess }
    }

    @Test
    fun heartsSheetFromAPublicProfileSendsToThatUser() {
        val annaId = server.get("/api/auth/me", token).getAsJsonObject("user").get("id").asInt
        val bobId = server.get("/api/auth/me", bobToken).getAsJsonObject("user").get("id").asInt
        // Bob follows Anna so he can be reached from her followers list.
        server.post("/api/users/$annaId/follow", token = bobToken)
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 5))
        ActivityScenario.launch(MainActivity::class.java).use {
            await("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            await("profile_followers")
            compose.onNodeWithTag("profile_followers").performClick()
            await("follow_user_$bobId")
            compose.onNodeWithTag("follow_user_$bobId").performClick()
            await("public_profile_hearts")
            compose.onNodeWithTag("public_profile_hearts").performScrollTo().performClick()
            await("hearts_sheet_amount")
            // Opened from a profile the recipient is fixed, so the sheet has no username field.
            assertEquals(0, compose.onAllNodesWithTag("hearts_sheet_username").fetchSemanticsNodes().size)
            compose.onNodeWithTag("hearts_sheet_amount").performTextReplacement("2")
            compose.onNodeWithTag("hearts_sheet_send").performClick()
            compose.waitUntil(15_000) { server.get("/api/wallet", bobToken).get("balance").asInt == 2 }
        }
    }

    @Test
    fun heartsSheetShowsTheRefusalWhenTheBalanceIsShort() = openSettings {
        open("Hearts")
        compose.onNodeWithTag("settings_item_HeartsTransferSheet").performScrollTo().performClick()
        await("hearts_sheet_username")
        compose.onNodeWithTag("hearts_sheet_username").performTextInput("bob")
        compose.onNodeWithTag("hearts_sheet_send").performClick()
        await("hearts_sheet_error")
        // Bob's balance staying 0 shows nothing moved when the refusal was shown.
        assertEquals(0, server.get("/api/wallet", bobToken).get("balance").asInt)
    }

    @Test
    fun buyPageShowsTheBillingLibrarysAnswerAndCreditsNothing() = openSettings {
        open("Hearts")
        compose.onNodeWithTag("settings_item_HeartsBuy").performScrollTo().performClick()
        await("hearts_paywall_error")
        // The paywall shows its error and lists no product, and the wallet stays empty.
        assertEquals(0, compose.onAllNodesWithTag("hearts_product_hearts_100").fetchSemanticsNodes().size)
        assertEquals(0, server.get("/api/wallet", token).get("balance").asInt)
    }

    @Test
    fun earlyBonusIsCreditedOnceAndListedInTheHistory() = openSettings {
        open("Hearts")
        await("hearts_claim_bonus")
        compose.onNodeWithTag("hearts_claim_bonus").performClick()
        // Anna starts at 0, so the balance containing 50 is the bonus alone.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("hearts_balance").assertTextContains("50", substring = true) }.isSuccess }
        // The claim button goes away after one claim.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("hearts_claim_bonus").fetchSemanticsNodes().isEmpty() }
        open("HeartsTransactions")
        await("hearts_transaction_1")
        // Bonus hearts stay in the account: sending them is refused.
        val refused = runCatching { server.post("/api/wallet/transfer", mapOf("recipientUsername" to "bob", "amount" to 1), token) }
        assertFalse(refused.isSuccess)
    }

    @Test
    fun paidChannelSubscriptionIsListedAndItsAutoRenewTurnedOff() {
        // Bob owns a paid channel with one 30-day plan at 3 hearts; its id is taken from the plan
        // list the server returns.
        val channel = server.post("/api/groups/create", mapOf("name" to "Bob's club", "type" to "channel"), bobToken).getAsJsonObject("group").get("id").asInt
        val planId = server.put("/api/groups/$channel/plans", mapOf("isPaid" to true, "plans" to listOf(mapOf("title" to "Month", "priceStars" to 3, "periodDays" to 30, "isLifetime" to false, "sortOrder" to 0))), bobToken)
            .getAsJsonArray("plans")[0].asJsonObject.get("id").asInt
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 5))
        // Anna's 5 hearts cover the 3-heart plan; the subscription id names the auto-renew
        // switch's tag.
        val subId = server.post("/api/groups/$channel/subscribe", mapOf("planId" to planId, "idempotencyKey" to "k1"), token).getAsJsonObject("subscription").get("id").asInt
        openSettings {
            open("Hearts")
            open("HeartsSubscriptions")
            await("hearts_subscription_auto_renew_$subId")
            compose.onNodeWithTag("hearts_subscription_auto_renew_$subId").performClick()
            // The tap must turn autoRenew off on the server.
            compose.waitUntil(15_000) { !server.get("/api/wallet/subscriptions/$subId", token).get("autoRenew").asBoolean }
        }
    }

    @Test
    fun safeKidPinMustBeRepeatedThenIsSetAndSyncedToTheAccount() = openSettings {
        open("SafeKid")
        compose.onNodeWithTag("safekid_enable").performClick()
        compose.onNodeWithTag("safekid_pin").performTextInput("1234")
        // The repeat differs from the PIN, so confirming must show an error and leave SafeKid off
        // locally.
        compose.onNodeWithTag("safekid_pin_repeat").performTextInput("1243")
        compose.onNodeWithTag("safekid_pin_confirm").performClick()
        await("safekid_error")
        assertFalse(AppContainer.from(context).safeKidSettingsStore.settings.enabled)
        compose.onNodeWithTag("safekid_pin_repeat").performTextReplacement("1234")
        compose.onNodeWithTag("safekid_pin_confirm").performClick()
        await("settings_toggle_safekid_blockMedia")
        compose.onNodeWithTag("settings_toggle_safekid_cloud_sync").performScrollTo().performClick()
        compose.waitUntil(15_000) {
            val cloud = server.get("/api/safekid/settings", token).get("settings")
            // settings is not an object until the sync has run; afterwards its pinHash must equal
            // the local store's hash of 1234.
            cloud.isJsonObject && cloud.asJsonObject.get("pinHash").asString == AppContainer.from(context).safeKidSettingsStore.hashPin("1234")
        }
    }

    @Test
    fun paidFirstMessageIsSavedOnTheServer() = openSettings {
        open("Privacy")
        open("PrivacyPaidMessages")
        // Text alone could match a label too; requiring a click action picks the option itself.
        val paidFirst = hasText(ProfileSettingsL10n.choose("Первое сообщение платное", "First message is paid")) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(paidFirst).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(paidFirst).performScrollTo().performClick()
        compose.onNode(hasText(ProfileSettingsL10n.choose("Сохранить", "Save")) and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(15_000) { server.get("/api/users/public-dm-policy", token).get("mode").asString == "PAID_FIRST_MESSAGE" }
        // A paid first message must also carry a price of at least one heart.
        assertTrue(server.get("/api/users/public-dm-policy", token).get("priceHearts").asInt >= 1)
    }

    @Test
    fun mediaDefaultsAreSavedOnTheServer() = openSettings {
        open("Privacy")
        // The server is set to private before the screen opens, so the screen must show the
        // server's value.
        server.put("/api/media/publish-settings", mapOf("audience" to "private", "allowLikes" to true, "showInProfile" to true, "allowComments" to true, "allowReposts" to true), token)
        open("PrivacyMediaDefaults")
        // The screen shows what the server holds before the change.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("media_defaults_audience_2").assertIsSelected() }.isSuccess }
        // Option 2 showed private, and option 1 is saved as followers, as the check below reads
        // back.
        compose.onNodeWithTag("media_defaults_audience_1").performScrollTo().performClick()
        compose.onNodeWithTag("media_defaults_save").performScrollTo().performClick()
        await("media_defaults_saved")
        assertEquals("followers", server.get("/api/media/publish-settings", token).getAsJsonObject("settings").get("audience").asString)
    }

    @Test
    fun friendsReferralCodeIsAppliedAndRewardsBoth() = openSettings {
        // Bob's own referral code, which Anna applies.
        val bobCode = server.get("/api/referrals/me", bobToken).get("code").asString
        open("InviteFriends")
        await("invite_apply_input")
        compose.onNodeWithTag("invite_apply_input").performScrollTo().performTextInput(bobCode)
        compose.onNodeWithTag("invite_apply").performScrollTo().performClick()
        // The input goes away once a code has been applied.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("invite_apply_input").fetchSemanticsNodes().isEmpty() }
        assertEquals(bobCode, server.get("/api/referrals/me", token).get("appliedReferralCode").asString)
        // Bob started at 0, so 50 is the whole referral reward.
        assertEquals(50, server.get("/api/wallet", bobToken).get("balance").asInt)
    }

    @Test
    fun plusAccountBuysACustomCodeThatBecomesItsReferralCode() {
        server.post("/__dev/plus", mapOf("email" to EMAIL))
        // 2500 hearts cover the 2000 shown for a four-character code, leaving 500.
        server.post("/__dev/credit", mapOf("email" to EMAIL, "amount" to 2500))
        openSettings {
            open("InviteFriends")
            open("InviteFriendsCustomCode")
            await("custom_code_input")
            compose.onNodeWithTag("custom_code_input").performScrollTo().performTextInput("NQ42")
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("custom_code_buy").performScrollTo().assertIsEnabled() }.isSuccess }
            // The button names no price; the one shown is the price table's for four characters.
            compose.onNodeWithTag("custom_code_buy").assertTextEquals(ProfileSettingsL10n.choose("Купить", "Buy"))
            compose.onNodeWithText("2000 ♥").assertExists()
            compose.onNodeWithTag("custom_code_buy").performClick()
            // customCode is JSON null until bought, so it is checked before reading it as a
            // string.
            compose.waitUntil(15_000) { server.get("/api/referrals/me", token).get("customCode").let { !it.isJsonNull && it.asString == "NQ42" } }
            // The purchase charges the price shown.
            assertEquals(2500 - 2000, server.get("/api/wallet", token).get("balance").asInt)
            compose.onNodeWithTag("settings_back").performScrollTo().performClick()
            // Back on the invite screen the bought code is the one shown as Anna's code.
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("invite_code").assertTextContains("NQ42") }.isSuccess }
        }
    }

    @Test
    fun unknownReferralCodeIsRefusedAndStaysInTheField() = openSettings {
        open("InviteFriends")
        await("invite_apply_input")
        compose.onNodeWithTag("invite_apply_input").performScrollTo().performTextInput("NOSUCH1")
        compose.onNodeWithTag("invite_apply").performScrollTo().performClick()
        await("invite_error")
        compose.onNodeWithTag("invite_apply_input").assertTextContains("NOSUCH1")
        assertTrue(server.get("/api/referrals/me", token).get("appliedReferralCode").isJsonNull)
    }

    @Test
    fun styleChoiceIsSavedToTheAccountAndReadBackOnAFreshInstall() {
        // Plus is granted first; the other style test shows a choice made without it is put back.
        server.post("/__dev/plus", mapOf("email" to EMAIL))
        openSettings {
            open("Style")
            open("StyleProfile")
            compose.onNodeWithTag("settings_item_style_ProfileBackground").performScrollTo().performClick()
            await("settings_StyleOptionPicker")
            compose.onNodeWithTag("style_option_ocean").performScrollTo().performClick()
            compose.onNodeWithTag("settings_back").performScrollTo().performClick()
            await("settings_StyleProfile")
            // The save button must exist and be enabled before it is tapped; both are polled
            // together.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("style_save").fetchSemanticsNodes().isNotEmpty() && runCatching { compose.onNodeWithTag("style_save").assertIsEnabled() }.isSuccess }
            compose.onNodeWithTag("style_save").performScrollTo().performClick()
            compose.waitUntil(15_000) {
                server.get("/api/auth/me", token).getAsJsonObject("user").getAsJsonObject("profile").get("style").let { it.isJsonObject && it.asJsonObject.get("background").asString == "ocean" }
            }
        }
        // A fresh install: no local style; the account's style is read back from the server.
        server.pointAppAt(context)
        context.getSharedPreferences("melrarix_android_settings", Context.MODE_PRIVATE).edit().clear().commit()
        openSettings {
            open("Style")
            open("StyleProfile")
            // Either the English or the Russian label counts, so the check holds in either app
            // language.
            compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("settings_item_style_ProfileBackground").assertTextContains("Ocean", substring = true) }.isSuccess || runCatching { compose.onNodeWithTag("settings_item_style_ProfileBackground").assertTextContains("Океан", substring = true) }.isSuccess }
        }
    }

    @Test
    fun withoutPlusAPreviewedStyleIsPutBackOnLeaving() = openSettings {
        open("Style")
        open("StyleChat")
        compose.onNodeWithTag("settings_item_style_ChatBackground").performScrollTo().performClick()
        await("settings_StyleOptionPicker")
        await("style_option_emerald")
        // Each colour set offered is one the surfaces draw (an unknown id draws as the plain base colour), and its swatch shows those colours.
        val offered = compose.onAllNodes(hasTestTagPrefix("style_option_")).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("style_option_") }
        assertTrue(offered.size > 1)
        // Each id is passed as the assertion message, so a failure names the colour set that broke
        // it.
        offered.filter { it != "base" }.forEach { id ->
            val drawn = listOf(melrarixStylePrimaryColor(id, Color.Unspecified), melrarixStyleSecondaryColor(id, Color.Unspecified))
            assertNotEquals(id, Color.Unspecified, drawn.first())
            // The picker's swatch must be the same primary and secondary pair the draw functions
            // give.
            assertEquals(id, drawn, StyleKeyAccess.options(StylePickerKey.ChatBackground).first { it.id == id }.swatch)
        }
        compose.onNodeWithTag("style_option_emerald").performScrollTo().performClick()
        // Picking an option previews it at once in the local style, before any save.
        assertEquals("emerald", AppContainer.from(context).appSettingsStore.profileStyle.chatBackground)
        compose.onNodeWithTag("settings_back").performScrollTo().performClick()
        // Without Plus, leaving the screen must set chatBackground back to base.
        compose.waitUntil(15_000) { AppContainer.from(context).appSettingsStore.profileStyle.chatBackground == "base" }
    }

    @Test
    fun repostsSavedAndPhotosTabsShowWhatTheServerHolds() {
        val bobMedia = server.post("/__dev/media", mapOf("email" to "bob@example.com", "caption" to "Bob's clip"))
        val bobClip = bobMedia.get("id").asInt
        // Bob's upload carries a sound, which Anna saves to favourites below.
        val bobSound = bobMedia.getAsJsonObject("sound").get("id").asInt
        val annaClip = server.post("/__dev/media", mapOf("email" to EMAIL, "caption" to "Anna's clip")).get("id").asInt
        val annaPhoto = server.post("/__dev/media", mapOf("email" to EMAIL, "caption" to "Anna's photo", "photo" to true)).get("id").asInt
        // Anna reposts Bob's clip, so it should appear under Reposts but not in her own grid.
        server.post("/api/media/$bobClip/repost", token = token)
        server.post("/api/sounds/$bobSound/favorite", token = token)
        ActivityScenario.launch(MainActivity::class.java).use {
            await("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            await("profile_media_$annaClip")
            assertEquals(0, compose.onAllNodesWithTag("profile_media_$bobClip").fetchSemanticsNodes().size)
            compose.onNodeWithTag("profile_content_Reposts").performScrollTo().performClick()
            await("profile_media_$bobClip")
            compose.onNodeWithTag("profile_content_Photos").performScrollTo().performClick()
            await("profile_media_$annaPhoto")
            // Photos lists Anna's photo and not her clip.
            assertEquals(0, compose.onAllNodesWithTag("profile_media_$annaClip").fetchSemanticsNodes().size)
            compose.onNodeWithTag("profile_content_Saved").performScrollTo().performClick()
            await("profile_saved_sound_$bobSound")
        }
    }

    /** Leaving Saved while its sounds are still on their way is no failed load: coming back loads them. */
    @Test
    fun savedSoundsLoadAfterTheTabIsLeftMidLoad() {
        val bobSound = server.post("/__dev/media", mapOf("email" to "bob@example.com", "caption" to "Bob's clip")).getAsJsonObject("sound").get("id").asInt
        server.post("/api/sounds/$bobSound/favorite", token = token)
        val annaClip = server.post("/__dev/media", mapOf("email" to EMAIL, "caption" to "Anna's clip")).get("id").asInt
        // From here the app's requests go through a slow relay, so the saved sounds are still
        // loading when the tab is left.
        server.pointAppAtSlowRelay(context, 1_000)
        ActivityScenario.launch(MainActivity::class.java).use {
            await("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            // The profile's own refresh is over once Anna's clip shows.
            await("profile_media_$annaClip")
            compose.onNodeWithTag("profile_content_Saved").performScrollTo().performClick()
            compose.onNodeWithTag("profile_content_Photos").performScrollTo().performClick()
            // Saved, then Photos, then Saved again leaves the first load mid-flight before coming
            // back.
            compose.onNodeWithTag("profile_content_Saved").performScrollTo().performClick()
            await("profile_saved_sound_$bobSound")
            assertEquals(0, compose.onAllNodesWithText(ProfileL10n.savedSoundsLoadFailed()).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun croppedAvatarIsUploadedAndShownOnTheProfile() {
        val picked = java.io.File(context.cacheDir, "picked.jpg")
        // A 64 by 48 JPEG written with the JVM's ImageIO, used as the picked image.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            await("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            await("profile_avatar")
            compose.onNodeWithTag("profile_avatar").performClick()
            // Waits until the tap has started the picker, so the started intent can be read.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val shadow = Shadows.shadowOf(activity)
                // Answers the picker's started intent with RESULT_OK and the file's URI, as a
                // picked image would be returned.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            val save = hasText(ProfileEditL10n.save()) and hasClickAction()
            // Save is polled until enabled, after the picked image is ready to crop.
            compose.waitUntil(15_000) { runCatching { compose.onNode(save).assertIsEnabled() }.isSuccess }
            compose.onNode(save).performClick()
            compose.waitUntil(15_000) { !server.get("/api/auth/me", token).getAsJsonObject("user").getAsJsonObject("profile").get("avatar").isJsonNull }
            val avatar = server.get("/api/auth/me", token).getAsJsonObject("user").getAsJsonObject("profile").get("avatar").asString
            // The uploaded avatar must be served from this server's avatars path.
            assertTrue(avatar.startsWith(server.baseUrl + "/avatars/"))
            // The profile image uses the avatar URL as its content description, so finding it
            // shows the new avatar is drawn.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(avatar)).fetchSemanticsNodes().isNotEmpty() }
            // With a photo, a tap shows it full screen.
            compose.onNodeWithTag("profile_avatar").performClick()
            await("profile_avatar_viewer")
        }
    }

    @Test
    fun everyMenuEntryOpensItsScreen() = openSettings {
        // The wording of the placeholder notice that no real screen may show.
        val notice = ProfileSettingsL10n.placeholderLater()
        val entries = compose.onAllNodes(hasTestTagPrefix("settings_item_")).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("settings_item_") }
            .filter { tag -> ProfileSettingsDestination.entries.any { it.name == tag } } // the connection section's rows are not screens
        // At least 14 entries must be found, so an empty or half-built menu cannot pass.
        assertTrue(entries.size >= 14)
        entries.forEach { destination ->
            open(destination)
            assertEquals(0, compose.onAllNodesWithText(notice).fetchSemanticsNodes().size)
            compose.onNodeWithTag("settings_back").performScrollTo().performClick()
            // Returning to the root each time keeps every entry reachable from the same menu.
            await("settings_Root")
        }
    }

    /**
     * Nodes without a test tag give null, which the equality turns into no match.
     */
    private fun hasTestTagPrefix(prefix: String) = SemanticsMatcher("test tag starts with $prefix") { node ->
        node.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }

    /**
     * Launches the activity, opens the profile tab and then the settings root; the scenario closes
     * once body returns.
     */
    private fun openSettings(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        await("home_tab_4")
        compose.onNodeWithTag("home_tab_4").performClick()
        await("profile_settings")
        compose.onNodeWithTag("profile_settings").performClick()
        await("settings_Root")
        body()
    }

    /**
     * Scrolls the row into view first, because lower entries may be off screen.
     */
    private fun open(destination: String) {
        await("settings_item_$destination")
        compose.onNodeWithTag("settings_item_$destination").performScrollTo().performClick()
        await("settings_$destination")
    }

    /**
     * Unmerged tree, so tags on children merged into a parent are found; fails after 15 seconds.
     */
    private fun await(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
    }
}
