/*
 * Hosts the Compose screen over a Ledger that is opened in onCreate and closed in onDestroy. UI
 * state lives in remembered values, including the entry list loaded once from the database and the
 * capture settings. This month's totals are computed from that list and passed to
 * MainScreenContent. The cents and money helpers parse and format amounts.
 */
package com.talderen.financacode

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.YearMonth
import java.util.Locale

class MainActivity : ComponentActivity() {
    private lateinit var db: Ledger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Ledger(this)
        val prefs = getSharedPreferences("capture", MODE_PRIVATE)
        setContent {
            val entries = remember { mutableStateOf(db.all()) }
            val tab = remember { mutableIntStateOf(0) }
            // Kotlin destructures up to five list elements, which gives five separate remembered
            // text states. The month state starts at the current YearMonth in yyyy-MM form,
            // matching the stored month strings.
            val (name, amount, month, kind, count) = listOf("", "", YearMonth.now().toString(), "expense", "1").map { remember { mutableStateOf(it) } }
            val (error, sim) = List(2) { remember { mutableStateOf("") } }
            val enabled = remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
            val packages = remember { mutableStateOf(prefs.getStringSet("packages", emptySet()).orEmpty()) }
            fun sum(kind: String) = entries.value.filter { it.month == YearMonth.now().toString() && it.kind == kind }.sumOf { it.amount }
            val income = sum("income")
            val expenses = sum("expense")
            // Only current-month rows count, and pending rows fall in no sum. With income 500000,
            // expense 200000 and forecast 50000 cents, the margin is 250000.
            val margin = income - expenses - sum("forecast")
            MaterialTheme {
                Scaffold(topBar = {
                    ScrollableTabRow(tab.intValue) {
                        listOf("Resumo", "Lançamentos", "Meses", "Categorias", "Captura").forEachIndexed { i, title -> Tab(tab.intValue == i, { tab.intValue = i }, text = { Text(title) }) }
                    }
                }) { padding -> MainScreenContent(db, margin, income, expenses, prefs, this, entries, tab, name, amount, month, kind, count, error, sim, enabled, packages)(padding) }
            }
        }
    }

    override fun onDestroy() {
        db.close()
        super.onDestroy()
    }
}

fun cents(s: String): Long? = runCatching {
    // With a comma present, dots are thousands separators, so "1.234,56" becomes "1234.56".
    // Without a comma, a dot stays the decimal point, so "12.5" gives 1250.
    val n = if (',' in s) s.replace(".", "").replace(',', '.') else s
    // longValueExact throws on a third decimal, as with "0,005", and runCatching turns that or any
    // malformed number into null.
    val p = BigDecimal(n.trim()).movePointRight(2).longValueExact()
    // Zero, negative amounts and amounts above one billion reais are rejected.
    if (p in 1..100_000_000_000) p else null
}.getOrNull()
/**
 * Shifts cents two decimal places and formats them in the pt-BR currency style.
 */
fun money(c: Long) = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(BigDecimal.valueOf(c, 2))
