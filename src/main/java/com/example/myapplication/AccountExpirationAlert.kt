/*
 * Warns the signed-in user with a dialog built in code when the saved account's expiration is
 * within five days or already past. checkAndShow reads saved credentials and a cached expiration
 * value from shared preferences and checks the cached value at once. It then queries
 * player_api.php in the background; on success it refreshes the cache and checks again on the main
 * thread. parseExpirationDate turns Unix seconds, milliseconds or several text formats into a
 * Date, which verificarESugerirAlerta compares with the current time. A flag on the object lets
 * the dialog appear at most once while the process lives, so the cached check and the server check
 * cannot both show it.
 */
package com.example.myapplication

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * Verifica a data de expiração da conta IPTV e mostra um alerta
 * quando faltam poucos dias (padrão: 5 dias ou menos).
 */
object AccountExpirationAlert {

    // Configura aqui quantos dias antes da expiração mostrar o alerta
    private const val DIAS_ANTES_EXPIRACAO = 5

    /**
     * Built on first use and then shared by every call, with an 8 s connect timeout and a 10 s
     * read timeout.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Set only when a dialog is actually built, so a cached date outside the window does not stop
     * a closer server date from showing the alert; nothing here resets it.
     */
    private var dialogShownInThisSession = false

    /**
     * Verifica a conta e mostra o alerta se necessário.
     * Deve ser chamado numa Activity já logada (login feito).
     */
    fun checkAndShow(activity: AppCompatActivity) {
        // Blank or missing credentials end the check before both the cache lookup and the network
        // request.
        val prefs = activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        val user = prefs.getString("SAVED_USER", "") ?: ""
        val pass = prefs.getString("SAVED_PASS", "") ?: ""
        if (user.isBlank() || pass.isBlank()) return

        // 1) Tenta ler a data de expiração do cache local (prefs salvas no login)
        val expRawCached = prefs.getString("ACCOUNT_EXP_DATE", "") ?: ""
        // An empty, unparseable or "0" cache gives null, and the alert then waits for the server
        // reply.
        val expDateCached = parseExpirationDate(expRawCached)
        if (expDateCached != null) {
            verificarESugerirAlerta(activity, expDateCached)
        }

        // 2) Em background, consulta o servidor para ter a data mais precisa e atualizar cache
        val baseUrl = IptvServiceConfig.baseUrl(activity)
        // Both values are URI-encoded so characters such as '&' or spaces cannot split the query
        // string.
        val url = "$baseUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "IPTVSmartersPro/3.1.5")
            .build()

        // enqueue runs the request off the main thread, and both callbacks arrive on an OkHttp
        // worker thread.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Falha silenciosa — já fizemos a checagem via cache acima
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read whatever the HTTP status; a body that is not JSON throws and is
                // swallowed by the catch below.
                val body = response.body?.string() ?: return
                try {
                    val json = JSONObject(body)
                    val userInfo = json.optJSONObject("user_info") ?: return
                    val expRaw = userInfo.optString("exp_date", "")
                    // The literal text "null" is rejected too, because optString can hand back
                    // that text for a JSON null.
                    if (expRaw.isNullOrBlank() || expRaw == "null") return

                    // Salva no cache para uso futuro
                    prefs.edit().putString("ACCOUNT_EXP_DATE", expRaw).apply()

                    // The raw value is cached before this parse, so an unreadable format is still
                    // stored and is rejected again on the next cached check.
                    val expDate = parseExpirationDate(expRaw) ?: return
                    if (!dialogShownInThisSession) {
                        // The dialog must be built on the main thread, and verificarESugerirAlerta
                        // checks again whether the activity has finished by the time this runs.
                        activity.runOnUiThread { verificarESugerirAlerta(activity, expDate) }
                    }
                } catch (_: Exception) { }
            }
        })
    }

    fun parseExpirationDate(raw: String?): Date? {
        // "0" is treated as no expiration rather than as a timestamp at the epoch.
        if (raw.isNullOrBlank() || raw == "null" || raw == "0") return null
        
        // Try Unix timestamp (seconds or millis)
        val unixTs = raw.toLongOrNull()
        if (unixTs != null) {
            // Up to 100 billion it is taken as seconds
            val millis = if (unixTs > 100000000000L) unixTs else unixTs * 1000L
            return Date(millis)
        }

        // Try well-known texts
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd hh:mm:ss a",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd hh:mm:ss a",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy"
        )
        // The first pattern that consumes the whole string wins; otherwise null is returned.
        for (p in patterns) {
            val sdf = SimpleDateFormat(p, Locale.getDefault())
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            sdf.isLenient = false
            val pos = ParsePosition(0)
            val parsed = sdf.parse(raw, pos)
            // Without the full-length check, "yyyy-MM-dd" would accept just the date prefix of a
            // longer value that has trailing text.
            if (parsed != null && pos.index == raw.length) return parsed
        }
        return null
    }

    private fun verificarESugerirAlerta(activity: AppCompatActivity, expDate: Date) {
        // A late server reply may arrive after the user has left the screen, and showing a Dialog
        // on a finishing activity fails.
        if (activity.isFinishing || activity.isDestroyed) return

        val agora = System.currentTimeMillis()
        val expirationMillis = expDate.time

        // 5 × 24 × 60 × 60 is 432,000 in Int, and × 1000L makes it 432,000,000 ms as a Long.
        val limiarMillis = DIAS_ANTES_EXPIRACAO * 24 * 60 * 60 * 1000L

        // A date already past gives a negative difference, which also passes, so expired accounts
        // get the dialog too.
        if ((expirationMillis - agora) <= limiarMillis) {
            mostrarDialogoExpiracao(activity, expDate, expirationMillis - agora)
        }
    }

    private fun mostrarDialogoExpiracao(activity: AppCompatActivity, expDate: Date, restanteMillis: Long) {
        if (dialogShownInThisSession) return
        // Set before any view is built, so a second call that arrives while this one runs returns
        // at once.
        dialogShownInThisSession = true

        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val dataFormatada = sdf.format(expDate)
        val jaExpirou = restanteMillis <= 0
        // Rounds up partial days: 2.5 days left gives 3, and 0.3 days gives 1, which selects the
        // "less than 24 hours" message.
        val diasRestantes = if (jaExpirou) 0 else Math.ceil(restanteMillis / (1000.0 * 60 * 60 * 24)).toInt().coerceAtLeast(1)

        // Build da dialog programaticamente
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        val metrics = activity.resources.displayMetrics
        val density = metrics.density

        // Converts dp to pixels; at density 2.0, dp(28) is 56 px.
        fun dp(v: Int) = (v * density).toInt()

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(24), dp(28), dp(24))
            val bg = GradientDrawable().apply {
                setColor(0xFF101827.toInt())
                // The border, icon and title all use red when expired and amber otherwise.
                setStroke(dp(2), if (jaExpirou) 0xFFFF513F.toInt() else 0xFFF5C56B.toInt())
                cornerRadius = dp(16).toFloat()
            }
            background = bg
            layoutParams = LinearLayout.LayoutParams(dp(440), LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // Ícone alerta (círculo com !)
        val iconAlerta = ImageView(activity).apply {
            setImageResource(android.R.drawable.ic_dialog_alert)
            setColorFilter(if (jaExpirou) 0xFFFF513F.toInt() else 0xFFF5C56B.toInt())
            val sz = dp(54)
            layoutParams = LinearLayout.LayoutParams(sz, sz).also { it.bottomMargin = dp(12) }
        }
        layout.addView(iconAlerta)

        // Título
        val tvTitulo = TextView(activity).apply {
            text = if (jaExpirou) "CONTA EXPIRADA" else "AVISO DE EXPIRAÇÃO"
            textSize = 19f
            setTextColor(if (jaExpirou) 0xFFFF513F.toInt() else 0xFFF5C56B.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = dp(10) }
        }
        layout.addView(tvTitulo)

        // Mensagem principal
        val tvMsg = TextView(activity).apply {
            text = when {
                jaExpirou -> "A sua subscrição terminou!\nPor favor renove o seu serviço para continuar a ver."
                diasRestantes == 1 -> "Atenção: A sua linha expira em menos de 24 horas!"
                else -> "Atenção: A sua linha expira em $diasRestantes dias!"
            }
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = dp(8) }
        }
        layout.addView(tvMsg)

        // Data de expiração
        val tvData = TextView(activity).apply {
            text = "Data de validade: $dataFormatada\nRenove junto do seu fornecedor para evitar cortes."
            textSize = 13f
            setTextColor(0xFF94A3B8.toInt())
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = dp(20) }
        }
        layout.addView(tvData)

        // Botão OK
        val btnOk = Button(activity).apply {
            text = "ENTENDIDO"
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.DEFAULT_BOLD
            isFocusable = true
            isClickable = true
            // Swaps the drawable on focus so a D-pad user can see which control is selected; the
            // unfocused style is applied once at creation.
            fun updateBtnBg(focused: Boolean) {
                background = GradientDrawable().apply {
                    if (focused) {
                        setColor(0xFF2A4365.toInt())
                        setStroke(dp(2), 0xFF42D6E8.toInt())
                    } else {
                        setColor(0xFF1E293B.toInt())
                        setStroke(dp(1), 0xFF334155.toInt())
                    }
                    cornerRadius = dp(10).toFloat()
                }
            }
            updateBtnBg(false)
            setOnFocusChangeListener { _, hasFocus -> updateBtnBg(hasFocus) }
            setOnClickListener { dialog.dismiss() }
            layoutParams = LinearLayout.LayoutParams(dp(200), dp(48))
        }
        layout.addView(btnOk)

        dialog.setContentView(layout)
        dialog.window?.apply {
            // A transparent window lets only the rounded GradientDrawable show, without the
            // default rectangular dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
        }
        dialog.show()
        // Posted so focus is requested after show() has attached the view to the dialog window.
        btnOk.post { btnOk.requestFocus() }
    }
}
