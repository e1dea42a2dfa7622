/*
 * Holds just an optional ok flag, which stays null unless one is supplied.
 */
package com.melrarix.app.core.model

data class EmptyResponse(val ok: Boolean? = null)
