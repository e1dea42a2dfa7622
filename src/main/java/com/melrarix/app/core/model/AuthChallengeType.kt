/*
 * The three challenge kinds: email, two-factor and device.
 */
package com.melrarix.app.core.model

enum class AuthChallengeType { EMAIL, TWO_FACTOR, DEVICE }
