package com.example.myapplication

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

/**
 * Android's VpnService side of the tunnel: builds the interface with the addresses the VPN server
 * answered. The packet engine that would move packets between this interface and the server is a
 * device-level part; here it is a plain stand-in that keeps the interface open and moves nothing.
 */
class PiaTunnelService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                closeTunnel()
                val builder = Builder()
                    .setSession("VPN")
                    .addAddress(intent.getStringExtra(EXTRA_PEER_IP) ?: "10.0.0.2", 32)
                    .addRoute("0.0.0.0", 0)
                intent.getStringExtra(EXTRA_DNS)?.takeIf { it.isNotBlank() }?.let { builder.addDnsServer(it) }
                tunnel = builder.establish()
            }
            ACTION_DISCONNECT -> {
                closeTunnel()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun closeTunnel() {
        try { tunnel?.close() } catch (_: Exception) {}
        tunnel = null
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "com.example.myapplication.vpn.CONNECT"
        const val ACTION_DISCONNECT = "com.example.myapplication.vpn.DISCONNECT"
        const val EXTRA_PEER_IP = "peer_ip"
        const val EXTRA_DNS = "dns"
    }
}
