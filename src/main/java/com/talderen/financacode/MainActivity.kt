package com.talderen.financacode

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/**
 * "1.234,56" gives 123456 and "12.5" gives 1250; more than two decimals or values outside
 * 1..100_000_000_000 give null.
 */
fun cents(s: String): Long? = runCatching {
    val n = if (',' in s) s.replace(".", "").replace(',', '.') else s
    val p = BigDecimal(n.trim()).movePointRight(2).longValueExact()
    if (p in 1..100_000_000_000) p else null
}.getOrNull()
fun money(c: Long) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(BigDecimal.valueOf(c, 2))
