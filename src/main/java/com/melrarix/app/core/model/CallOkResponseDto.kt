/*
 * Holds only a nullable ok flag, which is null when left unset.
 */
package com.melrarix.app.core.model

data class CallOkResponseDto(
    val ok: Boolean? = null
)
