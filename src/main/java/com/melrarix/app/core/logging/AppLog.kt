package com.melrarix.app.core.logging

import android.util.Log
import com.melrarix.app.BuildConfig

/**
 * The app's log: debug lines only when BuildConfig.VERBOSE_RUNTIME_LOGS is on, warnings and errors
 * always.
 */
object AppLog {
    fun d(tag: String, message: String) {
        if (BuildConfig.VERBOSE_RUNTIME_LOGS) Log.d(tag, message)
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
