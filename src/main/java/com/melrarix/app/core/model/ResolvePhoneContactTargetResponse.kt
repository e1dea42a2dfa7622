/*
 * Reply with a single nullable ok flag that defaults to null.
 */
package com.melrarix.app.core.model

data class ResolvePhoneContactTargetResponse(
    val ok: Boolean? = null,
)
