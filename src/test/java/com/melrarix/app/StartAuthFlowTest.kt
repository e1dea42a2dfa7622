package com.melrarix.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.SemanticsNodeInteraction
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
import com.melrarix.app.core.session.StartupConnectionMode
import com.melrarix.app.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start chain from MainActivity against the stand-in server (J1, J3, J5-J11). Each test
 * points the app at the server through its reserve entry setting, then starts MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class StartAuthFlowTest {
    private val server = StandInServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("melrarix_android_session", Context.MODE_PRIVATE)
    private val appSetup = object : ExternalResource() {
        override fun before() {
            // AppContainer is a process singleton: drop the one an earlier test built on its own
            // Application, so this test's container reads this test's prefs.
            AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            server.pointAppAt(context)
            prefs.edit().putString("device_id", DEVICE).commit()
        }
    }
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(appSetup).around(compose)

    @Test
    fun j1_pickerChoosesTheReserveChannel() = launchWith({ it.putBoolean("ask_connection_mode_on_launch", true) }) {
        awaitTag("connection_mode_NORMAL")
        compose.onNodeWithTag("connection_mode_RESERVE").performClick()
        awaitTag("auth_email")
        assertEquals(StartupConnectionMode.RESERVE, AppContainer.from(context).sessionStore.currentStartupConnectionMode)
    }

    @Test
    fun j3_storedSessionIsRestoredOnStart() {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        launchWith({ it.putString("auth_token", token) }) {
            awaitTag("home_tab_1")
        }
    }

    @Test
    fun j5_wrongPasswordShowsTheServerErrorThenTheRightOneSignsIn() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        fillLogin(EMAIL, "wrong-password")
        awaitText("Wrong email or password.")
        fillLogin(EMAIL, PASSWORD)
        awaitTag("home_tab_1")
    }

    @Test
    fun j6_j10_registerWithClaimCodeConfirmEmailAfterResendThenSetUpProfile() = launchWith {
        val claim = server.post("/__dev/reserve-username", mapOf("username" to "anna")).get("claimCode").asString
        compose.onNodeWithTag("auth_mode_register").performClick()
        compose.onNodeWithTag("auth_username_claim").performTextReplacement(claim)
        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        val first = server.mailedCode(EMAIL, "email_verification")
        compose.onNodeWithTag("auth_challenge_resend").performClick()
        compose.waitUntil(10_000) { server.mailedCode(EMAIL, "email_verification") != first }
        enterCode(server.mailedCode(EMAIL, "email_verification")!!)
        // First run: the claimed username is already set, only the name is missing (J10).
        awaitText("Заполните профиль")
        compose.onNodeWithText("anna").assertExists()
        enterProfileName("Anna")
        awaitTag("home_tab_1")
    }

    @Test
    fun j7_googleSignInCreatesTheAccount() = launchWith {
        compose.onNodeWithTag("auth_email").performTextReplacement("g.user@example.com")
        compose.onNodeWithTag("auth_google").performClick()
        awaitText("Заполните профиль")
    }

    @Test
    fun j8_twoFactorWrongCodeCancelThenTwoFactorAndNewDeviceCodes() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        server.post("/api/auth/2fa/setup", token = token)
        server.post("/api/auth/2fa/confirm", mapOf("code" to totp()), token = token)

        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        enterCode("00000")
        awaitText("Wrong code.")
        compose.onNodeWithTag("auth_challenge_cancel").performClick()
        awaitTag("auth_email")

        fillLogin(EMAIL, PASSWORD)
        awaitTag("auth_challenge_code")
        enterCode(totp())
        // This device is new to the account, so a mailed code follows the 2FA code.
        awaitText("Новое устройство")
        enterCode(server.mailedCode(EMAIL, "device_verification")!!)
        awaitTag("home_tab_1")
    }

    @Test
    fun j9_passwordResetByMailedCodeThenSignInWithTheNewPassword() = launchWith {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        compose.onNodeWithTag("auth_email").performTextReplacement(EMAIL)
        compose.onNodeWithTag("auth_forgot_password").tap()
        compose.onNodeWithTag("reset_submit").performClick()
        awaitTag("reset_code")
        compose.onNodeWithTag("reset_code").performTextReplacement(server.mailedCode(EMAIL, "password_reset")!!)
        compose.onNodeWithTag("reset_new_password").performTextReplacement("new-secret-1")
        compose.onNodeWithTag("reset_repeat_password").performTextReplacement("new-secret-1")
        compose.onNodeWithTag("reset_submit").performClick()
        awaitText("Пароль обновлён. Теперь можно войти с новым паролем.")
        fillLogin(EMAIL, "new-secret-1")
        awaitTag("home_tab_1")
    }

    @Test
    fun j11_refreshShowsTheServerProfileAndLogoutReturnsToSignIn() {
        val token = server.createAccount(EMAIL, PASSWORD, deviceId = DEVICE)
        server.put("/api/auth/profile", mapOf("name" to "Anna", "username" to "anna"), token)
        launchWith({ it.putString("auth_token", token) }) {
            awaitTag("home_tab_4")
            compose.onNodeWithTag("home_tab_4").performClick()
            server.put("/api/auth/profile", mapOf("name" to "Anna K"), token)
            compose.onNodeWithTag("home_refresh_user").performClick()
            awaitText("Anna K")
            compose.onNodeWithTag("home_logout").performClick()
            awaitTag("auth_email")
        }
    }

    /** Writes [seedPrefs] into the session prefs, then runs [body] with MainActivity started. */
    private fun launchWith(seedPrefs: (SharedPreferences.Editor) -> Unit = {}, body: () -> Unit) {
        prefs.edit().also(seedPrefs).commit()
        ActivityScenario.launch(MainActivity::class.java).use { body() }
    }

    private fun fillLogin(email: String, password: String) {
        awaitTag("auth_email")
        compose.onNodeWithTag("auth_email").performTextReplacement(email)
        compose.onNodeWithTag("auth_password").performTextReplacement(password)
        compose.onNodeWithTag("auth_submit").tap()
    }

    /** The auth and setup screens scroll: on Robolectric's small screen a lower button is out of view until scrolled to. */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    private fun enterCode(code: String) {
        compose.onNodeWithTag("auth_challenge_code").performTextReplacement(code)
        compose.onNodeWithTag("auth_challenge_submit").performClick()
    }

    private fun enterProfileName(name: String) {
        // The name is the first of the setup screen's three fields.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        compose.onNodeWithText("Продолжить").tap()
    }

    private fun totp(): String = server.get("/__dev/totp?email=$EMAIL").get("code").asString

    private fun awaitTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        const val DEVICE = "robolectric-device"
        const val EMAIL = "anna@example.com"
        const val PASSWORD = "secret-1"
    }
}
