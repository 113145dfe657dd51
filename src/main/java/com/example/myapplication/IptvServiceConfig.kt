package com.example.myapplication

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The two IPTV services: templarios (the main one, served by the panel's best URL) and streamplay
 * (the panel's second URL). Each keeps its own credentials and server URL; a service without a
 * server URL is disabled.
 */
object IptvServiceConfig {
    const val TEMPLARIOS = "templarios"
    const val STREAMPLAY = "streamplay"

    private const val PREFS = "iptv_service_config"
    private const val KEY_ACTIVE = "ACTIVE_SERVICE"

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_ACTIVE, null).isNullOrBlank()) {
            prefs.edit().putString(KEY_ACTIVE, TEMPLARIOS).apply()
        }
    }

    fun activeServiceId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null)
            ?.takeIf { it == TEMPLARIOS || it == STREAMPLAY } ?: TEMPLARIOS

    fun setActiveService(context: Context, serviceId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, serviceId).apply()
    }

    fun serviceName(serviceId: String): String = if (serviceId == STREAMPLAY) "StreamPlay" else "Templários"

    fun username(context: Context, serviceId: String = activeServiceId(context)): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("USER_$serviceId", "") ?: ""

    fun password(context: Context, serviceId: String = activeServiceId(context)): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PASS_$serviceId", "") ?: ""

    fun saveCredentials(context: Context, serviceId: String, user: String, pass: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("USER_$serviceId", user)
            .putString("PASS_$serviceId", pass)
            .apply()
    }

    fun clearAllCredentials(context: Context) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        for (id in listOf(TEMPLARIOS, STREAMPLAY)) editor.remove("USER_$id").remove("PASS_$id")
        editor.apply()
    }

    /** The service's server as "http://host[:port]", without a trailing slash; "" when unset. */
    fun baseUrl(context: Context, serviceId: String = activeServiceId(context)): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("URL_$serviceId", "") ?: ""

    /**
     * url serves the main service, url2 the other; a blank argument leaves that URL as it was, and
     * so does a url that is the other service's server (the DNS of a StreamPlay login), once the
     * main service has a server of its own.
     */
    fun updateRemoteUrls(context: Context, url: String, url2: String) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val other = if (url2.isNotBlank()) normalize(url2) else baseUrl(context, STREAMPLAY)
        val isOther = !isTemplariosDisabled(context) && normalize(url).equals(other, ignoreCase = true)
        if (url.isNotBlank() && !isOther) editor.putString("URL_$TEMPLARIOS", normalize(url))
        if (url2.isNotBlank()) editor.putString("URL_$STREAMPLAY", normalize(url2))
        editor.apply()
    }

    private fun normalize(url: String): String {
        val clean = url.trim().trimEnd('/')
        return if (clean.startsWith("http://") || clean.startsWith("https://")) clean else "http://$clean"
    }

    fun isTemplariosDisabled(context: Context): Boolean = baseUrl(context, TEMPLARIOS).isBlank()

    fun isStreamPlayDisabled(context: Context): Boolean = baseUrl(context, STREAMPLAY).isBlank()

    /** <baseUrl>/player_api.php with the active service's account, an action and extra parameters. */
    fun playerApiUrl(context: Context, action: String, extra: String = ""): String =
        "${baseUrl(context)}/player_api.php?username=${Uri.encode(username(context))}" +
            "&password=${Uri.encode(password(context))}&action=$action$extra"
}

/** Enqueues a GET; without a server address the callback fails at once, as on a network error. */
internal fun OkHttpClient.pedir(url: String, callback: Callback): Call? {
    val httpUrl = url.toHttpUrlOrNull()
    if (httpUrl == null) {
        callback.onFailure(newCall(Request.Builder().url("http://localhost/").build()), IOException("Nenhum servidor configurado"))
        return null
    }
    return newCall(Request.Builder().url(httpUrl).build()).also { it.enqueue(callback) }
}
