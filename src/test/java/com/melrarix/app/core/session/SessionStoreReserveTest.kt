/*
 * Drives a real SessionStore through applyReserveConnectionSettings via one helper that fixes
 * every argument except whether reserve entry is on and the transport profile. The tests then read
 * the resulting API base URL, tunnel use, startup mode and tunnel WebSocket URL. In every test the
 * custom proxy fields are empty with port 0, and the tunnel mode is DIRECT.
 */
package com.melrarix.app.core.session

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reserve settings: what applyReserveConnectionSettings makes the network layer talk to. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreReserveTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext())

    private fun apply(enabled: Boolean, profile: ReserveTransportProfile = ReserveTransportProfile.LEGACY_PROXY) =
        store.applyReserveConnectionSettings(
            reserveEntryEnabled = enabled,
            reserveEntryBaseUrl = "http://127.0.0.1:4321/",
            reserveTransportProfile = profile,
            reserveV2ProxySource = ReserveV2ProxySource.MELRARIX_BUILT_IN,
            reserveCustomProxyProtocol = ReserveCustomProxyProtocol.HTTPS_CONNECT,
            reserveCustomProxyHost = "",
            reserveCustomProxyPort = 0,
            reserveCustomProxyUsername = "",
            reserveCustomProxyPassword = "",
            experimentalTunnelEnabled = false,
            reserveTunnelTransportMode = ReserveTunnelTransportMode.DIRECT,
        )

    @Test
    fun reserveEntryPointsTheApiAtTheReserveUrl() {
        apply(enabled = true)
        // The reserve URL comes back with its trailing slash removed.
        assertEquals("http://127.0.0.1:4321", store.effectiveApiBaseUrl())
        // The default LEGACY_PROXY profile uses no tunnel path even with reserve entry on.
        assertFalse(store.usesAnyReserveTunnelPath())
    }

    @Test
    fun reserveEntryOffFallsBackToTheNormalApiAndMode() {
        apply(enabled = true)
        store.selectStartupConnectionMode(StartupConnectionMode.RESERVE)
        // Turning reserve entry off after RESERVE was selected resets the startup mode to NORMAL
        // and the base URL to the normal API.
        apply(enabled = false)
        assertEquals(StartupConnectionMode.NORMAL, store.currentStartupConnectionMode)
        assertEquals("https://api.service.example/", store.effectiveApiBaseUrl())
    }

    @Test
    fun tunnelProfileSendsTheApiThroughTheReserveTunnel() {
        apply(enabled = true, profile = ReserveTransportProfile.KSMP_TUNNEL_V2)
        store.selectStartupConnectionMode(StartupConnectionMode.RESERVE)
        assertTrue(store.usesAnyReserveTunnelPath())
        // With the tunnel profile, the API base URL stays the normal one, because requests go
        // through the tunnel rather than straight to the reserve URL.
        assertEquals("https://api.service.example/", store.effectiveApiBaseUrl())
        // The tunnel URL reuses the reserve entry's host and port with the ws scheme and a fixed
        // path.
        assertEquals("ws://127.0.0.1:4321/tunnel/v1", store.reserveTunnelWebSocketUrl())
    }
}
