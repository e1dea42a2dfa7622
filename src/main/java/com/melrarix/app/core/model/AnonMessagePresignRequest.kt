/*
 * Its single mimeType field defaults to application/octet-stream when the caller omits it.
 */
package com.melrarix.app.core.model

data class AnonMessagePresignRequest(val mimeType: String = "application/octet-stream")
