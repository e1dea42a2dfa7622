/*
 * Compile-time switches that keep Android video and whisper calls turned off.
 */
package com.melrarix.app.core.calls

const val ANDROID_VIDEO_CALLS_ENABLED = false
const val ANDROID_WHISPER_CALLS_ENABLED = false
