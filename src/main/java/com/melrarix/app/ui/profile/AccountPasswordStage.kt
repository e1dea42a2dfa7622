/*
 * Two enum stages, Idle and CodeSent, in that declaration order.
 */
package com.melrarix.app.ui.profile

enum class AccountPasswordStage { Idle, CodeSent }
