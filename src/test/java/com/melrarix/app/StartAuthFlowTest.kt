package com.melrarix.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.session.ContactInviteDeepLinkStore
import com.melrarix.app.core.session.InviteLinkDeepLinkStore
import com.melrarix.app.core.session.StartupConnectionMode
import com.melrarix.app.testing.StandInServer
import com.melrarix.app.ui.connection.ConnectionModeL10n
import com.melrarix.app.ui.connection.ReserveConnectionVerificationState
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start chain from MainActivity against the stand-in server. Each test
 * points the app at the server through its reserve entry setting, then starts MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class StartAuthFlowTest {
    /**
     * As the outer rule, the server starts before appSetup uses it and stops after the compose
     * rule ends.
     */
    private val server = StandInServer()
    /**
     * This getter is read each time, so it always returns the context of the current Robolectric
     * test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tests seed this prefs file by name. The name must match the file the app reads its session
     * keys from, or every seed here is ignored.
     */
    private val prefs get() = context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE)
    private val appSetup = object : ExternalResource() {
        override fun before() {
            server.pointAppAt(context)
            // Accounts made with deviceId = DEVICE know this install, so signing in to them asks
            // for no device code. The 2FA test leaves deviceId out on purpose. commit writes the
            // value synchronously, before any activity starts.
            prefs.edit().putString("device_id", DEVICE).commit()
        }
    }
    private val compose = createEmptyComposeRule()

    /**
     * The order matters: appSetup calls pointAppAt, so the server must already be running.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun pickerChoosesTheReserveChannel() = launchWith({ it.putBoolean("ask_connection_mode_on_launch", true) }) {
        // The picker shows first because ask_connection_mode_on_launch was seeded. The NORMAL
        // option appearing marks it as drawn.
        awaitTag("connection_mode_NORMAL")
        compose.onNodeWithTag("connection_mode_RESERVE").performClick()
        awaitTag("auth_email")
        // The choice is checked in the session store, not only by the sign-in form that follows.
        assertEquals(StartupConnectionMode.RESERVE, AppContainer.from(context).sessionStore.currentStartupConnectionMode)
    }

    /**
     * The reserve settings saved with the enhanced tunnel; in that mode the API host is not this
     * server, so sign-in, the chat list and a new message's unread mark all come over /tunnel/v1.
     */
    @Test
    fun tunnelModeSignsInAndLoadsTheChatListThroughTheTunnel() = launchWith({ it.putBoolean("ask_connection_mode_on_launch", true) }) {
        val anna = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), anna)
        val bob = server.createAccount("bob@example.com", PASSWORD)
        server.put("/api/auth/profile", mapOf("name" to "Bob", "username" to "bob"), bob)
        // The create reply may or may not wrap the group in a "group" object. Both shapes yield
        // the id.
        val team = server.post("/api/groups/create", mapOf("name" to "Team"), bob).let { (it.getAsJsonObject("group") ?: it).get("id").asInt }
        server.post("/api/groups/$team/invite", mapOf("username" to "anna"), bob)
        // Anna has exactly one incoming invite, Bob's, so index 0 is safe to take.
        val invite = server.get("/api/groups/invites/incoming", anna).getAsJsonArray("requests")[0].asJsonObject.get("id").asInt
        server.post("/api/groups/invites/$invite/accept", token = anna)

        compose.onNodeWithTag("connection_reserve_settings").performClick()
        // The test waits for the reserve settings to report Verified before it changes them.
        awaitText(ConnectionModeL10n.statusTitle(ReserveConnectionVerificationState.Verified))
        // These controls sit below the fold, so each is scrolled into view before the click.
        compose.onNodeWithTag("reserve_enhanced_switch").performScrollTo().performClick()
        compose.onNodeWithTag("reserve_transport_ENHANCED").performScrollTo().performClick()
        compose.onNodeWithTag("reserve_settings_save").performScrollTo().performClick()
        compose.onNodeWithTag("connection_mode_RESERVE_TUNNEL").performScrollTo().performClick()
        fillLogin(EMAIL, PASSWORD)
        // The unmerged tree is searched, so the tag is found even inside a merged clickable row.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("chat_row_$team", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val store = AppContainer.from(context).sessionStore
        assertEquals(StartupConnectionMode.RESERVE_TUNNEL, store.currentStartupConnectionMode)
        assertNotEquals(server.baseUrl, store.effectiveApiBaseUrl())
        // The unread mark comes from message:new on the tunnel's realtime stream.
        server.post("/api/groups/$team/messages", mapOf("content" to "ping"), bob)
        // The unread tag is the row tag plus "_unread"; for example, group 5 gives
        // chat_row_5_unread. It appears only when Bob's "ping" arrives over the tunnel.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("chat_row_${team}_unread", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A session restored in the enhanced tunnel mode. The sockets (re)connect while the session
     * check and then the chat list are on their way over the tunnel: neither dies on its close.
     * Signing out closes the tunnel under what is still waiting on it: that fails its call, not
     * an OkHttp thread.
     */
    @Test
    fun tunnelModeReconnectLeavesTheRequestsOnTheTunnelAlive() {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        val team = server.post("/api/groups/create", mapOf("name" to "Team"), token).let { (it.getAsJsonObject("group") ?: it).get("id").asInt }
        // Uncaught exceptions from every thread are collected here instead of ending the run. The
        // list is synchronized because several threads may fail at once.
        val died = Collections.synchronizedList(mutableListOf<Throwable>())
        // The previous handler is kept so that finally can restore it, even when an assertion
        // inside fails.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died += e }
        try {
            launchWith({
                // This seeds a signed-in session already in enhanced tunnel mode. The app starts
                // by checking the token over the tunnel instead of showing sign-in.
                it.putString("auth_token", token).putBoolean("experimental_reserve_tunnel_enabled", true)
                    .putString("reserve_tunnel_transport_mode", "ENHANCED").putString("startup_connection_mode", "RESERVE_TUNNEL")
                    .putString("preferred_connection_mode", "RESERVE_TUNNEL")
            }) {
                // The timeout is 30 seconds because the session check and the chat list both cross
                // the tunnel while its sockets reconnect.
                compose.waitUntil(30_000) { compose.onAllNodesWithTag("chat_row_$team", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
                assertEquals(StartupConnectionMode.RESERVE_TUNNEL, AppContainer.from(context).sessionStore.currentStartupConnectionMode)
                // Tab 4 holds home_logout; the refresh test reaches it the same way.
                compose.onNodeWithTag("home_tab_4").performClick()
                compose.onNodeWithTag("home_logout").performScrollTo().performClick()
                // The sign-in form appearing means logout has finished.
                awaitTag("auth_email")
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // This runs after the scenario has closed, so threads that died during shutdown, up to the
        // handler restore, are counted too.
        assertEquals(emptyList<Throwable>(), died.toList())
    }

    @Test
    fun storedSessionIsRestoredOnStart() {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        // Only auth_token is seeded. Together with appSetup's device id, the app should open home
        // without signing in.
        launchWith({ it.putString("auth_token", token) }) {
            awaitTag("home_tab_1")
        }
    }

    @Test
    fun deepLinksReachTheirStoresOnLaunchAndInTheRunningActivity() {
        // The container is taken once, before any activity. The checks below read its stores after
        // each activity has handled its link.
        val container = AppContainer.from(context)
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        fun open(uri: String) = Robolectric.buildActivity(MainActivity::class.java, link(uri)).setup()
        // A code is normalized by extractCode and again by submit; as the patterns stand, only a
        // short code stays within the length limit after both.
        open("melrarix://contact-invite/Ab1").close()
        // The expected code goes through normalize twice, the same number of times the app applies
        // it. !! fails the test if the code is rejected.
        val contactCode = ContactInviteDeepLinkStore.normalize(ContactInviteDeepLinkStore.normalize("Ab1"))!!
        assertEquals(contactCode, container.contactInviteDeepLinkStore.pendingCode.value)
        // The links the server hands out are in a form the app opens.
        val link = server.post("/api/contact-invites", mapOf("type" to "ONE_TIME"), server.createAccount(EMAIL, PASSWORD)).getAsJsonObject("link")
        // This uses a fresh account, since the call only needs a token. The code extracted from
        // the returned url must equal the returned code after normalize.
        assertEquals(ContactInviteDeepLinkStore.normalize(link.get("code").asString), ContactInviteDeepLinkStore.extractCode(Uri.parse(link.get("url").asString)))
        // The contact-invite extractor passes on this links.example path, so the invite store takes it.
        open("https://links.example/invite/Xy3").close()
        assertEquals(InviteLinkDeepLinkStore.normalize(InviteLinkDeepLinkStore.normalize("Xy3"))!!, container.inviteLinkDeepLinkStore.pendingCode.value)
        // "News" arrives as the slug "news". use destroys this activity at the end.
        open("melrarix://c/News").use { running ->
            assertEquals("news", container.publicChannelLinkDeepLinkStore.pendingSlug.value)
            // newIntent delivers a second link to the already running activity. Its
            // "My%20Channel!!" is asserted to become "my-channel".
            running.newIntent(link("https://melrarix.app/c/My%20Channel!!"))
            assertEquals("my-channel", container.publicChannelLinkDeepLinkStore.pendingSlug.value)
        }
    }

    @Test
    fun emptyThenWrongPasswordShowErrorsThenTheRightOneSignsIn() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        // The app checks for an empty password with its own text. A wrong password shows a
        // different message; both waits match the exact wording.
        fillLogin(EMAIL, "")
        awaitText("Укажи email и пароль.")
        fillLogin(EMAIL, "wrong-password")
        awaitText("Wrong email or password.")
        fillLogin(EMAIL, PASSWORD)
        awaitTag("home_tab_1")
    }

    @Test
    fun registerWithClaimCodeConfirmEmailAfterResendThenSetUpProfile() = launchWith {
        // The dev endpoint reserves "anna" and returns the claim code that the register form
        // takes.
        val claim = server.post("/__dev/reserve-username", mapOf("username" to "anna")).get("claimCode").asString
        compose.onNodeWithTag("auth_mode_register").performClick()
        compose.onNodeWithTag("auth_username_claim").performTextReplacement(claim)
        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        // The first mailed code is kept so the wait below can tell when the resend has produced a
        // new one.
        val first = server.mailedCode(EMAIL, "email_verification")
        compose.onNodeWithTag("auth_challenge_resend").performClick()
        // This waits until the latest mailed code differs, so the code entered next is the resent
        // one.
        compose.waitUntil(10_000) { server.mailedCode(EMAIL, "email_verification") != first }
        enterCode(server.mailedCode(EMAIL, "email_verification")!!)
        // First run: the claimed username is already set, only the name is missing.
        awaitText("Заполните профиль")
        // The claimed username shows prefilled on the setup screen.
        compose.onNodeWithText("anna").assertExists()
        enterProfileName("Anna")
        awaitTag("home_tab_1")
    }

    @Test
    fun googleSignInCreatesTheAccountWhoseSetupRefusesATakenUsername() = launchWith {
        // This account owns "anna". It never signs in, so it needs no deviceId.
        val token = server.createAccount(EMAIL, PASSWORD)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        compose.onNodeWithTag("auth_email").performTextReplacement("g.user@example.com")
        compose.onNodeWithTag("auth_google").performClick()
        awaitText("Заполните профиль")
        // Name, username, claim code: "anna" belongs to the other account.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("G")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("anna")
        awaitText("Ник занят, попробуйте другой")
        // The button stays disabled while the username is taken and enables once a free one is
        // checked.
        compose.onNodeWithText("Продолжить").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("g.user")
        awaitText("Ник свободен")
        compose.onNodeWithText("Продолжить").assertIsEnabled()
    }

    @Test
    fun twoFactorWrongCodeCancelThenTwoFactorAndNewDeviceCodes() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        server.post("/api/auth/2fa/setup", token = token)
        // Confirming with a current TOTP turns 2FA on, so the next sign-in asks for a code.
        server.post("/api/auth/2fa/confirm", mapOf("code" to totp()), token = token)

        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        // "00000" is used as the wrong code. Cancel must then bring back the email form.
        enterCode("00000")
        awaitText("Wrong code.")
        compose.onNodeWithTag("auth_challenge_cancel").performClick()
        awaitTag("auth_email")

        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        // totp() asks the server each time, so this code is current even though the first one has
        // been used.
        enterCode(totp())
        // This device is new to the account, so a mailed code follows the 2FA code.
        awaitText("Новое устройство")
        enterCode(server.mailedCode(EMAIL, "device_verification")!!)
        awaitTag("home_tab_1")
    }

    @Test
    fun passwordResetByMailedCodeThenSignInWithTheNewPassword() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        compose.onNodeWithTag("auth_email").performTextReplacement(EMAIL)
        // tap is used because this button may be below the visible area.
        compose.onNodeWithTag("auth_forgot_password").tap()
        compose.onNodeWithTag("reset_submit").performClick()
        awaitTag("reset_code")
        compose.onNodeWithTag("reset_code").performTextReplacement(server.mailedCode(EMAIL, "password_reset")!!)
        compose.onNodeWithTag("reset_new_password").performTextReplacement("new-secret-1")
        // The repeat is left unequal on purpose, to get the mismatch error before the matching
        // submit.
        compose.onNodeWithTag("reset_repeat_password").performTextReplacement("new-secret-2")
        compose.onNodeWithTag("reset_submit").performClick()
        awaitText("Пароли не совпадают.")
        compose.onNodeWithTag("reset_repeat_password").performTextReplacement("new-secret-1")
        compose.onNodeWithTag("reset_submit").performClick()
        awaitText("Пароль обновлён. Теперь можно войти с новым паролем.")
        fillLogin(EMAIL, "new-secret-1")
        awaitTag("home_tab_1")
    }

    @Test
    fun refreshShowsTheServerProfileAndLogoutReturnsToSignIn() {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        launchWith({ it.putString("auth_token", token) }) {
            awaitTag("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            // The name changes on the server after the app has loaded the profile. Only the
            // refresh button brings "Anna K" onto the screen.
            server.put("/api/auth/profile", mapOf("name" to "Anna K"), token)
            compose.onNodeWithTag("home_refresh_user").performClick()
            awaitText("Anna K")
            compose.onNodeWithTag("home_logout").performClick()
            awaitTag("auth_email")
        }
    }

    /** Writes [seedPrefs] into the session prefs, then runs [body] with MainActivity started. */
    private fun launchWith(seedPrefs: (SharedPreferences.Editor) -> Unit = {}, body: () -> Unit) {
        // The prefs are committed synchronously before launch. With no seed, the commit writes
        // nothing new.
        prefs.edit().also(seedPrefs).commit()
        // use closes the scenario after body, so the activity is destroyed even when body throws.
        ActivityScenario.launch(MainActivity::class.java).use { body() }
    }

    private fun fillLogin(email: String, password: String) {
        // The form is awaited first, so this works right after launch or after a screen change.
        awaitTag("auth_email")
        compose.onNodeWithTag("auth_email").performTextReplacement(email)
        compose.onNodeWithTag("auth_password").performTextReplacement(password)
        compose.onNodeWithTag("auth_submit").tap()
    }

    /** The auth and setup screens scroll: on Robolectric's small screen a lower button is out of view until scrolled to. */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    private fun enterCode(code: String) {
        compose.onNodeWithTag("auth_challenge_code").performTextReplacement(code)
        // No scroll is needed here, because the code field and its submit button are clicked
        // directly.
        compose.onNodeWithTag("auth_challenge_submit").performClick()
    }

    private fun enterProfileName(name: String) {
        // The name is the first of the setup screen's three fields.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        compose.onNodeWithText("Продолжить").tap()
    }

    /**
     * Asks the dev endpoint for the current TOTP of EMAIL. The email goes into the query as it is.
     */
    private fun totp(): String = server.get("/__dev/totp?email=$EMAIL").get("code").asString

    /**
     * This waits only for the tag to exist in the merged tree. A timeout fails the test from
     * waitUntil.
     */
    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * This matches the exact full text in the merged tree, so any change to the wording breaks the
     * wait.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * This is the device id appSetup writes. Accounts created with it count this install as
         * known.
         */
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
        const val PASSWORD = "secret-1"
    }
}
