/*
 * Requires a profile; community and publicDmPolicy default to null when omitted.
 */
package com.melrarix.app.core.model

data class PublicProfileResponse(
    val profile: PublicProfileDto,
    val community: PublicProfileCommunityDto? = null,
    val publicDmPolicy: PublicDmPolicy? = null
)
