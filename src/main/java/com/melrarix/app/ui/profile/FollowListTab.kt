/*
 * Two-value enum that selects between the following and followers lists.
 */
package com.melrarix.app.ui.profile

internal enum class FollowListTab {
    Following,
    Followers,
}
