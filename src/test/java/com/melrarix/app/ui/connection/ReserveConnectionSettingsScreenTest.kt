package com.melrarix.app.ui.connection

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.testing.StandInServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A typed reserve address is saved only after it answers as a Melrarix server. */
@RunWith(RobolectricTestRunner::class)
class ReserveConnectionSettingsScreenTest {
    private val server = StandInServer()
    // The screen's check resumes from an IO thread; a standard test dispatcher brings it back to the
    // test's thread, where the default unconfined one would lay out the screen from the IO thread.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())

    // The compose rule hosts the screen in a bare ComponentActivity, which the app's manifest
    // does not declare.
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(hostActivity).around(compose)

    @Test
    fun reserveAddressIsVerifiedAgainstTheServerBeforeSaving() {
        val store = SessionStore(ApplicationProvider.getApplicationContext())
        var saved = false
        compose.setContent {
            ReserveConnectionSettingsScreen(sessionStore = store, onDismiss = {}, onSaved = { saved = true })
        }

        // The address form passes a host with a space, which OkHttp can't take as a URL.
        compose.onNodeWithTag("reserve_address").performTextReplacement("reserve example.com")
        waitForStatus(ConnectionModeL10n.statusTitle(ReserveConnectionVerificationState.InvalidFormat))

        // Nothing listens on port 1: the check fails and saving stays off.
        compose.onNodeWithTag("reserve_address").performTextReplacement("http://127.0.0.1:1")
        waitForStatus(ConnectionModeL10n.statusTitle(ReserveConnectionVerificationState.Failed("")))
        compose.onNodeWithTag("reserve_settings_save").assertIsNotEnabled()

        compose.onNodeWithTag("reserve_address").performTextReplacement(server.baseUrl)
        waitForStatus(ConnectionModeL10n.statusTitle(ReserveConnectionVerificationState.Verified))
        compose.onNodeWithTag("reserve_settings_save").assertIsEnabled().performClick()

        assertTrue(saved)
        assertTrue(store.hasReserveTransport())
        assertEquals(server.baseUrl, store.effectiveApiBaseUrl())
    }

    private fun waitForStatus(title: String) {
        compose.waitUntil(timeoutMillis = 15_000) {
            compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(title).assertExists()
    }
}
