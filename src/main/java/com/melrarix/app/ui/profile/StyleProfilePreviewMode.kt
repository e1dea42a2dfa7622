/*
 * Lists the two viewpoints a profile style preview can take.
 */
package com.melrarix.app.ui.profile

enum class StyleProfilePreviewMode {
    Me,
    Others,
}
