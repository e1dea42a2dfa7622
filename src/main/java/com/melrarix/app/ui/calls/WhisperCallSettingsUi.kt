/*
 * Draws the call settings screen in Compose as titled card sections of option rows. Each row reads
 * its checked state from a WhisperCallSettingsStore and writes back through that store's update
 * methods when tapped. WhisperCallSettingsSections assembles the sections from the private
 * section, row and divider helpers, all colored by the palette from callSettingsPalette.
 * WhisperGlobalCallSettingsSheet puts those sections in a fully expanded modal bottom sheet, with
 * its own handle, a title, and a footer joining the billing balance to the current per-minute
 * rate. Closing the sheet goes through dismissSheet, which finishes the hide animation before
 * calling the caller's callback.
 */
package com.melrarix.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VideoCall
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrarix.app.core.calls.CallHeartsBillingStore
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.ui.theme.melrarixIsDarkTheme

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Picks the Russian text for Russian locales, English otherwise.
private fun choose(ru: String, en: String): String {
    // Lowercasing with Locale.US keeps the prefix check independent of the device's own case
    // rules, and "ru" matches any Russian language code; the locale is read again on every call,
    // so nothing is cached across recompositions.
    val language = Locale.getDefault().language.lowercase(Locale.US)
    return if (language.startsWith("ru")) ru else en
}

/**
 * Returns one of two fixed palettes for the current theme, and every helper below takes its colors
 * from that palette rather than from MaterialTheme.
 */
@Composable
private fun callSettingsPalette(): CallSettingsPalette {
    val dark = melrarixIsDarkTheme()
    // Keyed on dark, so the palette object is built once per theme and replaced only when the
    // theme flips, not on every recomposition.
    return remember(dark) {
        if (dark) {
            CallSettingsPalette(
                Color(0xFF8E8E93),
                Color(0xFF1D1D1F),
                Color.White.copy(alpha = 0.08f),
                Color(0xFFF5F5F7),
                Color(0xFF8E8E93),
                Color.White.copy(alpha = 0.1f)
            )
        } else {
            CallSettingsPalette(
                Color(0xFF7C7C85),
                Color.White,
                Color.Black.copy(alpha = 0.08f),
                Color(0xFF111111),
                Color(0xFF767680),
                Color.Black.copy(alpha = 0.05f)
            )
        }
    }
}

/**
 * Lays out the settings sections in a fixed order; prominent only switches the rows to their
 * larger font sizes, and the reserve section appears only when both onReserve and a non-blank
 * reserveNote are passed.
 */
@Composable
fun WhisperCallSettingsSections(
    callSettingsStore: WhisperCallSettingsStore,
    modifier: Modifier = Modifier,
    onReserve: (() -> Unit)? = null,
    reserveNote: String? = null,
    prominent: Boolean = false
) {
    val ui = callSettingsPalette()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        CallSettingsSection(
            title = choose("КАЧЕСТВО ЗВОНКОВ", "CALL QUALITY"),
            palette = ui
        ) {
            // Every Opus tier clears forcePcmCalls before storing its quality, so picking a tier
            // leaves both lossless rows unselected. Its own selected state also requires
            // forcePcmCalls to be off.
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFF32D74B),
                title = "StreamVoice Economy",
                subtitle = choose(
                    "Экономичный режим для плохой сети и ограниченных каналов.",
                    "Economy mode for weak and filtered networks."
                ),
                trailing = "Opus 48 kHz · ~32 kbps · 1 💛/min",
                selected = !callSettingsStore.forcePcmCalls &&
                    callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.ECONOMY,
                onClick = {
                    callSettingsStore.updateForcePcmCalls(false)
                    callSettingsStore.updateVoiceQuality(WhisperCallSettingsStore.VoiceQuality.ECONOMY)
                }
            )
            // Dividers sit only between rows, so no section ends with a line under its last row.
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFF0A84FF),
                title = "StreamVoice Basic",
                subtitle = choose(
                    "Базовое качество с хорошим запасом по стабильности.",
                    "Baseline quality with a good stability margin."
                ),
                trailing = "Opus 48 kHz · ~64 kbps · 1 💛/min",
                selected = !callSettingsStore.forcePcmCalls &&
                    callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.BASIC,
                onClick = {
                    callSettingsStore.updateForcePcmCalls(false)
                    callSettingsStore.updateVoiceQuality(WhisperCallSettingsStore.VoiceQuality.BASIC)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFF5E5CE6),
                title = "StreamVoice HD",
                subtitle = choose(
                    "Повышенное качество голоса для стабильной сети.",
                    "Higher voice quality for a stable connection."
                ),
                trailing = "Opus 48 kHz · ~128 kbps · 3 💛/min",
                selected = !callSettingsStore.forcePcmCalls &&
                    callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.HD,
                onClick = {
                    callSettingsStore.updateForcePcmCalls(false)
                    callSettingsStore.updateVoiceQuality(WhisperCallSettingsStore.VoiceQuality.HD)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFFAF52DE),
                title = "StreamVoice Ultra",
                subtitle = choose(
                    "Максимум качества для лучшей сети и тихой среды.",
                    "Maximum quality for strong networks and quiet rooms."
                ),
                trailing = "Opus 48 kHz · ~192 kbps · 5 💛/min",
                selected = !callSettingsStore.forcePcmCalls &&
                    callSettingsStore.voiceQuality == WhisperCallSettingsStore.VoiceQuality.ULTRA,
                onClick = {
                    callSettingsStore.updateForcePcmCalls(false)
                    callSettingsStore.updateVoiceQuality(WhisperCallSettingsStore.VoiceQuality.ULTRA)
                }
            )
            CallSettingsDivider(ui)
            // The lossless mode is stored before forcePcmCalls is turned on, and this row counts
            // as selected only when both match. With forcePcmCalls on and mode RAW, the RAW row is
            // checked; tapping HD then clears forcePcmCalls and stores HD, so RAW loses its check
            // even though pcmLosslessMode stays RAW.
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFF14B8A6),
                title = "StreamVoice Lossless AEC",
                subtitle = choose(
                    "PCM 16-bit 48 kHz с эхоподавлением. Лучше для динамика и разговоров без наушников.",
                    "PCM 16-bit 48 kHz with echo cancellation. Better for speaker calls."
                ),
                trailing = choose("PCM 48 kHz · эхоподавление · 10 💛/мин", "PCM 48 kHz · echo cancelled · 10 💛/min"),
                selected = callSettingsStore.forcePcmCalls &&
                    callSettingsStore.pcmLosslessMode == WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED,
                onClick = {
                    callSettingsStore.updatePcmLosslessMode(
                        WhisperCallSettingsStore.PcmLosslessMode.ECHO_CANCELLED
                    )
                    callSettingsStore.updateForcePcmCalls(true)
                }
            )
            CallSettingsDivider(ui)
            // Same two-step write as the row above, with the RAW mode; the two lossless rows
            // differ only in which PcmLosslessMode they store.
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Waves,
                accent = Color(0xFF8E8E93),
                title = "StreamVoice Lossless RAW",
                subtitle = choose(
                    "PCM 16-bit 48 kHz без обработки. Максимально натуральный звук, лучше в наушниках.",
                    "PCM 16-bit 48 kHz without processing. Most natural sound, best with headphones."
                ),
                trailing = choose("PCM 48 kHz · без обработки · 10 💛/мин", "PCM 48 kHz · raw · 10 💛/min"),
                selected = callSettingsStore.forcePcmCalls &&
                    callSettingsStore.pcmLosslessMode == WhisperCallSettingsStore.PcmLosslessMode.RAW,
                onClick = {
                    callSettingsStore.updatePcmLosslessMode(
                        WhisperCallSettingsStore.PcmLosslessMode.RAW
                    )
                    callSettingsStore.updateForcePcmCalls(true)
                }
            )
        }
        // Unlike the other rows, which only ever set a value, this row is a toggle: each tap flips
        // forceOpusCalls, and it does not touch forcePcmCalls, voiceQuality or pcmLosslessMode.
        CallSettingsSection(title = choose("ЭКОНОМИЯ ТРАФИКА", "DATA SAVING"), palette = ui) {
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Bolt,
                accent = Color(0xFF14B8A6),
                title = choose("Всегда Opus", "Always Opus"),
                subtitle = choose(
                    "Снижает трафик и фиксирует Opus-кодек вместо PCM.",
                    "Reduces traffic and forces Opus instead of PCM."
                ),
                trailing = choose("Меньше трафика", "Lower traffic"),
                selected = callSettingsStore.forceOpusCalls,
                onClick = {
                    callSettingsStore.updateForceOpusCalls(!callSettingsStore.forceOpusCalls)
                }
            )
        }
        // Single choice on videoQuality: a row is checked only when the stored value equals that
        // row's value, and tapping a row stores its value and changes nothing else.
        CallSettingsSection(title = choose("КАЧЕСТВО ВИДЕОЗВОНКОВ", "VIDEO CALL QUALITY"), palette = ui) {
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.VideoCall,
                accent = Color(0xFF0A84FF),
                title = choose("Авто", "Auto"),
                subtitle = choose(
                    "Баланс качества и задержки, подстройка по сети.",
                    "Balances quality and latency automatically."
                ),
                trailing = choose("Адаптивно", "Adaptive"),
                selected = callSettingsStore.videoQuality == WhisperCallSettingsStore.VideoQuality.AUTO,
                onClick = {
                    callSettingsStore.updateVideoQuality(WhisperCallSettingsStore.VideoQuality.AUTO)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.VideoCall,
                accent = Color(0xFF8E8E93),
                title = "480p",
                subtitle = choose("Экономичный режим с низкой задержкой.", "Economical mode with low latency."),
                trailing = choose("Ниже трафик", "Lower traffic"),
                selected = callSettingsStore.videoQuality == WhisperCallSettingsStore.VideoQuality.P480,
                onClick = {
                    callSettingsStore.updateVideoQuality(WhisperCallSettingsStore.VideoQuality.P480)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.VideoCall,
                accent = Color(0xFF5E5CE6),
                title = "540p",
                subtitle = choose(
                    "Оптимальный баланс качества и стабильности.",
                    "Best balance between quality and stability."
                ),
                trailing = choose("Рекомендуется", "Recommended"),
                selected = callSettingsStore.videoQuality == WhisperCallSettingsStore.VideoQuality.P540,
                onClick = {
                    callSettingsStore.updateVideoQuality(WhisperCallSettingsStore.VideoQuality.P540)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.VideoCall,
                accent = Color(0xFFAF52DE),
                title = "720p",
                subtitle = choose(
                    "Максимальное качество, выше расход трафика.",
                    "Maximum quality with higher bandwidth usage."
                ),
                trailing = choose("Максимум качества", "Highest quality"),
                selected = callSettingsStore.videoQuality == WhisperCallSettingsStore.VideoQuality.P720,
                onClick = {
                    callSettingsStore.updateVideoQuality(WhisperCallSettingsStore.VideoQuality.P720)
                }
            )
        }
        // The section shows only when reserveNote is non-null and not blank and onReserve is
        // non-null; a note of "  " hides it. The row is never marked selected and runs the
        // caller's callback as is.
        reserveNote?.takeIf { it.isNotBlank() }?.let { note ->
            onReserve?.let { reserve ->
                CallSettingsSection(title = choose("РЕЗЕРВНЫЙ ВХОД", "RESERVE ENTRY"), palette = ui) {
                    CallSettingsOptionRow(
                        palette = ui,
                        prominent = prominent,
                        icon = Icons.Rounded.Tune,
                        accent = Color(0xFF06B6D4),
                        title = choose("Резервный вход", "Reserve entry"),
                        subtitle = note,
                        trailing = choose("Открыть настройки", "Open settings"),
                        selected = false,
                        onClick = reserve
                    )
                }
            }
        }
        // The per-minute prices here are display text only; the sheet's footer rate comes from
        // resolveVoiceRate, not from these labels.
        CallSettingsSection(title = choose("ШИФРОВАНИЕ ЗВОНКОВ", "CALL ENCRYPTION"), palette = ui) {
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Lock,
                accent = Color(0xFF8E8E93),
                title = choose("Базовый режим", "Session mode"),
                subtitle = choose("DH при старте сессии звонка.", "DH only at call session start."),
                trailing = choose("0 💛/мин", "0 💛/min"),
                selected = callSettingsStore.callCryptoMode == WhisperCallSettingsStore.CallCryptoMode.SESSION,
                onClick = {
                    callSettingsStore.updateCallCryptoMode(WhisperCallSettingsStore.CallCryptoMode.SESSION)
                }
            )
            // Each crypto row stores its own CallCryptoMode, so the three rows act as one single
            // choice over callCryptoMode.
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Autorenew,
                accent = Color(0xFF0A84FF),
                title = choose("DH-ротация 10 секунд", "DH rotation every 10s"),
                subtitle = choose(
                    "PCS: обновление ключа сессии примерно раз в 10 секунд.",
                    "PCS with session-key rotation about every 10 seconds."
                ),
                trailing = choose("5 💛/мин", "5 💛/min"),
                selected = callSettingsStore.callCryptoMode == WhisperCallSettingsStore.CallCryptoMode.PERIODIC,
                onClick = {
                    callSettingsStore.updateCallCryptoMode(WhisperCallSettingsStore.CallCryptoMode.PERIODIC)
                }
            )
            CallSettingsDivider(ui)
            CallSettingsOptionRow(
                palette = ui,
                prominent = prominent,
                icon = Icons.Rounded.Shield,
                accent = Color(0xFFAF52DE),
                title = choose("Ключ на каждый пакет", "Per-packet key"),
                subtitle = choose(
                    "KDF на каждый пакет плюс DH-ротация ключа сессии.",
                    "Per-packet KDF plus DH session-key rotation."
                ),
                trailing = choose("10 💛/мин", "10 💛/min"),
                selected = callSettingsStore.callCryptoMode == WhisperCallSettingsStore.CallCryptoMode.PER_PACKET,
                onClick = {
                    callSettingsStore.updateCallCryptoMode(WhisperCallSettingsStore.CallCryptoMode.PER_PACKET)
                }
            )
        }
    }
}

/**
 * Wraps the shared sections in a modal bottom sheet, with a custom handle, a title and a footer
 * showing the balance and the rate for the current selection.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun WhisperGlobalCallSettingsSheet(
    callSettingsStore: WhisperCallSettingsStore,
    billingStore: CallHeartsBillingStore,
    onDismiss: () -> Unit
) {
    val ui = callSettingsPalette()
    val coroutineScope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to full height and hide straight to
    // hidden, with no half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scroll = rememberScrollState()
    // The rate is recomputed only when voiceQuality or callCryptoMode changes; otherwise the
    // remembered totalPerMinute is reused across recompositions.
    val selectedTariffMinute = remember(
        callSettingsStore.voiceQuality,
        callSettingsStore.callCryptoMode
    ) {
        callSettingsStore.resolveVoiceRate().totalPerMinute
    }
    // With no balance the label shows a dash instead of a number. Otherwise the integer formatter
    // uses the default locale's grouping, so 12345 becomes "12,345" under an English US locale.
    val balanceLabel = remember(billingStore.balance, billingStore.hasBalance) {
        if (!billingStore.hasBalance) {
            choose("Баланс —", "Balance —")
        } else {
            val balance = NumberFormat.getIntegerInstance().format(billingStore.balance)
            choose("Баланс $balance 💛", "Balance $balance 💛")
        }
    }
    // Swipe-down and outside-tap dismissals go through dismissSheet so the callback fires only
    // after the sheet has animated away; dragHandle is null because the content draws its own
    // handle.
    ModalBottomSheet(
        onDismissRequest = { dismissSheet(coroutineScope, sheetState, onDismiss) },
        containerColor = ui.card.copy(alpha = 0.985f),
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp),
        tonalElevation = 0.dp,
        dragHandle = null
    ) {
        // verticalScroll lets the full list of sections scroll inside the sheet when it is taller
        // than the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // A 6dp pill, 12% of the sheet width and centered by the Box, serves as the
                // visible handle in place of the default one turned off above.
                Surface(
                    modifier = Modifier
                        .height(6.dp)
                        .fillMaxWidth(0.12f),
                    shape = RoundedCornerShape(999.dp),
                    color = ui.badgeFill,
                    content = ComposableSingletonsWhisperCallSettingsUi.emptyContent
                )
            }
            Text(
                text = choose("Глобальные настройки звонков", "Global call settings"),
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 16.sp),
                color = ui.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            // No reserve arguments are passed, so the sheet never shows the reserve section, and
            // prominent keeps its default, so the rows use the smaller fonts.
            WhisperCallSettingsSections(
                callSettingsStore = callSettingsStore,
                modifier = Modifier.fillMaxWidth()
            )
            // The footer reads, for example, "Balance 1,250 💛 · Current rate 8 💛/min", built from
            // the two remembered values above.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                color = ui.badgeFill
            ) {
                Text(
                    text = choose(
                        "$balanceLabel · Текущий тариф $selectedTariffMinute 💛/мин",
                        "$balanceLabel · Current rate $selectedTariffMinute 💛/min"
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp),
                    color = ui.textSecondary
                )
            }
            // Adds a little extra space under the footer on top of the column's 14dp vertical
            // padding.
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

/**
 * Closes the sheet first and notifies the caller second. Calling onDismiss before hide would let
 * the caller remove the sheet mid-animation.
 */
private fun dismissSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    // hide() suspends until the animation ends. If the scope is cancelled while it is suspended,
    // hide throws and onDismiss never runs.
    scope.launch {
        sheetState.hide()
        onDismiss()
    }
}

/**
 * Draws a small uppercase-style label above a rounded card; the rows and dividers passed as
 * content stack vertically inside the card.
 */
@Composable
private fun CallSettingsSection(
    title: String,
    palette: CallSettingsPalette,
    content: @Composable () -> Unit
) {
    // The 8dp spacing separates the label from the card, while the 14dp spacing between sections
    // comes from the parent column.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
            color = palette.sectionText,
            modifier = Modifier.padding(horizontal = 6.dp),
            fontWeight = FontWeight.SemiBold
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = palette.card
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        }
    }
}

/**
 * One tappable settings row with a tinted icon badge, three lines of text and, when selected, a
 * check mark; the accent color tints the badge, the icon, the trailing line and the check.
 */
@Composable
private fun CallSettingsOptionRow(
    palette: CallSettingsPalette,
    prominent: Boolean,
    icon: ImageVector,
    accent: Color,
    title: String,
    subtitle: String,
    trailing: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Prominent rows use 15.5, 13 and 12 sp for title, subtitle and trailing text; compact rows
    // use 13.5, 11.5 and 10.5 sp.
    val titleFont = if (prominent) 15.5.sp else 13.5.sp
    val subtitleFont = if (prominent) 13.sp else 11.5.sp
    val trailingFont = if (prominent) 12.sp else 10.5.sp
    // clickable comes before padding, so the whole padded row, not just its text, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 32dp badge fills a circle with the accent at 14% alpha behind a 16dp icon at full
        // accent.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(accent.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description, so screen readers rely on the row's text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent
            )
        }
        // weight(1f) gives the text column all width left over after the badge and the optional
        // check, which pushes the check mark to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = titleFont),
                color = palette.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = subtitleFont),
                color = palette.textSecondary
            )
            Text(
                text = trailing,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = trailingFont),
                color = accent
            )
        }
        // No space is reserved for the check when unselected; the weighted text column takes up
        // the freed width instead.
        if (selected) {
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = accent
            )
        }
    }
}

/**
 * Draws a 1dp hairline between rows in the palette's stroke color.
 */
@Composable
private fun CallSettingsDivider(palette: CallSettingsPalette) {
    // The 62dp start inset clears the row's 13dp padding, 32dp badge and 10dp gap (55dp in total),
    // so the line begins under the text rather than the icon. Padding comes before background, so
    // only the inset area is painted.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 62.dp, end = 16.dp)
            .height(1.dp)
            .background(palette.rowStroke)
    )
}
