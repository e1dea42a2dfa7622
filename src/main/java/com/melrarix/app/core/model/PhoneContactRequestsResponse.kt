/*
 * Wraps phone contact requests in a list that defaults to empty.
 */
package com.melrarix.app.core.model

data class PhoneContactRequestsResponse(val requests: List<PhoneContactRequestDto> = emptyList())
