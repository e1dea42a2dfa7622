/*
 * Direct-message charging modes; ALLOW_ALL never requires payment in PublicDmPolicy.
 */
package com.melrarix.app.core.model

enum class PublicDmPolicyMode {
    ALLOW_ALL,
    PAID_FIRST_MESSAGE,
    PAID_EVERY_MESSAGE,
}
