package com.melrarix.app.ui.whisper

// Default content type for list items: every item gets none.
object WhisperItemNoValue : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, even a null one, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
