package com.example.myapplication

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object SportsAgendaManager {
    private val gson = Gson()
    private const val CACHE_FILE_NAME = "sports_agenda_cache.json"
    private const val REMOTE_FALLBACK_URL = "https://agenda.example/data/agenda_jogos.json"
    private val mainHandler = Handler(Looper.getMainLooper())
    private val MESES = listOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")

    /**
     * Each call is bounded by these timeouts. A refresh can make two sequential requests.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Carrega imediatamente o cache salvo ou o backup local dos assets para mostrar os jogos na hora.
     * Em paralelo, faz scraping de ondebola.com e atualiza o cache.
     */
    fun loadOrRefresh(context: Context, forceOnline: Boolean = false, onResult: (List<SportsMatch>) -> Unit) {
        // The background thread keeps only the application context, so a caller's Activity is not
        // held while the requests run.
        val appContext = context.applicationContext

        // 1. Tentar carregar do cache interno ou assets imediatamente para exibição instantânea
        if (!forceOnline) {
            val cachedOrLocal = loadCachedMatches(appContext)
            val filteredLocal = filterActiveMatches(cachedOrLocal)
            if (filteredLocal.isNotEmpty()) {
                // onResult can run up to twice: once synchronously on the caller's thread with
                // local data, and again later on the main thread with fetched data. If local data
                // is empty, or the fetch yields nothing or throws, the matching call never
                // happens.
                onResult(filteredLocal)
            }
        }

        // 2. Disparar scraping background de ondebola.com para atualizar automaticamente
        Thread {
            try {
                var fetchedMatches = fetchFromOndebola()
                // fetchFromOndebola returns an empty list on HTTP errors and exceptions as well,
                // so any scraping failure leads here.
                if (fetchedMatches.isEmpty()) {
                    // Fallback para o ficheiro remoto se o scraping não devolver jogos
                    fetchedMatches = fetchFromGithubFallback()
                }

                if (fetchedMatches.isNotEmpty()) {
                    val filteredFetched = filterActiveMatches(fetchedMatches)

                    // Guarda no cache para uso offline
                    saveToCache(appContext, filteredFetched)

                    // Devolve o resultado na thread principal
                    mainHandler.post {
                        onResult(filteredFetched)
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Remove automaticamente jogos de ontem ou de hoje que já terminaram (duração média de 2h15min desde o apito inicial).
     */
    fun filterActiveMatches(matches: List<SportsMatch>): List<SportsMatch> {
        // Calendar uses the device's default time zone, and match times are compared in that same
        // zone.
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentTotalMinutes = currentHour * 60 + currentMinute
        val currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val currentMonth = calendar.get(Calendar.MONTH)

        return matches.filter { match ->
            val diaLower = match.data.trim().lowercase()
            
            // Conversor de hora do jogo em minutos totais (ex: "20:30" -> 20 * 60 + 30 = 1230)
            val parts = match.hora.split(":")
            // A missing or unparseable hour or minute counts as 0, so a today entry with no time
            // is dropped after 02:15.
            val hourInt = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val minuteInt = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val matchTotalMinutes = hourInt * 60 + minuteInt

            // Verificar a data referenciada no campo data (ex: "Hoje", "3 Nov", "Amanhã")
            val day = diaLower.split(" ").firstOrNull()?.toIntOrNull()
            // Any leading day number equal to today's day of month counts as today, whatever month
            // text follows it.
            val isHoje = diaLower.contains("hoje") || (day != null && day == currentDayOfMonth)

            if (isHoje) {
                // Excluir jogos de hoje se a hora atual já passou o horário do jogo em mais de 135 minutos (2h15min)
                if (currentTotalMinutes > matchTotalMinutes + 135) {
                    false
                } else {
                    true
                }
            } else {
                // Verificar se o dia do mês é menor que o atual (ex: jogo ontem "2 Nov" se agora é "3 Nov").
                // A day of another named month (ex: "2 Dez" on 30 Nov) is not taken for this month.
                val month = MESES.indexOfFirst { it.equals(diaLower.split(" ").getOrNull(1)?.take(3), ignoreCase = true) }
                val isOntem = (day != null && day < currentDayOfMonth && (month == -1 || month == currentMonth)) || diaLower.contains("ontem")
                !isOntem
            }
        }
    }

    private fun loadCachedMatches(context: Context): List<SportsMatch> {
        try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // Files of 50 bytes or less are treated as absent.
            if (file.exists() && file.length() > 50) {
                val json = file.readText()
                val feed = gson.fromJson(json, SportsAgendaFeed::class.java)
                if (feed != null && feed.jogos.isNotEmpty()) {
                    return feed.jogos
                }
            }
            // Fallback para ficheiro de base dos assets do app
            return context.assets.open("agenda_jogos.json").bufferedReader().use { reader ->
                val assetFeed = gson.fromJson(reader, SportsAgendaFeed::class.java)
                assetFeed?.jogos ?: emptyList()
            }
        } catch (e: Exception) {
            return emptyList()
        }
    }

    private fun saveToCache(context: Context, matches: List<SportsMatch>) {
        try {
            val feed = SportsAgendaFeed(
                updatedAt = System.currentTimeMillis().toString(),
                jogos = matches
            )
            File(context.cacheDir, CACHE_FILE_NAME).writeText(gson.toJson(feed))
        } catch (_: Exception) {}
    }

    private fun fetchFromOndebola(): List<SportsMatch> {
        return try {
            val request = Request.Builder()
                .url("https://ondebola.com")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build()
            val response: Response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return emptyList() }
            val html = response.body?.string() ?: ""
            parseOndebolaHtml(html)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun fetchFromGithubFallback(): List<SportsMatch> {
        return try {
            val request = Request.Builder()
                .url("$REMOTE_FALLBACK_URL?v=${System.currentTimeMillis()}")
                .build()
            val response: Response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) { response.close(); return emptyList() }
            val json = response.body?.string() ?: ""
            // Gson returns null for an empty body, which becomes an empty list here.
            val feed = gson.fromJson(json, SportsAgendaFeed::class.java)
            feed?.jogos ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Faz o parsing do HTML de ondebola.com usando expressões regulares.
     * Extrai de cada <tr data-game-id="..."> : col-date -> team -> extra (liga) -> texto da primeira tag <a> com title (canal).
     */
    private fun parseOndebolaHtml(html: String): List<SportsMatch> {
        val results = mutableListOf<SportsMatch>()

        val reTr = Pattern.compile("(?si)<tr data-game-id=[\"']?(\\d+)[\"']?[^>]*>(.*?)</tr>")
        val reTeam = Pattern.compile("(?si)<span class=[\"']?team[\"']?[^>]*>(.*?)</span>")
        val reExtra = Pattern.compile("(?si)<span class=[\"']?extra[\"']?[^>]*>(.*?)</span>")
        val reDate = Pattern.compile("(?si)<td class=[\"']?col-date[\"']?[^>]*>(.*?)</td>")
        val reATag = Pattern.compile("(?si)<a[^>]*title=[\"']?([^\"']+)[\"']?[^>]*>(.*?)</a>")

        val matcherTr = reTr.matcher(html)
        var gameId = 0

        while (matcherTr.find()) {
            val content = matcherTr.group(2) ?: continue

            // 1. Extrair a hora (col-date)
            val matcherDate = reDate.matcher(content)
            val rawDatePart = if (matcherDate.find()) matcherDate.group(1) ?: "" else ""
            val datePartClean = stripHtml(rawDatePart)

            val timeMatch = Pattern.compile("\\b(\\d{1,2}:\\d{2})\\b").matcher(datePartClean)
            val horaStr = if (timeMatch.find()) timeMatch.group(1) ?: "" else ""

            // 2. Obter o dia do jogo (ex: "3 Nov"), "Hoje" ou o primeiro termo da coluna de data
            val isToday = rawDatePart.contains("gametoday", true) || datePartClean.contains("hoje", true)
            val dayMatch = Pattern.compile("\\b(\\d{1,2}\\s+[a-zA-Z\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00e3\u00f5]+)\\b")
                .matcher(datePartClean)
            // Day text precedence: an explicit "3 Nov" match comes first. Next, a row marked as
            // today gets today's day number, and only that leading number is read by
            // filterActiveMatches. Otherwise the first word of the column is used.
            val finalDayStr = if (dayMatch.find()) {
                dayMatch.group(1) ?: ""
            } else if (isToday) {
                Calendar.getInstance().let { "${it.get(Calendar.DAY_OF_MONTH)} ${MESES[it.get(Calendar.MONTH)]}" }
            } else {
                // An empty date column yields an empty string here, because split always returns
                // at least one element.
                datePartClean.split(" ").firstOrNull()?.trim() ?: "Hoje"
            }

            // 3. Extrair Equipas (tag span class="team")
            val matcherTeam = reTeam.matcher(content)
            val teams = mutableListOf<String>()
            while (matcherTeam.find()) {
                // Tags are stripped before entities are decoded, so a decoded "<" is never taken
                // for a tag.
                val name = decodeHtmlEntities(stripHtml(matcherTeam.group(1) ?: "")).trim()
                if (name.isNotBlank()) teams.add(name)
            }

            // Rows with fewer than two non-blank team names are skipped. Any names after the
            // second are ignored.
            if (teams.size < 2) continue
            val casa = teams[0]
            val fora = teams[1]

            // 4. Extrair Liga (tag span class="extra")
            val matcherExtra = reExtra.matcher(content)
            val ligaClean = if (matcherExtra.find()) {
                decodeHtmlEntities(stripHtml(matcherExtra.group(1) ?: "")).trim()
            } else {
                "Futebol"
            }
            val ligaFormatada = formatLeagueName(ligaClean)

            // 5. Extrair Canal a partir do texto da primeira tag <a> com title
            val matcherATag = reATag.matcher(content)
            var canalNameRaw = ""
            if (matcherATag.find()) {
                val innerText = matcherATag.group(2) ?: "" // Ex: "Sport TV&nbsp;1"
                canalNameRaw = decodeHtmlEntities(stripHtml(innerText)).trim()
            }

            // 6. Aplicar a limpeza e normalização de nomes de canais
            val canalNomeFormatado = formatChannelName(canalNameRaw)

            // The counter only advances for accepted rows, so ids run 1, 2, 3… and are unique
            // within one parse only.
            gameId++
            val destaque = ligaFormatada.contains("Portugal", true) || canalNomeFormatado.contains("Sport TV 1", true) || canalNomeFormatado.contains("DAZN 1", true) || canalNomeFormatado.contains("BTV", true)

            results.add(
                SportsMatch(
                    gameId.toString(),
                    finalDayStr,
                    horaStr,
                    ligaFormatada,
                    casa,
                    fora,
                    canalNomeFormatado,
                    destaque
                )
            )
        }

        return results
    }

    /**
     * Corrige nomes oficiais de canais de transmissão: "Sport.tv1" -> "Sport TV 1", "benfica tv" -> "BTV 1", "porto canal" -> "Porto Canal", etc.
     * Nomes vazios ou com "betano"/"livestream" passam a "A anunciar".
     */
    private fun formatChannelName(raw: String): String {
        var c = raw.trim()

        c = Regex("(?i)sport\\.tv\\s*1").replace(c, "Sport TV 1")
        c = Regex("(?i)sport\\.tv\\s*2").replace(c, "Sport TV 2")
        c = Regex("(?i)sport\\.tv\\s*3").replace(c, "Sport TV 3")
        c = Regex("(?i)sport\\.tv\\s*4").replace(c, "Sport TV 4")
        c = Regex("(?i)sport\\.tv\\s*5").replace(c, "Sport TV 5")
        c = Regex("(?i)sport\\.tv\\s*6").replace(c, "Sport TV 6")
        c = Regex("(?i)dazn\\s*1").replace(c, "DAZN 1")
        c = Regex("(?i)dazn\\s*2").replace(c, "DAZN 2")
        c = Regex("(?i)dazn\\s*3").replace(c, "DAZN 3")
        c = Regex("(?i)dazn\\s*4").replace(c, "DAZN 4")
        c = Regex("(?i)dazn\\s*5").replace(c, "DAZN 5")
        c = Regex("(?i)dazn\\s*6").replace(c, "DAZN 6")
        c = Regex("(?i)canal\\s*11").replace(c, "Canal 11")
        c = Regex("(?i)benfica\\s*tv|btv").replace(c, "BTV 1")
        c = Regex("(?i)porto\\s*canal").replace(c, "Porto Canal")
        c = Regex("(?i)rtp\\s*1").replace(c, "RTP 1")
        c = Regex("(?i)rtp\\s*2").replace(c, "RTP 2")
        c = Regex("(?i)\\bsic\\b").replace(c, "SIC")
        c = Regex("(?i)\\btvi\\b").replace(c, "TVI")

        // Limpar restos de patrocinadores se ficarem soltos
        if (c.isBlank() || c.contains("betano", true) || c.contains("livestream", true)) {
            c = "A anunciar"
        }

        return c
    }

    private fun formatLeagueName(raw: String): String {
        val l = raw.trim()
        val lower = l.lowercase()

        // The first matching branch wins, so the order of the checks decides the label when
        // several keywords appear.
        return when {
            lower.contains("liga portugal") -> "🇵🇹 Liga Portugal"
            lower.contains("taça de portugal") || lower.contains("taca de portugal") -> "🇵🇹 Taça de Portugal"
            lower.contains("champions") -> "⭐ Champions League"
            lower.contains("europa") -> "🏆 Liga Europa"
            lower.contains("confer") -> "🏆 Liga Conferência"
            lower.contains("premier") || lower.contains("inglaterra") -> "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc65\udb40\udc6e\udb40\udc67\udb40\udc7f Premier League"
            lower.contains("la liga") || lower.contains("espanha") -> "🇪🇸 La Liga"
            lower.contains("serie a") || lower.contains("itália") -> "🇮🇹 Serie A"
            lower.contains("bundesliga") || lower.contains("alemanha") -> "🇩🇪 Bundesliga"
            lower.contains("nations") || lower.contains("nações") -> "🇪🇺 Liga das Nações"
            lower.contains("futsal") -> "⚽ Futsal"
            else -> l
        }
    }

    private fun stripHtml(html: String): String {
        // Tags become a space rather than nothing, so "20:30<br>3 Nov" still splits into separate
        // words.
        return html.replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun decodeHtmlEntities(text: String): String {
        var res = text
        
        // Decodificar entidades numéricas genéricas como &#233; -> é, &#8804; -> ≤
        val reNumeric = Pattern.compile("&#(\\d+);")
        val matcherNum = reNumeric.matcher(res)
        val sb = StringBuffer()
        while (matcherNum.find()) {
            // A number too large for Int skips appendReplacement, and the entity text is then
            // copied unchanged by the next append.
            val code = matcherNum.group(1)?.toIntOrNull() ?: continue
            val char = code.toChar().toString()
            matcherNum.appendReplacement(sb, Matcher.quoteReplacement(char))
        }
        matcherNum.appendTail(sb)
        res = sb.toString()

        // For example, "Sport TV&nbsp;1" becomes "Sport TV 1".
        return res.replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
            .replace("&#233;", "é")
            .replace("&#225;", "á")
            .replace("&#227;", "ã")
            .replace("&#243;", "ó")
            .replace("&#237;", "í")
            .replace("&#250;", "ú")
            .replace("&#234;", "ê")
            .replace("&#226;", "â")
            .replace("&#231;", "ç")
    }
}
