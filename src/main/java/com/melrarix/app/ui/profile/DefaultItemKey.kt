package com.melrarix.app.ui.profile

// Default content type for lazy list items: none.
internal object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Every item maps to null, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
