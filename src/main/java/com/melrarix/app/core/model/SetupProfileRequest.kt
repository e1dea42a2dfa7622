package com.melrarix.app.core.model

/**
 * First-run profile: name and username are required; claimCode unlocks a reserved username.
 */
data class SetupProfileRequest(
    val name: String,
    val username: String,
    val claimCode: String? = null
)
