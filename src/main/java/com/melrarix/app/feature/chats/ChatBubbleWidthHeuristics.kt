/*
 * Computes dp widths that decide how wide a chat bubble holding media should be. Text and
 * reply-snippet lengths map to stepped target widths, and computeWideMediaSupportWidthDp takes the
 * largest of the reply preview, inline text and comment-bar needs. shouldPreferWideMediaCanvas
 * compares that width with the single-visual bubble width plus an 8 dp margin. The reaction footer
 * width adds up chip, spacing, padding and metadata widths, capped at the single-visual width.
 */
package com.melrarix.app.feature.chats

import kotlin.ranges.coerceAtLeast

internal fun computeCommentBarMinWidthDp(
    hasCommentBar: Boolean,
    shouldStretchCommentBar: Boolean,
    bubbleMaxWidthDp: Float
): Float = when {
    // A stretched comment bar asks for 220 dp but never more than the bubble maximum.
    !hasCommentBar || !shouldStretchCommentBar -> 0f
    else -> minOf(bubbleMaxWidthDp, 220f)
}

internal fun computeWideMediaSupportWidthDp(
    bubbleMaxWidthDp: Float,
    replySnippetLength: Int?,
    answerTextLength: Int?,
    hasCommentBar: Boolean,
    shouldStretchCommentBar: Boolean
): Float {
    var desiredWidthDp = 0f
    // The reply preview counts only when both lengths are known; 18 dp is added on top of its
    // target.
    if (replySnippetLength != null && answerTextLength != null) {
        desiredWidthDp = maxOf(
            desiredWidthDp,
            computeReplyPreviewTargetMaxWidthDp(
                bubbleContentMaxWidthDp = bubbleMaxWidthDp,
                replySnippetLength = replySnippetLength,
                answerTextLength = answerTextLength
            ) + 18f
        )
    }
    if (answerTextLength != null) {
        desiredWidthDp = maxOf(
            desiredWidthDp,
            computeMediaInlineTextTargetWidthDp(
                bubbleMaxWidthDp = bubbleMaxWidthDp,
                textLength = answerTextLength
            )
        )
    }
    return maxOf(
        desiredWidthDp,
        computeCommentBarMinWidthDp(
            hasCommentBar = hasCommentBar,
            shouldStretchCommentBar = shouldStretchCommentBar,
            bubbleMaxWidthDp = bubbleMaxWidthDp
        )
    )
}

internal fun shouldPreferWideMediaCanvas(
    singleVisualBubbleMaxWidthDp: Float,
    bubbleMaxWidthDp: Float,
    replySnippetLength: Int?,
    answerTextLength: Int?,
    hasCommentBar: Boolean,
    shouldStretchCommentBar: Boolean
): Boolean {
    val requestedWidthDp = computeWideMediaSupportWidthDp(
        bubbleMaxWidthDp = bubbleMaxWidthDp,
        replySnippetLength = replySnippetLength,
        answerTextLength = answerTextLength,
        hasCommentBar = hasCommentBar,
        shouldStretchCommentBar = shouldStretchCommentBar
    )
    // With a single-visual width of 200, an answer of 25 characters gives 196, which does not
    // exceed 208, so the result is false; 35 characters gives 236, so it is true.
    return requestedWidthDp > singleVisualBubbleMaxWidthDp + 8f
}

internal fun computeReactionFooterMinWidthDp(
    reactionCount: Int,
    hasCommentBar: Boolean,
    externalMediaReactionMode: Boolean,
    singleVisualBubbleMaxWidthDp: Float,
    showChannelViewsMeta: Boolean,
    isMine: Boolean
): Float {
    // No footer minimum when there are no reactions, a comment bar, or external media reaction
    // mode.
    if (reactionCount <= 0 || hasCommentBar || externalMediaReactionMode) return 0f
    // Chips shrink as the count grows so that more reactions fit.
    val chipWidthDp = when {
        reactionCount >= 6 -> 24f
        reactionCount >= 4 -> 28f
        else -> 32f
    }
    val horizontalPaddingDp = 16f
    val spacingDp = (reactionCount - 1).coerceAtLeast(0) * 2f
    val metaReserveDp = when {
        showChannelViewsMeta -> 70f
        isMine -> 52f
        else -> 34f
    }
    // For example, 3 reactions on an own message without channel views give 16 + 52 + 4 + 96 = 168
    // dp, capped at the single-visual width.
    return minOf(
        singleVisualBubbleMaxWidthDp,
        horizontalPaddingDp + metaReserveDp + spacingDp + (reactionCount * chipWidthDp)
    )
}

internal fun computeMediaInlineTextTargetWidthDp(
    bubbleMaxWidthDp: Float,
    textLength: Int
): Float {
    // Empty text yields 0 so it never raises the maximum taken by callers.
    if (textLength <= 0) return 0f
    return when {
        textLength <= 2 -> 48f
        textLength <= 6 -> 78f
        textLength <= 12 -> 112f
        textLength <= 20 -> 154f
        textLength <= 28 -> 196f
        textLength <= 40 -> 236f
        else -> bubbleMaxWidthDp
    }
}

internal fun computeReplyPreviewTargetMaxWidthDp(
    bubbleContentMaxWidthDp: Float,
    replySnippetLength: Int,
    answerTextLength: Int
): Float {
    return when {
        // Answers over 32 characters take the full width whatever the snippet length. Otherwise
        // the first band whose two limits both hold wins: a snippet of 10 with an answer of 10
        // fails the first band and matches the 0.44 band, giving 132 dp at a 300 dp maximum.
        answerTextLength > 32 -> bubbleContentMaxWidthDp
        replySnippetLength <= 8 && answerTextLength <= 12 -> bubbleContentMaxWidthDp * 0.34f
        replySnippetLength <= 14 && answerTextLength <= 18 -> bubbleContentMaxWidthDp * 0.44f
        replySnippetLength <= 22 && answerTextLength <= 24 -> bubbleContentMaxWidthDp * 0.56f
        replySnippetLength <= 28 && answerTextLength <= 30 -> bubbleContentMaxWidthDp * 0.66f
        else -> bubbleContentMaxWidthDp * 0.76f
    }
}
