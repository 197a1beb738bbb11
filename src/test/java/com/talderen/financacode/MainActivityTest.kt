/*
 * Contains Robolectric tests that launch MainActivity, drive its Compose tabs by visible text, and
 * check both the screen and what Ledger stored. Once per class, a local HTTPS server is started as
 * a separate java process running stubs/AssistantServer.java, with the fixed token and port 0. Its
 * first output line is the address that the assistant tests type in. The helpers seed entries
 * through Ledger directly, post notifications to a BankListener that Robolectric sets up, and feed
 * speech results through the activity's shadow.
 */
package com.talderen.financacode

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.RecognizerIntent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.YearMonth
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same "capture" preferences the settings card writes. Tests set and read them
     * directly.
     */
    private val prefs = app.getSharedPreferences("capture", MODE_PRIVATE)
    private val now = YearMonth.now()
    private lateinit var scenario: ActivityScenario<MainActivity>

    companion object {
        // The token is 32 characters, exactly the shortest length that enables Perguntar.
        private val token = "t".repeat(32)
        private lateinit var address: String

        @BeforeClass @JvmStatic fun startServer() {
            // Port "0" lets the system choose a free port. readLine blocks until the server prints
            // its https URL, which it does after starting, so no test runs before the server
            // listens.
            val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AssistantServer.java", token, "0").start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            address = server.inputStream.bufferedReader().readLine()
        }
    }

    /**
     * The activity is closed only if the test opened it. Tests such as the cents one never launch
     * it.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Each helper opens its own Ledger and closes it through use, so every read sees what the
     * screen or the listener wrote.
     */
    private fun add(name: String, amount: Long, kind: String, month: YearMonth = now) = Ledger(app).use { it.add(name, amount, kind, month.toString()) }
    private fun seed() { add("Salário", 100000, "income"); add("Aluguel", 30000, "expense"); add("Escola", 20000, "forecast") }
    private fun stored() = Ledger(app).use { it.all() }
    private fun open(tab: String) { scenario = ActivityScenario.launch(MainActivity::class.java); click(tab) }
    /**
     * Scrolls the scrollable list until a node containing the text exists, and fails if none does.
     */
    private fun shows(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Clicks the first toggleable node: the consent checkbox in ask and the capture switch on
     * Captura.
     */
    private fun toggle() = rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Builds a notification from the package from with id 7. Passing the same time twice posts the
     * same notification again.
     */
    private fun post(text: String, from: String = "com.banco", time: Long = System.nanoTime()) = Robolectric.setupService(BankListener::class.java)
        .onNotificationPosted(StatusBarNotification(from, from, 7, null, 0, 0, Notification.Builder(app, "banco").setContentText(text).build(), Process.myUserHandle(), null, time))

    private fun ask() {
        open("Resumo")
        shows("Perguntar")
        type("Endereço HTTPS do servidor", address)
        type("Token privado do app", token)
        toggle()
        type("Pergunte algo sobre seu orçamento", "Quanto sobra?")
    }

    /**
     * Answers the last activity started for a result as if the recognizer had returned code and
     * result.
     */
    private fun recognize(code: Int, result: Intent?) = scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, code, result) }

    @Test fun startShowsHeaderTabsAndStoredEntries() {
        seed()
        open("Lançamentos")
        listOf("Resumo", "Meses", "Categorias", "Captura").forEach { rule.onNodeWithText(it).assertExists() }
        shows("Salário")
    }

    @Test fun headerReloadShowsPendingPurchases() {
        open("Resumo")
        shows("Compras pendentes de revisão: 0")
        add("Compra", 1000, "pending")
        click("Atualizar")
        shows("Compras pendentes de revisão: 1")
    }

    /**
     * Walks each refusal in order: three decimals, month 13 and a count of 0. It then adds a
     * forecast of 12,50 over 3 months. The second Adicionar fails because success cleared the
     * name. Ledger lists the three entries latest month first, ids 3, 2, 1.
     */
    @Test fun formAddsOneEntryPerMonthAndRefusesBadFields() {
        open("Lançamentos")
        type("Nome", "Luz")
        type("Valor", "1,234")
        click("Adicionar")
        shows("Valor inválido")
        type("Valor", "12,50")
        type("Mês (aaaa-mm)", "2026-13")
        click("Adicionar")
        shows("Mês inválido")
        type("Mês (aaaa-mm)", "$now")
        type("Nº de meses", "0")
        click("Adicionar")
        shows("Meses: um número")
        type("Nº de meses", "3")
        click("Previsão")
        click("Adicionar")
        click("Adicionar")
        shows("Informe o nome")
        assertEquals((2L downTo 0).map { Entry(it + 1, "Luz", 1250, "forecast", now.plusMonths(it).toString()) }, stored())
    }

    /**
     * Confirmar turns the pending entry into an expense. confirm(1) on the income entry leaves it
     * as income. The first Excluir button belongs to the confirmed purchase, so only Salário
     * stays.
     */
    @Test fun cardsConfirmOnlyPendingAndDelete() {
        add("Salário", 1000, "income")
        add("Compra", 2000, "pending")
        open("Lançamentos")
        shows("${money(2000)} • Pendente • $now")
        click("Confirmar")
        shows("${money(2000)} • Despesa • $now")
        Ledger(app).use { it.confirm(1) }
        assertEquals(listOf("expense", "income"), stored().map { it.kind })
        rule.onAllNodesWithText("Excluir").onFirst().performScrollTo().performClick()
        assertEquals(listOf("Salário"), stored().map { it.name })
    }

    /**
     * The margin is 1.000,00 - 300,00 - 200,00 = 500,00, and the pending 70,00 does not count. The
     * 6.000,00 trip in month 2 drops the balance to -5.500,00, where it stays through month 11.
     */
    @Test fun summaryAndChartFollowTheMonths() {
        seed()
        add("Compra", 7000, "pending")
        add("Viagem", 600000, "expense", now.plusMonths(2))
        open("Resumo")
        listOf("Receitas: ${money(100000)}\nDespesas: ${money(30000)}\nMargem: ${money(50000)}", "$now: ${money(50000)}",
            "${now.plusMonths(1)}: ${money(50000)}", "${now.plusMonths(11)}: ${money(-550000)}").forEach(::shows)
    }

    /**
     * The simulated 100,00 comes off every month. Month 11 has no entries, so it shows 0 - 100,00.
     */
    @Test fun monthsSubtractTheSimulatedAmount() {
        seed()
        open("Meses")
        shows("$now: sobra ${money(50000)}")
        type("Simular nova despesa fixa mensal", "100,00")
        shows("$now: sobra ${money(40000)}")
        shows("${now.plusMonths(11)}: sobra ${money(-10000)}")
    }

    /**
     * Mercado's two months are merged under one name, and the shares follow the 300,00 to 200,00
     * split.
     */
    @Test fun breakdownGroupsExpensesLargestFirst() {
        open("Categorias")
        shows("Nenhuma despesa registrada")
        add("Mercado", 10000, "expense")
        add("Aluguel", 30000, "expense")
        add("Mercado", 10000, "expense", now.plusMonths(1))
        click("Atualizar")
        val shares = rule.onAllNodesWithText("%)", substring = true)
        shares[0].assertTextEquals("Aluguel: ${money(30000)} (60%)")
        shares[1].assertTextEquals("Mercado: ${money(20000)} (40%)")
    }

    @Test fun captureSettingsAreSavedForTheListener() {
        open("Captura")
        toggle()
        type("Pacote do app do banco", "com.banco")
        click("Adicionar app")
        assertEquals(true to setOf("com.banco"), prefs.getBoolean("enabled", false) to prefs.getStringSet("packages", null))
        click("Remover")
        assertEquals(emptySet<String>(), prefs.getStringSet("packages", null))
        click("Abrir acesso às notificações")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * "R$ 1.234,56" becomes 123456 cents in a pending entry named after the package, dated the
     * current month.
     */
    @Test fun capturedPurchaseIsReviewedOnScreen() {
        prefs.edit().putBoolean("enabled", true).putStringSet("packages", setOf("com.banco")).commit()
        open("Lançamentos")
        post("Compra aprovada R$ 1.234,56")
        click("Atualizar")
        shows("Compras pendentes de revisão: 1")
        shows("Compra a revisar (com.banco)\n${money(123456)} • Pendente • $now")
        click("Confirmar")
        assertEquals(listOf("expense"), stored().map { it.kind })
    }

    /**
     * Nothing is stored while capture is off, for an unlisted package, for text with an extra
     * number or a second amount, or for the Pix text. A notification posted twice with the same
     * time is stored once.
     */
    @Test fun listenerStoresOnlyOneUnambiguousPurchaseFromAChosenAppOnce() {
        prefs.edit().putStringSet("packages", setOf("com.banco")).commit()
        post("Compra aprovada R$ 10,00")
        prefs.edit().putBoolean("enabled", true).commit()
        post("Compra aprovada R$ 10,00", from = "com.outro")
        listOf("Compra aprovada R$ 10,00 código 1234", "Compra aprovada R$ 10,00 e R$ 5,00", "Pix R$ 10,00").forEach { post(it) }
        assertEquals(emptyList<Entry>(), stored())
        repeat(2) { post("Compra realizada R$ 10,00", time = 1) }
        assertEquals(listOf(1000L), stored().map { it.amount })
    }

    @Test fun centsAcceptsBothFormsAndRefusesTheRest() {
        assertEquals(listOf(123456L, 1250L, 100_000_000_000L), listOf("1.234,56", " 12.5 ", "1000000000").map(::cents))
        listOf("0", "-5", "1,234", "abc", "1000000000,01").forEach { assertNull(it, cents(it)) }
    }

    /**
     * Over the 12 months, income is 1.000,00, expenses are 300,00 + 400,00, and the balance after
     * the 200,00 forecast is 100,00. Prefixing the token with "x" makes the server reply 401,
     * which shows as the error.
     */
    @Test fun questionIsAnsweredFromTheMonthlyTotalsOrRefused() {
        seed()
        add("Viagem", 40000, "expense", now.plusMonths(11))
        ask()
        click("Perguntar")
        waitFor("Quanto sobra?\": nos 12 meses, receitas ${money(100000)}, despesas ${money(70000)}")
        waitFor("saldo ${money(10000)}")
        type("Token privado do app", "x$token")
        click("Perguntar")
        waitFor("Servidor retornou 401")
    }

    /**
     * A cancelled result keeps the earlier question. checkActivities(true) makes the launch throw
     * when no activity resolves, which brings up the unavailable message.
     */
    @Test fun spokenQuestionReplacesTheTypedOne() {
        ask()
        click("Falar pergunta")
        recognize(RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Posso viajar?")))
        waitFor("Posso viajar?")
        click("Falar pergunta")
        recognize(RESULT_CANCELED, null)
        waitFor("Posso viajar?")
        shadowOf(app).checkActivities(true)
        click("Falar pergunta")
        waitFor("Reconhecimento de voz indisponível")
    }

    /**
     * The media info provider counts each clip the shadow player loads. During playback the cache
     * dir holds exactly one temp file, and Parar deletes it.
     */
    @Test fun spokenAnswerPlaysFromATempFileUntilStopped() {
        var played = 0
        ShadowMediaPlayer.setMediaInfoProvider { played++; ShadowMediaPlayer.MediaInfo() }
        ask()
        click("Perguntar")
        waitFor("Ouvir resposta")
        click("Ouvir resposta")
        rule.waitUntil(20_000) { played == 1 }
        val audio = app.cacheDir.listFiles()!!.single()
        click("Parar áudio")
        assertFalse(audio.exists())
    }
}
