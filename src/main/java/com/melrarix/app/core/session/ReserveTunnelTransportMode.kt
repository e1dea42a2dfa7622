/*
 * Names the two reserve tunnel transport modes: DIRECT and ENHANCED.
 */
package com.melrarix.app.core.session

enum class ReserveTunnelTransportMode {
    DIRECT,
    ENHANCED,
}
