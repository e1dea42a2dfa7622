/*
 * Defines two mode constants, Profile and Token, with ordinals 0 and 1.
 */
package com.melrarix.app.ui.findme

enum class FindMeMode {
    Profile, Token
}
