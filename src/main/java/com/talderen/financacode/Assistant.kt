/*
 * Builds the assistant panel. The user enters an HTTPS server address and a token of at least 32
 * characters, gives consent, and then types a question or speaks it. On asking, AssistantPanel
 * sums twelve months of entries into a JSON payload, request posts it to /assistant on the IO
 * dispatcher, and the returned "answer" string is shown. speak posts text to /speech and plays the
 * returned bytes from a temp file in the cache dir. The player and the file sit in two
 * MutableState holders that speak, stop and the panel's dispose effect all share, so whichever
 * runs last frees them.
 */
package com.talderen.financacode

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.URL
import java.time.YearMonth
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends data as a JSON POST with a bearer token and returns the raw body of a 200 response.
 */
private fun request(base: String, token: String, path: String, data: JSONObject): ByteArray {
    val url = URL(base.trimEnd('/') + path)
    // Only plain HTTPS URLs without credentials, query or fragment are accepted
    require(url.protocol == "https" && url.userInfo == null && url.query == null && url.ref == null)
    // The https check above happens before this line, and it is what makes this cast hold.
    val connection = url.openConnection() as HttpsURLConnection
    try {
        // A 3xx response is not followed; it fails the 200 check below instead.
        connection.instanceFollowRedirects = false
        // The timeouts are in milliseconds. A server that does not connect within 15 s, or stays
        // silent for 45 s while reading, ends in a timeout exception that the caller shows as the
        // error text.
        connection.connectTimeout = 15_000
        connection.readTimeout = 45_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The token goes into the header as typed. The panel enables asking only when the token
        // has 32 or more characters.
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes as UTF-8. Writing and closing the body sends the request,
        // and the responseCode read below then waits for the status.
        connection.outputStream.use { it.write(data.toString().toByteArray()) }
        // Any status other than 200 throws, and the message is shown to the user by the caller's
        // catch.
        if (connection.responseCode != 200) error("Servidor retornou ${connection.responseCode}")
        // The whole body is read into memory, so for /speech this array holds the full audio clip.
        return connection.inputStream.use { it.readBytes() }
    } finally {
        // This runs after a return and after any throw inside the try, including the non-200
        // error. The URL check comes before the connection is opened, so it never reaches here.
        connection.disconnect()
    }
}

/**
 * Releases the player and deletes the audio file; with both already null it does nothing, so
 * repeated calls are harmless.
 */
private fun stop(player: MutableState<MediaPlayer?>, audioFile: MutableState<File?>) {
    player.value?.release()
    player.value = null
    audioFile.value?.delete()
    audioFile.value = null
}

/**
 * Fetches audio for text and plays it. The network call and the file write run on Dispatchers.IO,
 * while the state changes and MediaPlayer setup run on the caller's dispatcher. Any exception
 * propagates, and both callers in the panel turn it into the error text.
 */
private suspend fun speak(
    context: Context,
    base: String,
    token: String,
    player: MutableState<MediaPlayer?>,
    audioFile: MutableState<File?>,
    text: String
) {
    val audio = withContext(Dispatchers.IO) {
        request(base, token, "/speech", JSONObject().put("text", text))
    }
    // Stopping happens only after the speech request succeeds, so a failed request leaves the
    // current audio playing; it also releases the old player and deletes its temp file before a
    // new one replaces them.
    stop(player, audioFile)
    // The temp file name gets a "luiz-" prefix and an .mp3 suffix. It is stored in audioFile
    // before writing, so stop() deletes it even if the write or the player setup throws.
    val file = File.createTempFile("luiz-", ".mp3", context.cacheDir)
    audioFile.value = file
    withContext(Dispatchers.IO) { file.writeBytes(audio) }
    val playback = MediaPlayer()
    // Held first, so stop() frees it if prepare throws.
    player.value = playback
    playback.setDataSource(file.absolutePath)
    // prepare is the synchronous form: it parses the file on the calling thread and throws if the
    // player cannot read it.
    playback.prepare()
    // When playback ends, the player is released and its temp file deleted, so finished clips
    // leave no file behind.
    playback.setOnCompletionListener { stop(player, audioFile) }
    playback.start()
}

/**
 * Everything the panel holds lives in remember, so it survives recomposition but not leaving the
 * composition. The address and the token are kept only in memory here. entries is read only at the
 * moment Perguntar is pressed.
 */
@Composable
fun AssistantPanel(entries: List<Entry>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var base by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var question by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var autoAudio by remember { mutableStateOf(false) }
    // busy disables the voice, Perguntar and Ouvir buttons while a coroutine runs, so the panel
    // starts one request at a time. Each launch resets it in finally, whatever the outcome.
    var busy by remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    // Leaving the composition releases any playing audio and deletes its temp file.
    DisposableEffect(Unit) { onDispose { stop(player, audioFile) } }

    // The launcher has to be created during composition, which is why it is set up here rather
    // than in the click handler.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled or empty recognition keeps the question already typed.
        question = it.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: question
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Luiz • seu assistente financeiro", style = MaterialTheme.typography.titleLarge)
        Text("Protótipo: apenas totais mensais são enviados à IA, além da sua pergunta. Não informe senhas ou dados de cartão. Use dados fictícios até validar a segurança.")
        OutlinedTextField(base, { base = it }, label = { Text("Endereço HTTPS do servidor") }, singleLine = true)
        OutlinedTextField(token, { token = it }, label = { Text("Token privado do app") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        Row { Checkbox(consent, { consent = it }); Text("Autorizo envio dos totais e perguntas à IA e do texto escolhido à ElevenLabs para gerar voz.") }
        Row { Switch(autoAudio, { autoAudio = it }); Text("Responder também em áudio") }
        OutlinedTextField(question, { question = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Pergunte algo sobre seu orçamento") })
        OutlinedButton(onClick = {
            try {
                // Devices with no speech recognizer throw here; the catch turns that into a
                // message.
                voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR"))
            } catch (_: Throwable) { error = "Reconhecimento de voz indisponível" }
        }, enabled = !busy) { Text("Falar pergunta") }
        Button(onClick = {
            busy = true
            error = ""
            scope.launch {
                try {
                    // index 0 is the current month and index 11 is eleven months ahead. plusMonths
                    // rolls over the year, so from December the next item is January of the
                    // following year.
                    val months = JSONArray()
                    for (i in 0 until 12) {
                        // Twelve months from the current one, in yyyy-MM form; entries count only
                        // if their month string uses that same form.
                        val month = YearMonth.now().plusMonths(i.toLong()).toString()
                        val monthEntries = entries.filter { it.month == month }
                        months.put(JSONObject().put("month", month).apply {
                            // Kinds outside these four are not sent; a kind with no entries in a
                            // month sums to zero.
                            listOf("income", "expense", "forecast", "pending").forEach { kind ->
                                put(kind, monthEntries.filter { it.kind == kind }.sumOf { it.amount })
                            }
                        })
                    }
                    // Only the question and these per-month sums go out. Entry names and ids are
                    // not part of the payload.
                    val payload = JSONObject().put("question", question).put("months", months)
                    // The body must be JSON with a string "answer"; otherwise a JSONException is
                    // shown as the error.
                    answer = withContext(Dispatchers.IO) {
                        JSONObject(String(request(base, token, "/assistant", payload), Charsets.UTF_8)).getString("answer")
                    }
                    // If speech fails here, the text answer stays visible and only the error is
                    // added.
                    if (autoAudio) speak(context, base, token, player, audioFile, answer)
                } catch (failure: Exception) { error = failure.message ?: "Falha na conexão" }
                finally { busy = false }
            }
        }, enabled = consent && !busy && question.isNotBlank() && base.startsWith("https://") && token.length >= 32) { Text(if (busy) "Processando…" else "Perguntar") }
        // answer is assigned only when a request succeeds, so the card keeps the last good answer
        // even after a later failure.
        if (answer.isNotBlank()) Card {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(answer)
                // Ouvir replays the current answer. Its enabled check covers only consent and
                // busy, not the address or token rules, so a bad address shows up as the exception
                // message from request.
                OutlinedButton(onClick = {
                    busy = true
                    scope.launch { try { speak(context, base, token, player, audioFile, answer) } catch (failure: Exception) { error = failure.message ?: "Falha no áudio" } finally { busy = false } }
                }, enabled = consent && !busy) { Text("Ouvir resposta") }
                // Parar stops playback at once and is not tied to busy. If it is pressed while
                // speak is still fetching, that call goes on to play its clip once the request
                // returns.
                TextButton(onClick = { stop(player, audioFile) }) { Text("Parar áudio") }
            }
        }
        // Only pressing Perguntar clears the error. Voice and Ouvir failures just overwrite it.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}
