package com.melrarix.app.testing

import android.media.AudioTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The microphone and speaker for call tests: every AudioRecord hears a 440 Hz tone in real time
 * (20 ms a frame), and each AudioTrack counts the non-silent samples played on it, so a test sees
 * whether decoded voice reached a speaker and how many speakers got some.
 */
object AudioDevices {
    val heardSamples = ConcurrentHashMap<Any, AtomicInteger>()

    fun install() {
        heardSamples.clear()
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * Math.PI * 440 * phase++ / 16_000)).toInt().toShort()
                return sizeInShorts
            }
        })
    }

    /** Speakers that played decoded (non-silent) audio. */
    fun speakersWithVoice(): Int = heardSamples.values.count { it.get() > 0 }

    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
            val voiced = (offsetInShorts until offsetInShorts + sizeInShorts).count { audioData[it].toInt() != 0 }
            heardSamples.getOrPut(this) { AtomicInteger() }.addAndGet(voiced)
            return sizeInShorts
        }
    }
}
