package com.melrarix.app.feature.chats

class IndexedItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Content type is always null; the item is still looked up by index.
    override fun invoke(index: Int): Any? {
        // An index outside items throws here, as with the key lambda.
        items[index]
        return null
    }
}
