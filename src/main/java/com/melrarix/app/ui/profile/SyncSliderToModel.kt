package com.melrarix.app.ui.profile

import androidx.compose.runtime.MutableDoubleState
import kotlin.math.abs

/** Puts the slider on the price step nearest to the model's price (the lower one on a tie). */
internal fun PaidPublicMessagesSettingsModel.syncSliderToModel(priceSteps: List<Int>, sliderIndex: MutableDoubleState) {
    sliderIndex.doubleValue = (priceSteps.withIndex().minByOrNull { abs(it.value - priceHearts) }?.index ?: 0).toDouble()
}
