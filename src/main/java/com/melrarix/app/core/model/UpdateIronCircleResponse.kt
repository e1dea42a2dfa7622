/*
 * Reports the iron circle setting as a required Boolean with no default.
 */
package com.melrarix.app.core.model

data class UpdateIronCircleResponse(
    val ironCircleEnabled: Boolean
)
