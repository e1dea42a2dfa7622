/*
 * Groups what one public profile load gathers into a single value: nullable profile, community and
 * stats, a media list, and a DM policy defaulting to null.
 */
package com.melrarix.app.ui.profile

import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.PublicDmPolicy
import com.melrarix.app.core.model.PublicProfileCommunityDto
import com.melrarix.app.core.model.PublicProfileDto
import com.melrarix.app.core.model.UserStatsResponse

data class PublicProfileBundle(
    val profile:         PublicProfileDto?,
    val community:       PublicProfileCommunityDto?,
    val stats:           UserStatsResponse?,
    val mediaItems:      List<ProfileMediaItemDto>,
    val publicDmPolicy:  PublicDmPolicy? = null
)
