/*
 * Orders packed reactions by widthPx in ascending order, so sorting with it puts the narrowest
 * first.
 */
package com.melrarix.app.feature.chats

private class PackedReactionWidthComparator(): Comparator<PackedReaction> {
    override fun compare(
        self: PackedReaction,
        other: PackedReaction,
    ): Int = compareValues(self.widthPx, other.widthPx)
}
