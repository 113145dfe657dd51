package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Keeps the VPN status and tells its listeners of each change. connect gets a token with the
 * stored credentials, registers a fresh key with the region's server and brings the tunnel up
 * through PiaTunnelService (Android's VpnService) with the addresses the server answered.
 */
object PiaVpnManager {

    enum class VpnStatus { CONNECTED, CONNECTING, DISCONNECTING, DISCONNECTED, ERROR }

    private const val PREFS = "pia_vpn_state"
    private const val KEY_TUNNEL_PID = "TUNNEL_PID"

    @Volatile var status: VpnStatus = VpnStatus.DISCONNECTED
        private set
    @Volatile var connectedRegion: PiaRegion? = null
        private set
    @Volatile var connectionStartTime: Long = 0L
        private set
    @Volatile private var protectedIp: String? = null
    @Volatile private var cachedToken: String? = null
    /** Bumped by every connect and disconnect, so a connect that was cancelled drops its result. */
    @Volatile private var attempt = 0

    private val listeners = CopyOnWriteArrayList<(VpnStatus, String?) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    }

    /** A new listener is told the current status at once, so a screen opened later draws it. */
    fun addListener(listener: (VpnStatus, String?) -> Unit) {
        listeners.add(listener)
        listener(status, connectedRegion?.name)
    }
    fun removeListener(listener: (VpnStatus, String?) -> Unit) { listeners.remove(listener) }

    private fun setStatus(newStatus: VpnStatus, message: String? = null) {
        status = newStatus
        listeners.forEach { it(newStatus, message) }
    }

    fun getProtectedIp(): String? = protectedIp

    fun resetCachedToken() { cachedToken = null }

    /** The regions the panel allows; every region when it names none it knows. */
    fun getRegions(context: Context, callback: (List<PiaRegion>) -> Unit) {
        val allowed = PiaVpnConfig.getAllowedRegionIds(context)
        val all = PiaRegion.allAvailableRegions()
        val filtered = all.filter { it.id.lowercase() in allowed }
        val list = if (allowed.isEmpty() || filtered.isEmpty()) PiaRegion.defaultRegions() else filtered
        mainHandler.post { callback(list) }
    }

    fun checkPermission(activity: Activity): Intent? = VpnService.prepare(activity)

    fun connect(context: Context, region: PiaRegion) {
        val appContext = context.applicationContext
        val myAttempt = ++attempt
        connectedRegion = region
        protectedIp = null
        connectionStartTime = 0L
        setStatus(VpnStatus.CONNECTING, "A ligar a ${region.name}…")
        Thread {
            val result = runCatching { negotiate(appContext, region) }
            mainHandler.post {
                if (myAttempt != attempt) return@post
                result.onSuccess { peer ->
                    appContext.startService(
                        Intent(appContext, PiaTunnelService::class.java)
                            .setAction(PiaTunnelService.ACTION_CONNECT)
                            .putExtra(PiaTunnelService.EXTRA_PEER_IP, peer.optString("peer_ip"))
                            .putExtra(PiaTunnelService.EXTRA_DNS, peer.optJSONArray("dns_servers")?.optString(0) ?: "")
                    )
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_TUNNEL_PID, Process.myPid()).apply()
                    protectedIp = peer.optString("server_ip").ifBlank { region.serverIp }
                    connectionStartTime = System.currentTimeMillis()
                    setStatus(VpnStatus.CONNECTED, region.name)
                }.onFailure { e ->
                    connectedRegion = null
                    setStatus(VpnStatus.ERROR, e.message)
                }
            }
        }.start()
    }

    /** Token, then key registration; returns the server's answer (peer_ip, server_ip, server_key...). */
    private fun negotiate(context: Context, region: PiaRegion): JSONObject {
        val base = PiaVpnConfig.getApiBaseUrl(context, region)
        val token = cachedToken ?: run {
            val form = FormBody.Builder()
                .add("username", PiaVpnConfig.getUsername(context))
                .add("password", PiaVpnConfig.getPassword(context))
                .build()
            client.newCall(Request.Builder().url("$base/token").post(form).build()).execute().use { r ->
                val body = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw IllegalStateException("Credenciais VPN recusadas (${r.code})")
                JSONObject(body).optString("token").ifBlank { throw IllegalStateException("Sem token") }
            }
        }
        cachedToken = token
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val pubKey = Base64.encodeToString(key, Base64.NO_WRAP)
        val url = "$base/addKey?pt=${Uri.encode(token)}&pubkey=${Uri.encode(pubKey)}&region=${Uri.encode(region.id)}"
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            val json = JSONObject(r.body?.string().orEmpty().ifBlank { "{}" })
            if (!r.isSuccessful || json.optString("status") != "OK") {
                if (r.code == 401 || r.code == 403) cachedToken = null
                throw IllegalStateException(json.optString("message", "Registo da chave recusado (${r.code})"))
            }
            return json
        }
    }

    fun disconnect(context: Context, onDisconnected: (() -> Unit)? = null) {
        val appContext = context.applicationContext
        attempt++
        setStatus(VpnStatus.DISCONNECTING)
        appContext.startService(Intent(appContext, PiaTunnelService::class.java).setAction(PiaTunnelService.ACTION_DISCONNECT))
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TUNNEL_PID).apply()
        connectedRegion = null
        protectedIp = null
        connectionStartTime = 0L
        mainHandler.post {
            setStatus(VpnStatus.DISCONNECTED)
            onDisconnected?.invoke()
        }
    }

    /** A tunnel recorded as up by a process that is gone is taken down and forgotten. */
    fun cleanZombieVpnIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pid = prefs.getInt(KEY_TUNNEL_PID, 0)
        if (pid == 0 || pid == Process.myPid()) return
        prefs.edit().remove(KEY_TUNNEL_PID).apply()
        context.startService(Intent(context, PiaTunnelService::class.java).setAction(PiaTunnelService.ACTION_DISCONNECT))
        if (status != VpnStatus.DISCONNECTED) setStatus(VpnStatus.DISCONNECTED)
    }
}
