/*
 * Renders one tappable wallet transaction line, used by the hub, the history list and the detail
 * screen. The amount's sign and colour are chosen from isCredit.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.WalletTransactionItemDto

/** One wallet transaction: title, subtitle and the signed amount (credits green). */
@Composable
internal fun HeartsTransactionRow(item: WalletTransactionItemDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp).testTag("hearts_transaction_${item.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title)
            // The subtitle line is drawn only when the item has one.
            item.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // A credit is prefixed with + and drawn in green. A debit is prefixed with a typographic
        // minus sign and drawn in the normal text colour. The digits come from walletNumber.
        Text(
            (if (item.isCredit) "+" else "−") + walletNumber(item.amount),
            color = if (item.isCredit) Color(0xFF22C55E) else MaterialTheme.colorScheme.onSurface,
        )
    }
}
