/*
 * Keeps the app in line with a remote panel. sync posts this device's identity to the panel,
 * stores the JSON reply's flags and announcement in the remote_panel_prefs preferences, and acts
 * on the announcement's tagged segments: activation credentials, VPN settings, parental reset and
 * server URLs. The raw announcement is kept and parsed again later by the DNS, activation and
 * popup readers, so they reflect only the last successful sync. enforceOnUi applies that stored
 * state in order: it logs out if the saved server is no longer listed, then shows a blocking
 * dialog if the service is blocked or in maintenance, and otherwise shows a targeted popup. Device
 * identifiers are generated once and cached in the same preferences.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.asKotlinRandom
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Singleton, so the dialog fields and the HTTP client are shared by every activity that calls in.
 */
object RemotePanelManager {

    /**
     * Preferences file for all panel state here; login state lives separately in iptv_login_prefs.
     */
    private const val PREFS = "remote_panel_prefs"

    private const val KEY_DEVICE_ID = "DEVICE_ID"
    private const val KEY_IS_BLOCKED = "IS_BLOCKED"
    private const val KEY_BLOCK_REASON = "BLOCK_REASON"
    private const val KEY_MAINTENANCE = "MAINTENANCE_MODE"
    private const val KEY_ANNOUNCEMENT = "ANNOUNCEMENT"
    private const val KEY_LAST_SHOWN_ANNOUNCEMENT = "LAST_SHOWN_ANNOUNCEMENT"

    /**
     * OkHttp callbacks arrive on background threads; results and dialogs are posted through this
     * handler to reach the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lets showBlockOrMaintenanceDialog avoid stacking a second dialog, and lets enforceOnUi
     * dismiss the dialog once the block is lifted.
     */
    private var activeBlockDialog: AlertDialog? = null
    /**
     * Tracks the current popup so a new one replaces it and the delayed auto-dismiss clears only
     * its own dialog.
     */
    private var activeTvMessageDialog: AlertDialog? = null

    /**
     * Fallback endpoint for sync when KEY_PANEL_URL is unset or blank; sync reports false without
     * a request if it does not parse as an HTTP URL.
     */
    private const val SUPABASE_URL = ""
    private const val SUPABASE_KEY = ""

    const val RESELLER_ID = "master"

    /** Setting (in remote_panel_prefs) that holds the panel's address; SUPABASE_URL when unset. */
    const val KEY_PANEL_URL = "PANEL_URL"

    /**
     * Reads the reseller string resource, trimmed and lowercased, e.g. " Eagle_TV " becomes
     * "eagle_tv"; a blank or missing resource yields "master". The result feeds the sync payload,
     * popup targeting and the VPN access default.
     */
    fun getResellerId(context: Context): String {
        return try {
            val strId = context.getString(R.string.reseller_id).trim().lowercase()
            strId.ifEmpty { "master" }
        } catch (e: Exception) {
            "master"
        }
    }

    // Cliente partilhado, criado na primeira utilização
    private val client: OkHttpClient by lazy {
        // Each phase is capped at 4 seconds and the whole call at 5, so sync's callback normally
        // arrives within about five seconds.
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the cached ID if present; otherwise uses ANDROID_ID, or, when that is blank or the
     * lookup throws, the first 16 hex characters of a random UUID with dashes removed. The value
     * is stored, so it stays the same until app data is cleared.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_DEVICE_ID, null)
        if (!cached.isNullOrBlank()) return cached

        val androidId = try {
            @Suppress("HardwareIds")
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }

        val finalId = if (androidId.isNullOrBlank() || androidId == "") {
            UUID.randomUUID().toString().replace("-", "").take(16)
        } else androidId

        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so later calls read the same ID.
        prefs.edit().putString(KEY_DEVICE_ID, finalId).apply()
        return finalId
    }

    /**
     * Builds a MAC-shaped label from the device ID, not from hardware. An ID of "a1b2c3d4e5f6a7b8"
     * keeps 12 characters and gives "A1:B2:C3:D4:E5:F6"; a short ID "abc" is padded to
     * "abc000000000" and gives "AB:C0:00:00:00:00".
     */
    fun getDeviceMac(context: Context): String {
        val id = getDeviceId(context).replace("-", "").lowercase()
        val clean = if (id.length >= 12) id.take(12) else id.padEnd(12, '0')
        return clean.chunked(2).joinToString(":").uppercase()
    }

    /**
     * A six-digit number from 100000 to 999999 drawn from SecureRandom once and then reused from
     * DEVICE_KEY.
     */
    fun getDeviceKey(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var key = prefs.getString("DEVICE_KEY", null)
        if (key.isNullOrBlank()) {
            val randomNum = (100000..999999).random(SecureRandom().asKotlinRandom())
            key = randomNum.toString()
            prefs.edit().putString("DEVICE_KEY", key).apply()
        }
        return key
    }

    /**
     * The announcement exactly as the last successful sync stored it, tag segments included; ""
     * before any sync.
     */
    fun getRawAnnouncement(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""
    }

    fun getAvailableDnsList(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rawAnnouncement = prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""
        val result = mutableListOf<String>()

        if (rawAnnouncement.contains("||DNS_LIST:")) {
            val listStr = rawAnnouncement.substringAfter("||DNS_LIST:").substringBefore("||").trim()
            val items = listStr.split(",").map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotBlank() }

            for (item in items) {
                val dnsUrl = if (item.contains("|")) {
                    item.substringAfter("|").trim()
                } else {
                    item.trim()
                }
                val cleanUrl = dnsUrl.trim()
                val fullUrl = if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                    "http://$cleanUrl"
                } else {
                    cleanUrl
                }
                if (!result.contains(fullUrl)) {
                    result.add(fullUrl)
                }
            }
        }

        val appContext = context.applicationContext
        // As elsewhere in this object, IptvServiceConfig is initialized before the active service
        // and its base URL are read.
        IptvServiceConfig.initialize(appContext)
        val activeSrv = IptvServiceConfig.activeServiceId(appContext)
        val curUrl = IptvServiceConfig.baseUrl(appContext, activeSrv).trim().trimEnd(*charArrayOf())

        // The base URL of the active service counts as the list only when the panel sent none. The
        // result is empty only if neither exists.
        if (result.isEmpty() && curUrl.isNotBlank()) {
            val cleanCur = if (!curUrl.startsWith("http://") && !curUrl.startsWith("https://")) {
                "http://$curUrl"
            } else {
                curUrl
            }
            result.add(cleanCur)
        }

        return result
    }

    /**
     * Finds the list entry matching the current server: ACTIVATED_CUSTOM_DNS, or else the base
     * URL. Both sides are lowercased with the scheme removed. A named entry returns its name and
     * an unnamed one returns its scheme-less URL. Returns null when there is no server, no list or
     * no match.
     */
    fun getActiveDnsName(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rawAnnouncement = prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""

        val loginPrefs = context.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        val activatedDns = loginPrefs.getString("ACTIVATED_CUSTOM_DNS", "") ?: ""
        val currentDns = activatedDns.ifBlank {
            IptvServiceConfig.baseUrl(context)
        }.trim().trimEnd(*charArrayOf())

        if (currentDns.isNotBlank() && rawAnnouncement.contains("||DNS_LIST:")) {
            val listStr = rawAnnouncement.substringAfter("||DNS_LIST:").substringBefore("||").trim()
            val items = listStr.split(",").map { it.trim() }.filter { it.isNotBlank() }
            for (item in items) {
                if (item.contains("|")) {
                    val name = item.substringBefore("|").trim()
                    val url = item.substringAfter("|").trim()
                    val cleanCur = currentDns.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    val cleanUrl = url.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    // Matches when either string is a prefix of the other. For example, current
                    // "srv.tv:80/" matches entry "srv.tv:80". A matching entry with a blank name
                    // does not return; the loop moves on to later entries.
                    if (cleanCur == cleanUrl || cleanCur.startsWith(cleanUrl) || cleanUrl.startsWith(cleanCur)) {
                        if (name.isNotBlank()) return name
                    }
                } else if (item.isNotBlank()) {
                    val cleanCur = currentDns.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    val cleanUrl = item.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    if (cleanCur == cleanUrl || cleanCur.startsWith(cleanUrl) || cleanUrl.startsWith(cleanCur)) {
                        return cleanUrl
                    }
                }
            }
        }
        return null
    }

    fun isCurrentDnsAllowed(context: Context): Boolean {
        val allowed = getAvailableDnsList(context)
        if (allowed.isEmpty()) return true

        val appContext = context.applicationContext
        val loginPrefs = appContext.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        val user = loginPrefs.getString("SAVED_USER", "") ?: ""
        if (user.isBlank()) return true

        val authDns = loginPrefs.getString("AUTHENTICATED_DNS", "")?.trim()?.trimEnd(*charArrayOf())
        IptvServiceConfig.initialize(appContext)
        val curDns = IptvServiceConfig.baseUrl(appContext).trim().trimEnd(*charArrayOf())

        val checkDns = if (!authDns.isNullOrBlank()) {
            if (!authDns.startsWith("http://") && !authDns.startsWith("https://")) {
                "http://$authDns"
            } else {
                authDns
            }
        } else if (curDns.isNotBlank()) {
            if (!curDns.startsWith("http://") && !curDns.startsWith("https://")) {
                "http://$curDns"
            } else {
                curDns
            }
        } else {
            // A logged-in user with no known server is treated as not allowed, which makes
            // enforceOnUi log them out.
            return false
        }

        return allowed.any { it.trim().trimEnd(*charArrayOf()).equals(checkDns, ignoreCase = true) }
    }

    /**
     * The whole announcement is lowercased, so the tag is looked up as "||activations:". Colons
     * and dashes are stripped from the segment, which is then searched for the MAC digits or the
     * device ID as substrings. sync passes the fresh announcement as rawAnnOverride before storing
     * it.
     */
    fun isDeviceActivatedInPanel(context: Context, rawAnnOverride: String? = null): Boolean {
        val rawAnn = (rawAnnOverride ?: getRawAnnouncement(context)).lowercase()
        val cleanMyMac = getDeviceMac(context).replace(":", "").replace("-", "").lowercase()
        val cleanMyId = getDeviceId(context).replace(":", "").replace("-", "").lowercase()

        // The empty default makes a missing tag give a blank segment, and the method returns
        // false.
        val actPart = rawAnn.substringAfter("||activations:", "").substringBefore("||")
        if (actPart.isBlank()) return false

        val cleanActPart = actPart.replace(":", "").replace("-", "")

        return cleanActPart.contains(cleanMyMac) || cleanActPart.contains(cleanMyId)
    }

    fun applyActivationIfPresent(context: Context, rawAnnouncement: String): Boolean {
        val actPart = rawAnnouncement.substringAfter("||ACTIVATIONS:", "").substringBefore("||")
        if (actPart.isBlank()) return false

        val myDid = getDeviceId(context).replace(":", "").replace("-", "").lowercase()
        val myMac = getDeviceMac(context).replace(":", "").replace("-", "").lowercase()

        val entries = actPart.split("|")
        for (entry in entries) {
            val parts = entry.split("=", limit = 2)
            if (parts.size == 2) {
                val dev = parts[0].trim().replace(":", "").replace("-", "").lowercase()
                if (dev == myDid || dev == myMac) {
                    // limit 3 keeps the colons of the DNS URL in the third part, so a password
                    // cannot hold a colon.
                    val creds = parts[1].trim().split(":", limit = 3)
                    if (creds.size >= 2) {
                        val user = creds[0].trim()
                        val pass = creds[1].trim()
                        var activatedDns = creds.getOrNull(2)?.trim()

                        if (activatedDns != null && activatedDns.isNotBlank()) {
                            activatedDns = activatedDns.trimEnd(*charArrayOf()).trim()
                            if (activatedDns.contains("://")) {
                                val schemeIdx = activatedDns.indexOf("://")
                                val afterScheme = activatedDns.substring(schemeIdx + 3)
                                val colonCount = afterScheme.count { it == ':' }
                                if (colonCount > 1) {
                                    activatedDns = activatedDns.substringBeforeLast(":").trim()
                                }
                            }
                        }

                        // An entry for this device with a blank user or password is skipped, and
                        // later entries are still checked.
                        if (user.isNotBlank() && pass.isNotBlank()) {
                            val prefs = context.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                            val isLoggedOut = prefs.getBoolean("USER_LOGGED_OUT", false)
                            val loggedOutUser = prefs.getString("LOGGED_OUT_USER", "") ?: ""

                            // A user who logged out is not logged back in by the same activation
                            // entry; credentials for a different user clear the logout markers and
                            // proceed.
                            if (isLoggedOut && user.equals(loggedOutUser, ignoreCase = true)) {
                                return false
                            }

                            prefs.edit().remove("USER_LOGGED_OUT").remove("LOGGED_OUT_USER").apply()
                            val appContext = context.applicationContext
                            IptvServiceConfig.initialize(appContext)
                            val activeSrv = IptvServiceConfig.activeServiceId(appContext)

                            // Credentials go to the active service's slot in IptvServiceConfig,
                            // and the same values are mirrored into iptv_login_prefs below.
                            IptvServiceConfig.saveCredentials(
                                appContext,
                                activeSrv,
                                user,
                                pass
                            )

                            // The activated server is stored under both keys, so
                            // isCurrentDnsAllowed and sync's later URL choice both use it.
                            if (!activatedDns.isNullOrBlank()) {
                                IptvServiceConfig.updateRemoteUrls(appContext, activatedDns, "")
                                prefs.edit()
                                    .putString("ACTIVATED_CUSTOM_DNS", activatedDns)
                                    .putString("AUTHENTICATED_DNS", activatedDns)
                                    .apply()
                            }

                            // SAVED_USER is what sync falls back to for the payload username and
                            // what popup targeting matches against.
                            prefs.edit()
                                .putString("SAVED_USER", user)
                                .putString("SAVED_PASS", pass)
                                .apply()
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Avoids repeating the manufacturer: "Acme" with model "Acme X1" gives "Acme X1", and with
     * "X1" gives "Acme X1". An empty manufacturer is a prefix of every model, so the model is
     * returned.
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model".trim()
    }

    /**
     * "1.0" when versionName is null or the package lookup throws.
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * Either flag counts; both reflect the last successful sync.
     */
    fun isBlocked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_BLOCKED, false) || prefs.getBoolean(KEY_MAINTENANCE, false)
    }

    /**
     * Maintenance takes precedence and shows the cleaned announcement, or a default text if it is
     * blank. Otherwise the stored block reason is used, with its own default when it is missing or
     * blank.
     */
    fun getBlockMessage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isMaint = prefs.getBoolean(KEY_MAINTENANCE, false)
        if (isMaint) {
            val msg = prefs.getString(KEY_ANNOUNCEMENT, "").orEmpty().trim()
            return if (msg.isNotBlank()) msg else "O serviço encontra-se em manutenção temporária. Por favor, tenta novamente dentro de momentos."
        }
        return prefs.getString(KEY_BLOCK_REASON, null)?.takeIf { it.isNotBlank() }
            ?: "Acesso suspenso pelo administrador."
    }

    /**
     * Sends the device ID, username, active service, device name, app version and reseller ID.
     * onComplete always runs on the main thread, and gets true only for a successful, non-blank
     * response that is handled without an exception. On any failure nothing is stored, so the
     * previous state stays in force.
     */
    fun sync(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val appContext = context.applicationContext

        IptvServiceConfig.initialize(appContext)
        val activeService = IptvServiceConfig.activeServiceId(appContext)

        // The username comes from the active service's credentials, falling back to SAVED_USER
        // when those are blank.
        var userFromIptv = IptvServiceConfig.username(appContext, activeService)
        if (userFromIptv.isBlank()) {
            val loginPrefs = appContext.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            userFromIptv = loginPrefs.getString("SAVED_USER", "") ?: ""
        }

        val payload = JSONObject().apply {
            put("p_device_id", getDeviceId(appContext))
            put("p_username", userFromIptv)
            put("p_service", activeService)
            put("p_device_name", getDeviceName())
            put("p_app_version", getAppVersion(appContext))
            put("p_reseller_id", getResellerId(appContext))
        }

        val body = payload.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        // A non-blank KEY_PANEL_URL overrides SUPABASE_URL.
        val panelUrl = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PANEL_URL, null)?.takeIf { it.isNotBlank() } ?: SUPABASE_URL
        if (panelUrl.toHttpUrlOrNull() == null) {
            mainHandler.post { onComplete?.invoke(false) }
            return
        }

        val req = Request.Builder()
            .url(panelUrl)
            .header("apikey", SUPABASE_KEY)
            .header("Authorization", SUPABASE_KEY)
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        // enqueue runs asynchronously. The preference writes and IptvServiceConfig calls in
        // onResponse run on OkHttp's thread; only onComplete is posted to the main thread.
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onComplete?.invoke(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                var okResult = false
                // A null body becomes "", which skips parsing and reports false.
                val resText = response.body?.string().orEmpty()

                if (response.isSuccessful && resText.isNotBlank()) {
                    try {
                        val json = JSONObject(resText)

                        val bestUrl = json.optString("best_url", "").trim()
                        val best2 = json.optString("best2_url", "").trim()
                        val ann = json.optString("announcement", "").trim()

                        // Activation is applied from the raw announcement before its tags are
                        // removed.
                        val hasActivated = applyActivationIfPresent(appContext, ann)

                        // Each pattern removes a tag from "||TAG:" lazily up to the next "||" or
                        // the end of the text, leaving that "||" for the next pattern.
                        // "Hi||DNS_LIST:a||POPUP:x" loses the DNS segment, then the popup segment,
                        // and becomes "Hi".
                        var cleanAnnouncement = ann.replace(Regex("\\|\\|ACTIVATIONS:.*?(?=\\|\\||$)"), "")
                        cleanAnnouncement = cleanAnnouncement.replace(Regex("\\|\\|DNS_LIST:.*?(?=\\|\\||$)"), "")
                        cleanAnnouncement = cleanAnnouncement.replace(Regex(""), "")
                        cleanAnnouncement = cleanAnnouncement.replace(Regex("\\|\\|POPUP:.*?(?=\\|\\||$)"), "")
                        cleanAnnouncement = cleanAnnouncement.replace(Regex("\\|\\|PARENTAL_RESET:.*?(?=\\|\\||$)"), "")
                        cleanAnnouncement = cleanAnnouncement.trim()

                        val vpnCommandSegment = ann.split("", limit = 2)
                        if (vpnCommandSegment.size > 1) {
                            val fullVpnCommand = vpnCommandSegment[1].trim()
                            val killSplit = fullVpnCommand.split("", limit = 2)
                            val actualVpnCommand = killSplit[0].trim()
                            
                            if (killSplit.size > 1) {
                                var tsStr = killSplit[1].trim()
                                // Mantém apenas os dígitos iniciais
                                for (i in 0 until tsStr.length) {
                                    if (!tsStr[i].isDigit()) {
                                        tsStr = tsStr.substring(0, i)
                                        break
                                    }
                                }
                                // Digits that do not form a number, or no digits at all, give 0L.
                                val killTsMs = tsStr.toLongOrNull() ?: 0L
                                PiaVpnConfig.applyRemoteVpnKillIfNeeded(appContext, killTsMs)
                            }

                            val userAccessSplit = actualVpnCommand.split("||VPN_USERS:", limit = 2)
                            val actualCommandsStr = userAccessSplit[0].trim()
                            
                            if (userAccessSplit.size > 1) {
                                val accessStr = userAccessSplit[1].trim()
                                val accessParts = accessStr.split("|", limit = 2)
                                // A blank mode defaults to "restricted"; everything after the
                                // first pipe is passed on as the user list.
                                val fetchedMode = accessParts.getOrNull(0)?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: "restricted"
                                val fetchedUsers = accessParts.getOrNull(1)?.trim() ?: ""
                                PiaVpnConfig.setVpnUserAccessConfig(appContext, fetchedMode, fetchedUsers)
                            } else {
                                // Without a VPN_USERS part, only the listed reseller IDs are reset
                                // to restricted mode with no users; other resellers keep their
                                // previous access configuration.
                                val resId = getResellerId(appContext).trim().lowercase()
                                val knownClients = listOf("master", "eagle_tv", "alpha_tv", "dream", "joker", "tv_joker", "suporte24", "streamplay", "appstreamplay")
                                if (resId in knownClients) {
                                    PiaVpnConfig.setVpnUserAccessConfig(appContext, "restricted", "")
                                }
                            }

                            val vpnParts = actualCommandsStr.split("", limit = 2)
                            val regionsStr = vpnParts[0].trim()
                            PiaVpnConfig.setAllowedRegionsCsv(appContext, regionsStr)

                            if (vpnParts.size > 1) {
                                val cred = vpnParts[1].trim()
                                // limit 2 lets the password contain colons. Both parts must be
                                // non-blank, otherwise the stored VPN credentials are left alone.
                                val credParts = cred.split(":", limit = 2)
                                if (credParts.size == 2 && credParts[0].isNotBlank() && credParts[1].isNotBlank()) {
                                    val newU = credParts[0].trim()
                                    val newP = credParts[1].trim()
                                    val oldU = PiaVpnConfig.getUsername(appContext)
                                    val oldP = PiaVpnConfig.getPassword(appContext)
                                    // The cached token is reset only when either value changed, so
                                    // an unchanged sync does not force re-authentication.
                                    if (oldU != newU || oldP != newP) {
                                        PiaVpnConfig.setUsername(appContext, newU)
                                        PiaVpnConfig.setPassword(appContext, newP)
                                        PiaVpnManager.resetCachedToken()
                                    }
                                }
                            }
                        } else {
                            // Without a VPN segment, the allowed regions are cleared by passing
                            // null.
                            PiaVpnConfig.setAllowedRegionsCsv(appContext, null)
                        }

                        // Runs after the access config above, so a user who just lost VPN access
                        // is disconnected during this sync.
                        if (!PiaVpnConfig.isVpnAllowedForCurrentUser(appContext)) {
                            if (PiaVpnManager.status != PiaVpnManager.VpnStatus.DISCONNECTED) {
                                PiaVpnManager.disconnect(appContext)
                            }
                        }

                        // Missing fields default to not blocked and not in maintenance. A present
                        // but empty block_reason is stored as "", and getBlockMessage then
                        // substitutes its default.
                        val maintenance = json.optBoolean("maintenance_mode", false)

                        val blocked = json.optBoolean("is_blocked", false)
                        val blockReason = json.optString("block_reason", "Acesso suspenso pelo administrador.").trim()

                        val loginPrefs = appContext.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                        val activatedDnsNow = loginPrefs.getString("ACTIVATED_CUSTOM_DNS", "") ?: ""

                        // Activation counts if it was just applied, or if the device is listed and
                        // a custom server is already stored.
                        val activatedDetected = hasActivated ||
                                (isDeviceActivatedInPanel(appContext, ann) && activatedDnsNow.isNotBlank())

                        // All flags and both announcement forms are written in one batch. The raw
                        // form is what later parsers read.
                        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(KEY_IS_BLOCKED, blocked)
                            .putString(KEY_BLOCK_REASON, blockReason)
                            .putBoolean(KEY_MAINTENANCE, maintenance)
                            .putString(KEY_ANNOUNCEMENT, cleanAnnouncement)
                            .putString("RAW_ANNOUNCEMENT", ann)
                            .apply()

                        // Receives the raw announcement, tags included, so the parental reset can
                        // be read from it.
                        ParentalControlManager.applyRemoteReset(appContext, ann)

                        // apply updates the in-memory preferences at once, so this list is built
                        // from the announcement stored just above.
                        val available = getAvailableDnsList(appContext)
                        val lastAuthDns = loginPrefs.getString("AUTHENTICATED_DNS", "")?.trim()?.trimEnd(*charArrayOf())

                        // Chooses the server URLs. A saved server missing from the list clears all
                        // credentials and marks the user logged out, with no URL update. A listed
                        // server keeps the activated server, if any, or itself. With no saved
                        // server or no list, the activated server or the panel's best_url is used.
                        // best2_url is always the second argument.
                        if (!lastAuthDns.isNullOrBlank() && available.isNotEmpty()) {
                            // List entries always carry a scheme; a saved server without one gets http://, as in isCurrentDnsAllowed.
                            val checkDns = if (lastAuthDns.startsWith("http://") || lastAuthDns.startsWith("https://")) lastAuthDns else "http://$lastAuthDns"
                            val isAllowed = available.any { it.trim().trimEnd(*charArrayOf()).equals(checkDns, ignoreCase = true) }
                            if (!isAllowed) {
                                IptvServiceConfig.clearAllCredentials(appContext)
                                loginPrefs.edit().putBoolean("USER_LOGGED_OUT", true).apply()
                            } else {
                                if (activatedDetected && activatedDnsNow.isNotBlank()) {
                                    IptvServiceConfig.updateRemoteUrls(appContext, activatedDnsNow, best2)
                                } else {
                                    IptvServiceConfig.updateRemoteUrls(appContext, lastAuthDns, best2)
                                }
                            }
                        } else {
                            if (activatedDetected && activatedDnsNow.isNotBlank()) {
                                IptvServiceConfig.updateRemoteUrls(appContext, activatedDnsNow, best2)
                            } else {
                                IptvServiceConfig.updateRemoteUrls(appContext, bestUrl, best2)
                            }
                        }

                        // Reached only when every step above finished without an exception.
                        okResult = true
                    } catch (_: Exception) {
                        okResult = false
                    }
                }

                // Posted whether the response succeeded or not, so callers always get exactly one
                // callback.
                mainHandler.post { onComplete?.invoke(okResult) }
            }
        })
    }

    /**
     * Enforcement runs after any outcome, using whatever state is stored, but only while the
     * activity is still alive.
     */
    fun syncAndEnforce(activity: Activity) {
        sync(activity) { _ ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                enforceOnUi(activity)
            }
        }
    }

    /**
     * Returns true when it finished or redirected the activity or showed the block dialog. Checks
     * run in this order: per-screen VPN refresh, server check, block or maintenance, then popup.
     */
    fun enforceOnUi(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false

        if (activity is MainActivity) {
            activity.atualizarEstadoBotaoVpn()
        } else if (activity is EagleTvActivity) {
            activity.atualizarEstadoServidorEVpn()
        } else if (activity is VpnActivity) {
            // VpnActivity closes itself once the VPN is no longer allowed for the current user.
            if (!PiaVpnConfig.isVpnAllowedForCurrentUser(activity)) {
                activity.finish()
                return true
            }
        }

        // Clears credentials, marks the user logged out and deletes the top-level .json files in
        // the cache directory.
        if (!isCurrentDnsAllowed(activity)) {
            IptvServiceConfig.clearAllCredentials(activity)
            activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("USER_LOGGED_OUT", true)
                .apply()

            try {
                activity.cacheDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".json")) {
                        file.delete()
                    }
                }
            } catch (_: Exception) {}

            mainHandler.post {
                Toast.makeText(
                    activity,
                    "O servidor desta conta foi removido no painel de controlo.",
                    Toast.LENGTH_LONG
                ).show()
            }

            // EagleTvActivity is always sent to the login screen with a cleared task. The login
            // and splash screens stay open and go on to the block check.
            if (activity is EagleTvActivity) {
                val intent = Intent(activity, StreamPlayLoginActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                activity.startActivity(intent)
                activity.finish()
                return true
            } else if (activity !is StreamPlayLoginActivity && activity !is StartupSplashActivity) {
                val intent = Intent(activity, StreamPlayLoginActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                activity.startActivity(intent)
                activity.finish()
                return true
            }
        }

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val blocked = prefs.getBoolean(KEY_IS_BLOCKED, false)
        val maintenance = prefs.getBoolean(KEY_MAINTENANCE, false)

        // Maintenance is passed along so the dialog can pick its title; the message itself comes
        // from getBlockMessage.
        if (blocked || maintenance) {
            showBlockOrMaintenanceDialog(activity, maintenance)
            return true
        }

        // Once the block is lifted, any dialog left from an earlier call is closed and forgotten.
        if (activeBlockDialog?.isShowing == true) {
            activeBlockDialog?.dismiss()
        }
        activeBlockDialog = null

        // Popups appear only when the screen is not blocked and no redirect happened.
        checkAndShowTvMessage(activity)
        return false
    }

    /**
     * The POPUP segment is "type|seconds|title|body|target", optionally followed by an ID as the
     * last part when there are six or more parts. For "info|15|Hi|Text|user1|42" the target is
     * "user1" and the ID is "42". With five parts, the ID is the hash of title plus body.
     */
    fun checkAndShowTvMessage(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rawAnn = prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""

        if (!rawAnn.contains("||POPUP:")) return

        val popupStr = rawAnn.substringAfter("||POPUP:").substringBefore("||").trim()
        if (popupStr.isBlank()) return

        val parts = popupStr.split("|")
        // Fewer than four parts means no body, so nothing is shown.
        if (parts.size < 4) return

        val type = parts.getOrNull(0)?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: "info"
        // A non-numeric duration gives 10 seconds; zero or a negative value disables auto-dismiss.
        val duration = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 10
        val title = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: "Mensagem do Administrador"

        val endTsCandidate = parts.lastOrNull()?.trim()
        val hasExplicitEndTs = parts.size >= 6

        val body: String
        val target: String
        val msgId: String

        if (hasExplicitEndTs) {
            target = parts.subList(4, parts.size - 1).joinToString(",").trim().lowercase().takeIf { it.isNotBlank() } ?: "all"
            body = parts.getOrNull(3)?.trim() ?: ""
            msgId = endTsCandidate?.takeIf { it.isNotBlank() } ?: (title + body).hashCode().toString()
        } else {
            target = parts.getOrNull(4)?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: "all"
            body = parts.getOrNull(3)?.trim() ?: ""
            msgId = (title + body).hashCode().toString()
        }

        if (body.isBlank()) return

        val resId = getResellerId(activity).lowercase()
        val myDid = getDeviceId(activity).lowercase()
        val myMac = getDeviceMac(activity).replace(":", "").replace("-", "").lowercase()

        val loginPrefs = activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        val myUser = loginPrefs.getString("SAVED_USER", "")?.trim()?.lowercase().orEmpty()

        val targetLower = target.lowercase()
        val targetTokens = targetLower.split(",", ";", "|")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Tried in order: "all"; "master", which only reaches the master and eagle_tv resellers;
        // this reseller; this device ID or MAC, exact or as a substring; then the saved user,
        // including substring matches in either direction.
        val isForMe = when {
            targetLower == "all" || targetTokens.contains("all") -> true
            targetLower == "master" || targetTokens.contains("master") -> resId == "master" || resId == "eagle_tv"
            targetLower == resId || targetTokens.contains(resId) -> true
            targetLower == myDid || targetLower == myMac || targetTokens.contains(myDid) || targetTokens.contains(myMac) -> true
            targetLower.contains(myDid) -> true
            myMac.isNotBlank() && targetLower.contains(myMac) -> true
            myUser.isNotBlank() && (targetLower == myUser || targetTokens.contains(myUser) || targetLower.contains(myUser) || myUser.contains(targetLower)) -> true
            else -> false
        }

        if (!isForMe) return

        // Each ID is shown once. It is saved before the post, so if the activity is gone when the
        // post runs, that popup is still counted as shown.
        val lastShownId = prefs.getString("LAST_SHOWN_POPUP_ID", "")
        if (lastShownId == msgId) return

        prefs.edit().putString("LAST_SHOWN_POPUP_ID", msgId).apply()

        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) return@post

            // A new popup replaces any that is still open.
            if (activeTvMessageDialog?.isShowing == true) {
                activeTvMessageDialog?.dismiss()
            }

            val emoji = when (type) {
                "urgent" -> ""
                "billing" -> ""
                else -> ""
            }

            val builder = AlertDialog.Builder(activity)
                .setTitle("$emoji  $title")
                .setMessage(body)
                .setPositiveButton("") { d, _ ->
                    d.dismiss()
                    activeTvMessageDialog = null
                }

            val dialog = builder.create()
            dialog.show()
            activeTvMessageDialog = dialog

            // Focus goes to the button so key navigation can dismiss the popup straight away.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()

            if (duration > 0) {
                // Auto-dismiss after duration seconds. The field is cleared only if it still
                // refers to this dialog, so a newer popup stays tracked.
                mainHandler.postDelayed({
                    if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                        dialog.dismiss()
                        if (activeTvMessageDialog == dialog) {
                            activeTvMessageDialog = null
                        }
                    }
                }, duration * 1000L)
            }
        }
    }

    /**
     * The dialog cannot be cancelled. "Verificar Novamente" runs sync and then enforceOnUi again,
     * which shows a fresh dialog if the block remains. "Sair" finishes every activity in the task.
     * The device ID is appended to the message.
     */
    private fun showBlockOrMaintenanceDialog(activity: Activity, isMaintenance: Boolean) {
        if (activeBlockDialog?.isShowing == true) return

        val title = if (isMaintenance) "Serviço em Manutenção" else "Acesso Indisponível"
        val blockReason = getBlockMessage(activity)
        val fullMsg = buildString {
            append(blockReason)
            append("\n\nID do Dispositivo: ").append(getDeviceId(activity))
        }

        activeBlockDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(fullMsg)
            .setCancelable(false)
            .setPositiveButton("Verificar Novamente") { d, _ ->
                d.dismiss()
                activeBlockDialog = null
                sync(activity) { _ ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        enforceOnUi(activity)
                    }
                }
            }
            .setNegativeButton("Sair") { _, _ ->
                activity.finishAffinity()
            }
            .create()

        activeBlockDialog?.show()
    }
}
