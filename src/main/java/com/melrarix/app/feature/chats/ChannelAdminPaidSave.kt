/*
 * Saves a channel's paid-subscription settings. It reads the current editing state and turns the
 * plan drafts into update items. It sends those items together with the paid flag, grace days,
 * trial days and badge flag, then fetches the plans again and writes them back into the same
 * state. The saving flag is set first and cleared on every exit path. Callers get the refreshed
 * data through onSaved, or a message through onShowNotice.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ChannelPlanDto
import com.melrarix.app.core.model.ChannelPlanUpdateDto
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.ChannelPlansUpdateRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.network.ApiErrorParser

internal suspend fun saveChannelAdminPaidPlans(
    container: AppContainer,
    channel: GroupDto,
    isSavingState: MutableState<Boolean>,
    plansState: MutableState<List<ChannelPlanDraft>>,
    isPaidState: MutableState<Boolean>,
    graceDaysState: MutableState<Int>,
    trialDaysState: MutableState<Int>,
    showPaidBadgeState: MutableState<Boolean>,
    responseState: MutableState<ChannelPlansResponseDto>,
    onSaved: (ChannelPlansResponseDto, List<ChannelPlanDto>) -> Unit,
    onShowNotice: (String) -> Unit,
) {
    var isSaving by isSavingState
    var plans by plansState
    val isPaid by isPaidState
    val graceDays by graceDaysState
    val trialDays by trialDaysState
    val showPaidBadge by showPaidBadgeState
    var response by responseState

    isSaving = true
    // A draft is dropped if its price text has no digits, overflows Int, or parses to zero. Digits
    // are taken from anywhere in the text, so "1 500" becomes 1500. The order value is the draft's
    // position in the full list, so a skipped draft leaves a gap, for example 0 and 2.
    val payload = plans.mapIndexedNotNull { index, draft ->
        val price = draft.priceText.filter(Char::isDigit).toIntOrNull() ?: return@mapIndexedNotNull null
        if (price <= 0) return@mapIndexedNotNull null
        ChannelPlanUpdateDto(
            draft.remoteId,
            draft.title.trim().ifBlank { null },
            price,
            draft.period.days,
            draft.period.lifetime,
            true,
            index,
        )
    }
    // This check applies only to a paid channel, so an unpaid channel can be saved with an empty
    // plan list.
    if (isPaid && payload.isEmpty()) {
        onShowNotice(
            ChatsL10n.choose(
                "Добавьте хотя бы один вариант подписки.",
                "Add at least one subscription option.",
            ),
        )
        isSaving = false
        return
    }

    runCatching {
        container.api.updateChannelPlans(
            channel.id,
            ChannelPlansUpdateRequestDto(
                payload,
                isPaid,
                graceDays,
                trialDays,
                showPaidBadge,
            ),
        )
        // The plans are fetched again after the update, and this result becomes refreshed. If
        // either call throws, the flow goes to onFailure.
        container.api.channelPlans(channel.id)
    }.onSuccess { refreshed ->
        response = refreshed
        // The drafts are rebuilt from the server's plans, with the plan id written as text in the
        // first field.
        plans = refreshed.plans.map { plan ->
            ChannelPlanDraft(
                plan.id.toString(),
                plan.id,
                plan.title.orEmpty(),
                plan.priceStars.toString(),
                ChannelPlanPeriod.from(plan),
            )
        }
        onSaved(refreshed, refreshed.plans)
    }.onFailure { throwable ->
        onShowNotice(ApiErrorParser.toMessage(throwable))
    }
    // This line runs after both success and failure, because runCatching catches the error.
    isSaving = false
}
