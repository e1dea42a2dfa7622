/*
 * Startup connection choice: UNDECIDED, normal, or one of two reserve modes.
 */
package com.melrarix.app.core.session

enum class StartupConnectionMode {
    UNDECIDED,
    NORMAL,
    RESERVE,
    RESERVE_TUNNEL,
}
