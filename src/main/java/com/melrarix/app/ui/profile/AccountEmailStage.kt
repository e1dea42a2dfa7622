/*
 * Two enum stages, Edit and Confirm, in that declaration order.
 */
package com.melrarix.app.ui.profile

enum class AccountEmailStage { Edit, Confirm }
