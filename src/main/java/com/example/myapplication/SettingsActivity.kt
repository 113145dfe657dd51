package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The classic settings: one card per setting, each reached through its Show*Ref / LogoutRef.
 * Stream type and player are read by LiveTvActivity, the player's aspect by its video view, the
 * language by LocaleHelper and the PIN by ParentalControlManager.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        val subtitle = getString(R.string.settings_subtitle)
        val grid = findViewById<RecyclerView>(R.id.settingsGrid)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.temaNasLinhas()
        grid.adapter = SettingCardsAdapter(listOf(
            Triple(getString(R.string.settings_account), subtitle, ShowAccountRef(this)),
            Triple(getString(R.string.settings_language), subtitle, ShowLanguageRef(this)),
            Triple(getString(R.string.settings_player), subtitle, ShowPlayerRef(this)),
            Triple(getString(R.string.settings_player_settings), subtitle, ShowPlayerSettingsRef(this)),
            Triple(getString(R.string.settings_stream_type), subtitle, ShowStreamTypeRef(this)),
            Triple(getString(R.string.settings_other), subtitle, ShowOtherSettingsRef(this)),
            Triple(getString(R.string.settings_logout), subtitle, LogoutRef(this))
        ))
    }

    private fun prefs() = getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

    /** A single-choice dialog over labels; the chosen index goes to onChosen. */
    private fun escolher(title: Int, labels: Array<String>, checked: Int, onChosen: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels, checked) { d, which ->
                onChosen(which)
                d.dismiss()
            }
            .mostrarComTema()
    }

    fun showAccount() = mostrarConta(this)

    fun showLanguage() {
        escolherIdioma(this) { recreate() }
    }

    fun showPlayer() {
        val values = listOf(PLAYER_INTERNAL, PLAYER_EXTERNAL)
        escolher(R.string.settings_player, arrayOf("Leitor interno", "Leitor externo"), values.indexOf(playerType(this))) {
            prefs().edit().putString(KEY_PLAYER, values[it]).apply()
        }
    }

    fun showPlayerSettings() {
        val modes = listOf(EagleTvConfig.ASPECT_FIT, EagleTvConfig.ASPECT_FILL, EagleTvConfig.ASPECT_ZOOM)
        escolher(R.string.settings_player_settings, modes.map { EagleTvConfig.aspectModeLabel(it) }.toTypedArray(),
            EagleTvConfig.getAspectMode(this)) { which ->
            while (EagleTvConfig.getAspectMode(this) != modes[which]) EagleTvConfig.cycleAspectMode(this)
        }
    }

    fun showStreamType() {
        val values = listOf("ts", "m3u8")
        escolher(R.string.settings_stream_type, arrayOf("MPEG-TS (.ts)", "HLS (.m3u8)"), values.indexOf(streamType(this))) {
            prefs().edit().putString(KEY_STREAM_TYPE, values[it]).apply()
        }
    }

    /** Other settings: the parental PIN, four digits. */
    fun showOtherSettings() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Novo PIN (4 dígitos)"
        }
        AlertDialog.Builder(this)
            .setTitle("PIN do controlo parental")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val pin = input.text.toString().trim()
                if (pin.matches(Regex("^\\d{4}$"))) {
                    ParentalControlManager.setPin(this, pin)
                    Toast.makeText(this, "PIN alterado.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "O PIN tem de ter 4 dígitos.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .mostrarComTema()
    }

    fun logout() {
        terminarSessao(this)
    }

    companion object {
        const val SETTINGS_PREFS = "app_settings"
        const val KEY_STREAM_TYPE = "stream_type"
        const val KEY_PLAYER = "player_type"
        const val PLAYER_INTERNAL = "internal"
        const val PLAYER_EXTERNAL = "external"

        fun streamType(context: Context): String =
            context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(KEY_STREAM_TYPE, "ts") ?: "ts"

        fun playerType(context: Context): String =
            context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(KEY_PLAYER, PLAYER_INTERNAL) ?: PLAYER_INTERNAL
    }
}

/** The settings cards of both editions: title, subtitle and what a click runs. */
internal class SettingCardsAdapter(private val cards: List<Triple<String, String, () -> Any?>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_eagletv_setting_card, parent, false)
    ) {}

    override fun getItemCount() = cards.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (title, subtitle, action) = cards[position]
        holder.itemView.findViewById<TextView>(R.id.tvSettingTitle).text = title
        holder.itemView.findViewById<TextView>(R.id.tvSettingSubtitle).text = subtitle
        holder.itemView.setOnClickListener { action() }
    }
}

/** The account dialog of both editions: user, expiry, server and device. */
internal fun mostrarConta(activity: Activity) {
    val prefs = activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
    val exp = AccountExpirationAlert.parseExpirationDate(prefs.getString("ACCOUNT_EXP_DATE", ""))
    val server = RemotePanelManager.getActiveDnsName(activity) ?: IptvServiceConfig.baseUrl(activity)
    AlertDialog.Builder(activity)
        .setTitle(R.string.settings_account)
        .setMessage("Utilizador: ${prefs.getString("SAVED_USER", "")}\n" +
            "Validade: ${exp?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(it) } ?: "Ilimitada"}\n" +
            "Servidor: $server\n" +
            "Dispositivo: ${RemotePanelManager.getDeviceMac(activity)}")
        .setPositiveButton(R.string.btn_close, null)
        .mostrarComTema()
}

/** The language dialog of both editions; the choice goes to LocaleHelper. */
internal fun escolherIdioma(activity: Activity, onChosen: () -> Unit) {
    val codes = LocaleHelper.LANGUAGES.keys.toList()
    AlertDialog.Builder(activity)
        .setTitle(R.string.select_language_title)
        .setSingleChoiceItems(LocaleHelper.LANGUAGES.values.toTypedArray(), codes.indexOf(LocaleHelper.getLanguage(activity))) { d, which ->
            LocaleHelper.setLanguage(activity, codes[which])
            d.dismiss()
            onChosen()
        }
        .mostrarComTema()
}

/**
 * Logs out: records USER_LOGGED_OUT and LOGGED_OUT_USER (so neither the splash nor an activation
 * logs the same account back in), clears the credentials and returns to the login.
 */
internal fun terminarSessao(activity: Activity) {
    val prefs = activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
    prefs.edit()
        .putBoolean("USER_LOGGED_OUT", true)
        .putString("LOGGED_OUT_USER", prefs.getString("SAVED_USER", "") ?: "")
        .apply()
    IptvServiceConfig.clearAllCredentials(activity)
    ParentalControlManager.clearUnlocked()
    activity.startActivity(
        Intent(activity, StreamPlayLoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
}
