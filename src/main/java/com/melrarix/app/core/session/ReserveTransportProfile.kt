/*
 * Names the two reserve transport profiles: legacy proxy and KSMP_TUNNEL_V2.
 */
package com.melrarix.app.core.session

enum class ReserveTransportProfile {
    LEGACY_PROXY,
    KSMP_TUNNEL_V2,
}
