package com.melrarix.app.ui.feed

// Default content type: every item gets none
object CommentItemsNoKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
