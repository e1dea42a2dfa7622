/*
 * Two-value mode choosing between login and registration.
 */
package com.melrarix.app.feature.auth

enum class AuthMode {
    LOGIN,
    REGISTER
}
