/*
 * Passes a crop diameter in pixels to the given change callback.
 */
package com.melrarix.app.ui.profile

internal fun reportCropDiameter(onCropDiameterChanged: (Float) -> Unit, cropPx: Float) {
    onCropDiameterChanged(cropPx)
}
