/*
 * Holds ready-made composable lambdas as static fields of one object, so the call session overlay
 * can pass the same instance to its content slots instead of building new lambdas. Lambdas with a
 * RowScope receiver match button content slots, and the plain ones match title, text and surface
 * slots. Every text label hands a Russian string and an English string to pick and shows whatever
 * pick returns.
 */
package com.melrarix.app.ui.calls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("UNUSED", "UnusedReceiverParameter")
internal object ComposableSingletonsKSMPCallSessionOverlay {
    @JvmField
    val closeGlyph: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Text(text = "×", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) } }
    @JvmField
    val okButtonText: @Composable RowScope.() -> Unit = { Text(text = pick("Понятно", "OK")) }
    @JvmField
    val heartsAndCallTitle: @Composable () -> Unit = { androidx.compose.material3.Text(pick("Сердца и звонок", "Hearts and call")) }
    @JvmField
    val emptyContent: @Composable () -> Unit = {  }
    @JvmField
    val dragHandle: @Composable () -> Unit = {
        Surface(
            modifier = Modifier
                .padding(top = 10.dp)
                .size(width = 42.dp, height = 5.dp),
            shape = RoundedCornerShape(999.dp),
            color = Color.White.copy(alpha = 0.28f),
            content = emptyContent,
        )
    }
    /**
     * Same words as okButtonText but without a RowScope receiver; it fills the width with 18dp
     * side and 16dp vertical padding and centres the text, so its container takes its size from
     * this text.
     */
    @JvmField
    val okActionText: @Composable () -> Unit = { Text(pick("Понятно", "OK"), modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp), color = Color.White, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium) }
    @JvmField
    val requestButtonText: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(pick("Запросить", "Request")) }
    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(pick("Отмена", "Cancel")) }
    @JvmField
    val endCallButtonText: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(pick("Завершить", "End")) }
    @JvmField
    val balanceEmptyTitle: @Composable () -> Unit = { androidx.compose.material3.Text(pick("Баланс закончился", "Balance is empty")) }
    @JvmField
    val continueAtPeerExpenseText: @Composable () -> Unit = { androidx.compose.material3.Text(pick("Звонок продолжится ещё 1 минуту. Хотите продолжить за счёт собеседника?", "The call will continue for 1 more minute. Continue at your peer's expense?")) }
    @JvmField
    val continueButtonText: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(pick("Продолжить", "Continue")) }
    @JvmField
    val declineButtonText: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text(pick("Отказать", "Decline")) }
    @JvmField
    val continueCallTitle: @Composable () -> Unit = { androidx.compose.material3.Text(pick("Продолжить звонок?", "Continue the call?")) }
}
