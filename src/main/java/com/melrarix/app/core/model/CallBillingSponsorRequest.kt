/*
 * Carries one required accept flag, the only data of a sponsor request.
 */
package com.melrarix.app.core.model

data class CallBillingSponsorRequest(
    val accept: Boolean
)
