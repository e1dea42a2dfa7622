/*
 * Renders settings for who may message the user by username and what they pay. The state lives in
 * a remembered PaidPublicMessagesSettingsModel holding the selected mode, price, load state and
 * save state. On entry the policy is fetched through AppContainer into both the model and the
 * slider state. Until a policy has loaded, only a spinner shows, and a failed load adds a retry
 * card above the controls. The price comes from a slider whose position indexes a fixed ladder of
 * 360 prices, and Save hands the model to its own save routine, passing the resulting message to
 * onShowNotice.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BubbleChart
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.PublicDmPolicyMode
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Shows either a spinner or the full form, and is scrollable as a whole. onShowNotice receives the
 * message produced by the model's save routine.
 */
@Composable
fun PaidPublicMessagesSettingsContent(
    onShowNotice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the container lookup runs again only when the composition's context
    // changes, not on every recomposition.
    val container = remember(context) { AppContainer.from(context) }
    val scope = rememberCoroutineScope()
    // Plain remember keeps the model across recompositions but not across configuration changes,
    // unlike the slider index below, which uses rememberSaveable; the LaunchedEffect(Unit) load
    // refills the model when this content is composed again.
    val model = remember { PaidPublicMessagesSettingsModel() }
    // Price ladder with finer steps at low prices: 1..100 by 1 (100 values), 110..1000 by 10 (90),
    // 1050..5000 by 50 (80), 5500..50000 by 500 (90), giving 360 entries. For example, index 99 is
    // 100, index 100 is 110, index 189 is 1000, index 190 is 1050, index 269 is 5000, index 270 is
    // 5500 and index 359 is 50000.
    val priceSteps = remember {
        buildList {
            addAll(1..100)
            addAll(110..1000 step 10)
            addAll(1050..5_000 step 50)
            addAll(5500..50_000 step 500)
        }
    }
    // Holds a position in priceSteps, not a price. It is stored as a double state and saved across
    // recreation, and it is passed as the state object so the load and sync routines can write it
    // directly.
    val sliderIndexState = rememberSaveable { mutableDoubleStateOf(0.0) }
    var sliderIndex by sliderIndexState

    // Points the slider at the price step closest to the model's price.
    fun syncSliderToModel() {
        model.syncSliderToModel(priceSteps, sliderIndexState)
    }

    // Runs the initial fetch once, when this content enters composition. The success path clears
    // isLoading before syncing, so the content branch replaces the spinner.
    LaunchedEffect(Unit) {
        container.loadPaidPublicMessagesPolicy(model, priceSteps, sliderIndexState)
    }
    // Re-keyed on every price change, so a price set by the loader, the mode rows or a slider drag
    // is followed by a sync of the slider position.
    LaunchedEffect(model.priceHearts) {
        syncSliderToModel()
    }

    // The list order fixes the row order on screen and decides which row gets no divider after it.
    // The localized texts are picked once, when this list is first remembered.
    val modeOptions = remember {
        listOf(
            PaidPublicDmModeOption(
                PublicDmPolicyMode.ALLOW_ALL,
                ProfileSettingsL10n.choose("Все", "Everyone"),
                ProfileSettingsL10n.choose(
                    "Обычные облачные чаты по нику и из публичного профиля создаются бесплатно.",
                    "Regular cloud chats from username search and public profiles start for free.",
                ),
                Icons.Rounded.ChatBubble,
                Color(0xFF3B82F6),
            ),
            PaidPublicDmModeOption(
                PublicDmPolicyMode.PAID_FIRST_MESSAGE,
                ProfileSettingsL10n.choose("Первое сообщение платное", "First message is paid"),
                ProfileSettingsL10n.choose(
                    "Платится только первое сообщение в новом чате, созданном по нику или из публичного профиля.",
                    "Only the first message in a new chat started by username or public profile is charged.",
                ),
                Icons.Rounded.Payments,
                Color(0xFFF59E0B),
            ),
            PaidPublicDmModeOption(
                PublicDmPolicyMode.PAID_EVERY_MESSAGE,
                ProfileSettingsL10n.choose("Все сообщения платные", "Every message is paid"),
                ProfileSettingsL10n.choose(
                    "После старта чата каждое ваше сообщение в таком диалоге требует оплату.",
                    "After the chat starts, every outbound message in that conversation is charged.",
                ),
                Icons.Rounded.Favorite,
                Color(0xFFEC4899),
            ),
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner needs both conditions. A retry after a successful load keeps the form
        // visible because loadedPolicy is set, while a retry before any load succeeded brings the
        // spinner back in place of the error card.
        if (model.isLoading && model.loadedPolicy == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The error card is drawn above the form rather than replacing it, so the mode rows,
            // price and Save button still render after a failed load.
            model.loadErrorMessage?.let { loadErrorMessage ->
                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f),
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            ProfileSettingsL10n.choose("Не удалось загрузить настройки", "Could not load settings"),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            loadErrorMessage,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Retry sets isLoading and clears the error before launching, so the next
                        // composition immediately shows the spinner (when nothing has loaded yet)
                        // instead of the stale error.
                        Button(
                            onClick = {
                                model.isLoading = true
                                model.loadErrorMessage = null
                                scope.launch {
                                    container.loadPaidPublicMessagesPolicy(model, priceSteps, sliderIndexState)
                                }
                            },
                        ) { Text(ProfileSettingsL10n.choose("Повторить", "Retry")) }
                    }
                }
            }

            SettingsSectionTitle(ProfileSettingsL10n.choose("КТО МОЖЕТ ПИСАТЬ МНЕ ПО НИКУ", "WHO CAN MESSAGE ME BY USERNAME"))
            SettingsCard {
                // Choosing a paid mode while the price is zero or below raises it to 1, the lowest
                // entry in priceSteps, so the price shown and the slider start from a real step.
                // The slider is then synced at once rather than waiting for the price-keyed
                // effect.
                modeOptions.forEachIndexed { index, option ->
                    PaidPublicDmModeRow(
                        option = option,
                        selected = model.selectedMode == option.mode,
                        onClick = {
                            model.selectedMode = option.mode
                            if (model.selectedMode != PublicDmPolicyMode.ALLOW_ALL && model.priceHearts <= 0) {
                                model.priceHearts = 1
                            }
                            syncSliderToModel()
                        },
                    )
                    // A divider goes only between rows, so 3 options give 2 dividers. Its 58dp
                    // start inset equals the row's 14dp padding + 32dp icon circle + 12dp spacing,
                    // lining it up with the text column.
                    if (index != modeOptions.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 58.dp, end = 16.dp),
                            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f),
                        )
                    }
                }
            }

            // The price card appears only for the two paid modes. Switching back to ALLOW_ALL
            // hides it but leaves model.priceHearts unchanged.
            if (model.selectedMode != PublicDmPolicyMode.ALLOW_ALL) {
                SettingsSectionTitle(ProfileSettingsL10n.choose("ЦЕНА", "PRICE"))
                SettingsCard {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(Color(0xFFEAB308).copy(alpha = 0.16f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.BubbleChart,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFFEAB308),
                                )
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                        ) {
                                Text(ProfileSettingsL10n.choose("Цена сообщения", "Message price"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                Text(
                                    ProfileSettingsL10n.choose(
                                        "Единая цена для публичного профиля и поиска по нику.",
                                        "One shared price for public profile and username search.",
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Shows the model's price, not the slider position, so it reflects
                            // loaded and bumped values as well as drags.
                            Text("${model.priceHearts} 💛", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                        // The slider works in index space, 0f..359f, and each change is mapped
                        // through priceSteps to a price. For example, a value of 150f truncates to
                        // index 150, which is 110 + 50×10 = 610. coerceIn keeps a stray
                        // out-of-range float from indexing past either end.
                        Slider(
                            value = sliderIndex.toFloat(),
                            onValueChange = { next ->
                                sliderIndex = next.toDouble()
                                model.priceHearts = priceSteps[next.toInt().coerceIn(0, priceSteps.lastIndex)]
                            },
                            valueRange = 0f..priceSteps.lastIndex.toFloat(),
                            steps = (priceSteps.size - 2).coerceAtLeast(0),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The end labels read from the ladder itself (1 and 50000), so they
                            // follow any change to priceSteps.
                            Text(priceSteps.first().toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Spacer(modifier = Modifier.weight(1f))
                            Text(priceSteps.last().toString(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            SettingsNoteCard {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        ProfileSettingsL10n.choose("Как это работает", "How it works"),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        ProfileSettingsL10n.choose(
                            "В “Контактах” и “Взаимных” по-прежнему можно писать бесплатно. Эти режимы работают только для обычных cloud-чатов, которые пользователь сам создaл из поиска по нику, публичного профиля или текущего чата.",
                            "In Contacts and Mutual, cloud messages stay free. These modes affect only regular cloud chats the user starts from username search, public profiles, or the current chat.",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The handler checks canSave again even though enabled already uses it, so a tap
            // handled after canSave turns false launches nothing.
            Button(
                onClick = {
                    if (!model.canSave) return@Button
                    scope.launch {
                            // Runs in the composition's coroutine scope, so the save is cancelled
                            // if this content leaves composition. Any message the model reports is
                            // forwarded unchanged to the caller's notice callback.
                            model.savePaidPublicMessagesPolicy(container) { message ->
                                onShowNotice(message)
                            }
                        }
                },
                enabled = model.canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
            ) {
                // While saving, a small spinner replaces the label inside the same 54dp button, so
                // the layout does not shift.
                if (model.isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(ProfileSettingsL10n.choose("Сохранить", "Save"))
                }
            }
        }
    }
}

/**
 * Uppercase section label, inset 6dp so it lines up with the rounded cards below it.
 */
@Composable
private fun SettingsSectionTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 6.dp),
    )
}

/**
 * Full-width rounded container for a group of rows, with a faint shadow and no tonal tint. The
 * content runs in a full-width Column, so callers place their children top to bottom.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 0.35.dp,
        tonalElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) { content() }
    }
}

/**
 * Softer, semi-transparent variant of the card, used for the explanatory note rather than for
 * interactive rows.
 */
@Composable
private fun SettingsNoteCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            content()
        }
    }
}

/**
 * A single selectable policy row with a tinted icon, title, subtitle and radio button. selected
 * only drives the radio state, and the caller decides what a click changes.
 */
@Composable
private fun PaidPublicDmModeRow(
    option: PaidPublicDmModeOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The transparent Surface takes the click, so tapping anywhere on the row selects it. The
    // RadioButton below shares the same onClick, so tapping it does the same.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent,
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon background uses the option's own tint at 14% alpha, so each mode keeps a
            // matching color pair from a single value.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(option.tint.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = option.icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = option.tint,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The title is cut to one line with an ellipsis, while the subtitle may wrap,
                // since the descriptions are full sentences.
                Text(option.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(modifier = Modifier.height(2.dp))
                Text(option.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            RadioButton(selected = selected, onClick = onClick)
        }
    }
}
