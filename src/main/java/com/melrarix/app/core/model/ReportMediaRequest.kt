/*
 * Media report body: a required type and an optional comment that defaults to null.
 */
package com.melrarix.app.core.model

data class ReportMediaRequest(
    val type: String,
    val comment: String? = null
)
