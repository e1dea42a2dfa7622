/*
 * Sets the rounded corner radii that MelrarixTheme passes to MaterialTheme as its small, medium
 * and large shapes.
 */
package com.melrarix.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val MelrarixShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(30.dp)
)
