/*
 * Holds one required Boolean, enabled, for the iron circle setting.
 */
package com.melrarix.app.core.model

data class UpdateIronCircleRequest(
    val enabled: Boolean
)
