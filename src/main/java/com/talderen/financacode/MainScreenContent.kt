/*
 * Renders the main screen as one scrolling LazyColumn inside the padding the Scaffold supplies.
 * The constructor takes the ledger, fixed totals and shared Compose state holders, and invoke
 * hands them to the section composables. The header item always comes first, and tab.intValue then
 * decides which items follow, so only one tab's sections are built on each composition.
 */
package com.talderen.financacode

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth

/** Scaffold body: a header followed by the content of the selected tab. */
internal class MainScreenContent(
    private val db: Ledger,
    private val margin: Long,
    private val income: Long,
    private val expenses: Long,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val entries: MutableState<List<Entry>>,
    private val tab: MutableIntState,
    private val name: MutableState<String>,
    private val amount: MutableState<String>,
    private val month: MutableState<String>,
    private val kind: MutableState<String>,
    private val count: MutableState<String>,
    private val error: MutableState<String>,
    private val sim: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val packages: MutableState<Set<String>>
) {
    /**
     * The Scaffold padding is applied before the 16dp inset, so the content clears the bars first
     * and then gets its own margin.
     */
    @Composable operator fun invoke(padding: PaddingValues) {
    LazyColumn(
        Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { headerSection(db, entries) }
        // A tab value outside 0 to 4 matches no branch and leaves only the header.
        when (tab.intValue) {
            // margin, income and expenses are fixed when this instance is built, while the chart
            // and assistant read the current entries list.
            0 -> { item { summaryCards(margin, income, expenses) }; item { balanceChart(margin, entries) }; item { AssistantPanel(entries.value) } }
            // Keying by id keeps each card tied to its entry when the list changes; LazyColumn
            // requires these ids to be unique.
            1 -> { item { entryForm(db, name, amount, month, kind, count, error, entries) }; items(entries.value, key = { it.id }) { e -> Card { entryCard(e, db, entries) } } }
            // One card per month for the next twelve months, starting with the current one
            2 -> { item { monthHeader(sim) }; items((0..11).map { i -> YearMonth.now().plusMonths(i.toLong()).toString() }) { m -> val monthEntries = entries.value.filter { it.month == m }; Card { monthSummary(m, monthEntries.filter { it.kind == "income" }.sumOf { it.amount }, monthEntries.filter { it.kind == "expense" }.sumOf { it.amount }, monthEntries.filter { it.kind == "forecast" }.sumOf { it.amount }, sim) } } }
            3 -> item { categoryBreakdown(entries) }
            // Settings gets the activity and preferences along with the enabled flag and package
            // set.
            4 -> item { settingsCard(activity, prefs, enabled, packages) }
        }
    }
    }
}
