package com.melrarix.app.feature.chats

private class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, though the result is always null.
     */
    override fun invoke(index: Int): Any? {
        // Only touches the item; every item shares the same (null) content type.
        items[index]
        return null
    }
}
