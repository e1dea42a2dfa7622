package com.melrarix.app.core.settings

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhisperCallSettingsStoreTest {
    /** Forcing PCM clears forced Opus and outranks the quality level for codec and price. */
    @Test
    fun forcedPcmOutranksUltraQuality() {
        val store = WhisperCallSettingsStore(ApplicationProvider.getApplicationContext())
        store.updateVoiceQuality(WhisperCallSettingsStore.VoiceQuality.ULTRA)
        store.updateForceOpusCalls(true)
        store.updateForcePcmCalls(true)

        assertFalse(store.forceOpusCalls)
        assertEquals("pcm16", store.resolveVoiceCodecProfile().kind)
        assertEquals(WhisperCallRate(audioPerMinute = 10, cryptoPerMinute = 0), store.resolveVoiceRate())
        // The choice is persisted: a new store reads the same settings back.
        assertEquals("pcm16", WhisperCallSettingsStore(ApplicationProvider.getApplicationContext()).resolveVoiceCodecProfile().kind)
    }
}
