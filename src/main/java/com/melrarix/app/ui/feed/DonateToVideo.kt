package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.WalletTransferRequestDto
import com.melrarix.app.core.network.ApiErrorParser
import com.melrarix.app.ui.profile.walletNumber
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends hearts from the wallet to a video's author, with the video named on the transfer, and
 * tells the result in a short notice: the new balance, or why the server turned it down.
 */
internal suspend fun donateToVideo(container: AppContainer, item: ProfileMediaItemDto, amount: Int, context: Context) {
    runCatching {
        container.api.transferWalletHearts(
            WalletTransferRequestDto(
                recipientId = item.owner.id,
                amount = amount,
                purpose = "donation",
                mediaId = item.id,
                donationContext = "feed",
            ),
        )
    }.onSuccess { response ->
        Toast.makeText(context, FeedL10n.donateSent(response.transferredAmount ?: amount, walletNumber(response.balance)), Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        if (error is CancellationException) throw error
        val text = ApiErrorParser.toMessage(error)
        val notice = when {
            text.contains("Insufficient", ignoreCase = true) || text.contains("Недостаточно", ignoreCase = true) -> FeedL10n.donateNotEnough()
            text.contains("Cannot gift yourself", ignoreCase = true) -> FeedL10n.donateOwnVideo()
            else -> text
        }
        Toast.makeText(context, notice, Toast.LENGTH_SHORT).show()
    }
}
