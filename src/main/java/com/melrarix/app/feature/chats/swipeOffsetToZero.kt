package com.melrarix.app.feature.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Slides the swiped row back to its resting position.
private suspend fun swipeOffsetToZero(offsetX: Animatable<Float, AnimationVector1D>) { offsetX.animateTo(0f, tween(180)) }
