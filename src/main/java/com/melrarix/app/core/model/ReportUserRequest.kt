/*
 * User report body; type defaults to "abusive_user", and comment and reason default to null.
 */
package com.melrarix.app.core.model

data class ReportUserRequest(
    val type: String = "abusive_user",
    val comment: String? = null,
    val reason: String? = null,
)
