/*
 * Provides the Compose pieces of the budget screen, which read or replace one shared
 * MutableState<List<Entry>>. After every Ledger change (add, confirm, delete) they reload that
 * list with db.all(), so the list on screen always comes from storage. Amounts are Long cents:
 * cents parses them and money prints them. Months are yyyy-MM strings from YearMonth.toString,
 * which the form produces and the chart compares directly. settingsCard keeps the capture switch
 * and the bank package set in SharedPreferences under "enabled" and "packages".
 */
package com.talderen.financacode

import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import kotlin.math.abs

/**
 * These are the labels for the four kinds. The form offers every kind except "pending", so it
 * never creates pending entries, and cards show the raw kind for any key missing here.
 */
private val kinds = mapOf("income" to "Receita", "expense" to "Despesa", "forecast" to "Previsão", "pending" to "Pendente")

@Composable
fun headerSection(db: Ledger, entries: MutableState<List<Entry>>) {
    Text("Meu orçamento", style = MaterialTheme.typography.headlineSmall)
    // The count comes from the current list state, so it changes only when Atualizar or another
    // action reloads the list.
    Text("Compras pendentes de revisão: ${entries.value.count { it.kind == "pending" }}")
    OutlinedButton({ entries.value = db.all() }) { Text("Atualizar") }
}

@Composable
fun summaryCards(margin: Long, income: Long, expenses: Long) = Card {
    Text("Mês atual: ${YearMonth.now()}\nReceitas: ${money(income)}\nDespesas: ${money(expenses)}\nMargem: ${money(margin)}", Modifier.padding(16.dp))
}

@Composable
fun balanceChart(margin: Long, entries: MutableState<List<Entry>>) {
    var balance = margin
    val bars = (0..11).map { i ->
        val month = YearMonth.now().plusMonths(i.toLong()).toString()
        // Month 0's entries are never added here, so the first bar always equals margin.
        if (i > 0) balance += entries.value.filter { it.month == month }
            .sumOf { when (it.kind) { "income" -> it.amount; "expense", "forecast" -> -it.amount; else -> 0 } }
        month to balance
    }
    // Bars are scaled to the largest absolute balance. coerceAtLeast(1) keeps the divisor nonzero
    // when every balance is 0, which gives empty bars. Negative balances show their size in the
    // error color.
    val largest = bars.maxOf { abs(it.second) }.coerceAtLeast(1).toFloat()
    Text("Saldo acumulado", style = MaterialTheme.typography.titleMedium)
    bars.forEach { (month, value) ->
        Text("$month: ${money(value)}")
        LinearProgressIndicator({ abs(value) / largest }, color = if (value < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}

@Composable
fun entryForm(db: Ledger, name: MutableState<String>, amount: MutableState<String>, month: MutableState<String>, kind: MutableState<String>, count: MutableState<String>, error: MutableState<String>, entries: MutableState<List<Entry>>) {
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nome") }, singleLine = true)
    OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Valor") }, singleLine = true)
    OutlinedTextField(month.value, { month.value = it }, label = { Text("Mês (aaaa-mm)") }, singleLine = true)
    OutlinedTextField(count.value, { count.value = it }, label = { Text("Nº de meses") }, singleLine = true)
    Row { (kinds - "pending").forEach { (k, label) -> FilterChip(kind.value == k, { kind.value = k }, { Text(label) }) } }
    Button({
        // cents gives null for text it refuses, such as "1,234" or "0".
        val value = cents(amount.value)
        val start = runCatching { YearMonth.parse(month.value) }.getOrNull()
        // A count that is not a number becomes 0 and then fails the positive check.
        val times = count.value.toIntOrNull() ?: 0
        error.value = when {
            name.value.isBlank() -> "Informe o nome"
            value == null -> "Valor inválido"
            start == null -> "Mês inválido: use aaaa-mm"
            times < 1 -> "Meses: um número inteiro positivo"
            else -> {
                repeat(times) { db.add(name.value.trim(), value, kind.value, start.plusMonths(it.toLong()).toString()) }
                entries.value = db.all()
                name.value = ""
                amount.value = ""
                ""
            }
        }
    }) { Text("Adicionar") }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
}

@Composable
fun entryCard(e: Entry, db: Ledger, entries: MutableState<List<Entry>>) = Column(Modifier.padding(16.dp)) {
    Text("${e.name}\n${money(e.amount)} • ${kinds[e.kind] ?: e.kind} • ${e.month}")
    Row {
        if (e.kind == "pending") TextButton({ db.confirm(e.id); entries.value = db.all() }) { Text("Confirmar") }
        TextButton({ db.delete(e.id); entries.value = db.all() }) { Text("Excluir") }
    }
}

@Composable
fun monthHeader(sim: MutableState<String>) =
    OutlinedTextField(sim.value, { sim.value = it }, label = { Text("Simular nova despesa fixa mensal") }, singleLine = true)

@Composable
fun monthSummary(m: String, income: Long, expense: Long, forecast: Long, sim: MutableState<String>) =
    Text("$m: sobra ${money(income - expense - forecast - (cents(sim.value) ?: 0))}\nReceitas: ${money(income)}\nDespesas: ${money(expense)}\nPrevisões: ${money(forecast)}", Modifier.padding(16.dp))

@Composable
fun categoryBreakdown(entries: MutableState<List<Entry>>) {
    val expenses = entries.value.filter { it.kind == "expense" }
    val total = expenses.sumOf { it.amount }
    Text("Despesas por categoria", style = MaterialTheme.typography.titleMedium)
    if (expenses.isEmpty()) Text("Nenhuma despesa registrada")
    expenses.groupBy { it.name }.mapValues { (_, group) -> group.sumOf { it.amount } }.entries.sortedByDescending { it.value }
        .forEach { (name, sum) -> Text("$name: ${money(sum)} (${Math.round(sum * 100.0 / total)}%)") }
}

@Composable
fun settingsCard(activity: MainActivity, prefs: SharedPreferences, enabled: MutableState<Boolean>, packages: MutableState<Set<String>>) {
    var app by remember { mutableStateOf("") }
    // save updates both states and the stored preferences together, so the screen matches what was
    // saved. apply writes in the background. Adding a package that is already in the set leaves
    // the set unchanged.
    fun save(on: Boolean, apps: Set<String>) {
        enabled.value = on
        packages.value = apps
        prefs.edit().putBoolean("enabled", on).putStringSet("packages", apps).apply()
    }
    Card {
        Column(Modifier.padding(16.dp)) {
            Row { Switch(enabled.value, { save(it, packages.value) }); Text("Capturar compras das notificações") }
            OutlinedTextField(app, { app = it }, label = { Text("Pacote do app do banco") }, singleLine = true)
            Button({ save(enabled.value, packages.value + app.trim()); app = "" }, enabled = app.isNotBlank()) { Text("Adicionar app") }
            packages.value.sorted().forEach { p -> Row { Text(p); TextButton({ save(enabled.value, packages.value - p) }) { Text("Remover") } } }
            // This only opens the system screen where notification access is granted. The switch
            // above does not grant it.
            OutlinedButton({ activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) { Text("Abrir acesso às notificações") }
        }
    }
}
