package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * The classic home: one entry per screen of the classic edition.
 */
class MainActivity : BaseActivity() {

    private lateinit var btnVpn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        abrir(R.id.cardLiveTv, LiveTvActivity::class.java)
        abrir(R.id.cardMovies, MoviesActivity::class.java)
        abrir(R.id.cardSeries, SeriesActivity::class.java)
        abrir(R.id.cardNewspapers, NewspapersActivity::class.java)
        abrir(R.id.cardSportsAgenda, SportsAgendaActivity::class.java)
        abrir(R.id.btnExtras, ExtrasActivity::class.java)
        abrir(R.id.btnSettings, SettingsActivity::class.java)
        btnVpn = abrir(R.id.btnVpn, VpnActivity::class.java)
        atualizarEstadoBotaoVpn()
        AccountExpirationAlert.checkAndShow(this)
    }

    private fun abrir(id: Int, screen: Class<*>): View =
        findViewById<View>(id).apply { setOnClickListener { startActivity(Intent(this@MainActivity, screen)) } }

    override fun onResume() {
        super.onResume()
        atualizarEstadoBotaoVpn()
    }

    /** The VPN entry shows only while the VPN is allowed for the logged-in user. */
    fun atualizarEstadoBotaoVpn() {
        btnVpn.visibility = if (PiaVpnConfig.isVpnAllowedForCurrentUser(this)) View.VISIBLE else View.GONE
    }
}
