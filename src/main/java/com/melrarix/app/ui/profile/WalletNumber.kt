package com.melrarix.app.ui.profile

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/** A hearts amount with a space between thousands ("10 000"), as the wallet texts write them. */
internal fun walletNumber(value: Int): String =
    DecimalFormat("#,##0", DecimalFormatSymbols().apply { groupingSeparator = ' ' }).format(value)
