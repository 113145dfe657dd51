/*
 * Stand-in for the outside servers the app talks to, serving on loopback from a data file: the
 * remote panel (POST /panel), the IPTV server (/player_api.php and /live/<user>/<pass>/<id>.<ext>),
 * the VPN API (/vpn/token, /vpn/addKey) and newspaper PDFs (/pdf/<name>.pdf, made with PDFBox).
 * Every answer is computed from the request and the data; "${SELF}" in the data stands for this
 * server's own address.
 */
package com.example.myapplication.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

class StubServer(private val data: JsonObject, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val gson = Gson()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/panel") { reply(it) { panel(it) } }
        server.createContext("/player_api.php") { reply(it) { playerApi(it) } }
        server.createContext("/live/") { reply(it) { liveStream(it) } }
        server.createContext("/vpn/token") { reply(it) { vpnToken(it) } }
        server.createContext("/vpn/addKey") { reply(it) { vpnAddKey(it) } }
        server.createContext("/pdf/") { reply(it) { pdf(it) } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private class Answer(val code: Int, val body: ByteArray, val type: String = "application/json")

    private fun json(code: Int, value: Any) = Answer(code, gson.toJson(value).replace("\${SELF}", baseUrl).toByteArray())

    private fun reply(ex: HttpExchange, handler: (HttpExchange) -> Answer) {
        val answer = try { handler(ex) } catch (e: Exception) { Answer(500, (e.message ?: "error").toByteArray(), "text/plain") }
        ex.responseHeaders.add("Content-Type", answer.type)
        ex.sendResponseHeaders(answer.code, answer.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(answer.body) }
    }

    private fun query(ex: HttpExchange, body: String? = null): Map<String, String> =
        listOfNotNull(ex.requestURI.rawQuery, body).flatMap { it.split("&") }.filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun section(name: String): JsonObject = data.getAsJsonObject(name) ?: JsonObject()
    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
    private fun self(text: String) = text.replace("\${SELF}", baseUrl)

    // ------------------------------------------------------------------ remote panel

    /** The MAC the app shows for a device id: its first 12 characters, in pairs. */
    private fun macOf(deviceId: String): String {
        val id = deviceId.replace("-", "").lowercase()
        return (if (id.length >= 12) id.take(12) else id.padEnd(12, '0'))
    }

    private fun clean(s: String) = s.replace(":", "").replace("-", "").trim().lowercase()

    private fun panel(ex: HttpExchange): Answer {
        val request = JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject
        val deviceId = request.str("p_device_id")
        val mine = setOf(clean(deviceId), macOf(deviceId))
        val panel = section("panel")
        val ann = StringBuilder(panel.str("message"))
        panel.list("dns_list").takeIf { it.isNotEmpty() }?.let { list ->
            ann.append("||DNS_LIST:").append(list.joinToString(",") { "${it.str("name")}|${self(it.str("url"))}" })
        }
        panel.list("activations").filter { clean(it.str("device")) in mine }.takeIf { it.isNotEmpty() }?.let { list ->
            ann.append("||ACTIVATIONS:").append(list.joinToString("|") { a ->
                "${a.str("device")}=${a.str("user")}:${a.str("pass")}" + self(a.str("dns")).let { if (it.isBlank()) "" else ":$it" }
            })
        }
        panel.getAsJsonObject("popup")?.let { p ->
            ann.append("||POPUP:${p.str("type")}|${p.str("duration")}|${p.str("title")}|${p.str("body")}|${p.str("target")}")
        }
        panel.list("parental_resets").forEach { ann.append("||PARENTAL_RESET:${it.str("target")}=${it.str("pin")}") }
        if (ann.contains("||")) ann.append("||")
        val blocked = panel.getAsJsonArray("blocked")?.any { clean(it.asString) in mine } ?: false
        return json(200, mapOf(
            "best_url" to self(panel.str("best_url")),
            "best2_url" to self(panel.str("best2_url")),
            "announcement" to ann.toString(),
            "is_blocked" to blocked,
            "block_reason" to panel.str("block_reason").ifBlank { "Acesso suspenso pelo administrador." },
            "maintenance_mode" to (panel.get("maintenance_mode")?.asBoolean ?: false)
        ))
    }

    // ------------------------------------------------------------------ IPTV server

    private fun account(user: String?, pass: String?): JsonObject? =
        section("iptv").list("accounts").firstOrNull { it.str("username") == user && it.str("password") == pass }

    private fun playerApi(ex: HttpExchange): Answer {
        val q = query(ex)
        val acc = account(q["username"], q["password"]) ?: return json(401, mapOf("user_info" to mapOf("auth" to 0)))
        val iptv = section("iptv")
        val action = q["action"]
        if (action == null) {
            val days = acc.get("exp_days")?.asLong
            val exp = days?.let { (System.currentTimeMillis() / 1000 + it * 86_400).toString() }
            return json(200, mapOf(
                "user_info" to mapOf("auth" to 1, "username" to acc.str("username"), "status" to "Active", "exp_date" to exp),
                "server_info" to mapOf("url" to "127.0.0.1", "port" to server.address.port.toString())
            ))
        }
        val key = when (action) {
            "get_live_categories", "get_vod_categories", "get_series_categories",
            "get_live_streams", "get_vod_streams", "get_series" -> action.removePrefix("get_")
            else -> return json(400, mapOf("error" to "unknown action $action"))
        }
        val items = iptv.getAsJsonArray(key) ?: JsonArray()
        val category = q["category_id"]
        val result = JsonArray()
        items.filter { category == null || it.asJsonObject.str("category_id") == category }.forEach(result::add)
        return json(200, result)
    }

    private fun liveStream(ex: HttpExchange): Answer {
        val parts = ex.requestURI.path.removePrefix("/live/").split("/")
        if (parts.size != 3 || account(parts[0], parts[1]) == null) return Answer(401, "unauthorized".toByteArray(), "text/plain")
        val id = parts[2].substringBefore(".")
        val stream = section("iptv").list("live_streams").firstOrNull { it.str("stream_id") == id }
            ?: return Answer(404, "no such stream".toByteArray(), "text/plain")
        return Answer(200, "stream ${stream.str("name")}".toByteArray(), "video/mp2t")
    }

    // ------------------------------------------------------------------ VPN API

    private fun sha(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    private fun vpnToken(ex: HttpExchange): Answer {
        val form = query(ex, ex.requestBody.readBytes().decodeToString())
        val known = section("vpn").list("accounts").any { it.str("username") == form["username"] && it.str("password") == form["password"] }
        if (!known) return json(401, mapOf("message" to "Invalid credentials"))
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return json(200, mapOf("token" to token))
    }

    private fun vpnAddKey(ex: HttpExchange): Answer {
        val q = query(ex)
        if (q["pt"] !in tokens) return json(401, mapOf("status" to "ERROR", "message" to "Token inválido"))
        val pubkey = q["pubkey"].orEmpty()
        if (pubkey.isBlank()) return json(400, mapOf("status" to "ERROR", "message" to "Sem chave"))
        val h = sha(pubkey)
        val vpn = section("vpn")
        return json(200, mapOf(
            "status" to "OK",
            "server_key" to Base64.getEncoder().encodeToString(sha("server:$pubkey")),
            "server_ip" to vpn.str("server_ip"),
            "server_port" to 1337,
            "peer_ip" to "10.${h[0].toInt() and 0xff}.${h[1].toInt() and 0xff}.${(h[2].toInt() and 0xfe) + 1}",
            "dns_servers" to listOf(vpn.str("dns"))
        ))
    }

    // ------------------------------------------------------------------ PDFs

    private fun pdf(ex: HttpExchange): Answer {
        val name = ex.requestURI.path.removePrefix("/pdf/").removeSuffix(".pdf")
        val pages = section("pdfs").get(name)?.asInt ?: return Answer(404, "not found".toByteArray(), "text/plain")
        val out = ByteArrayOutputStream()
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            for (i in 1..pages) {
                val page = PDPage()
                doc.addPage(page)
                // A noise picture per page, so an edition weighs what a real one would (tens of KB).
                val picture = java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB)
                val random = java.util.Random(name.hashCode() * 31L + i)
                for (x in 0 until 96) for (y in 0 until 96) picture.setRGB(x, y, random.nextInt(0xFFFFFF))
                val image = LosslessFactory.createFromImage(doc, picture)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(font, 36f); s.newLineAtOffset(72f, 700f)
                    s.showText("$name - pagina $i de $pages"); s.endText()
                    s.drawImage(image, 72f, 300f, 300f, 300f)
                }
            }
            doc.save(out)
        }
        return Answer(200, out.toByteArray(), "application/pdf")
    }

    companion object {
        fun load(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

        /** Serves stubs/data/stub-data.json on 127.0.0.1:8089 (or the port given) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(load(File("stubs/data/stub-data.json")), args.firstOrNull()?.toInt() ?: 8089)
            println("Stub servers on ${server.baseUrl}: /panel, /player_api.php, /vpn, /pdf")
        }
    }
}
