/*
 * Shows a splash screen while a remote panel sync runs, then chooses the next screen from saved
 * credentials, DNS permission and reseller. The choice waits for two flags: minDelayPassed, set
 * 350 ms after onCreate, and syncFinished, set by the sync callback or by a 1500 ms timeout. If
 * sync returns at 200 ms, navigation waits until 350 ms; if it never returns, navigation happens
 * at 1500 ms. A recent EagleTvActivity instance is brought back to the front before any of this
 * starts.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class StartupSplashActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private var minDelayPassed = false
    private var syncFinished = false
    /**
     * Guards against navigating twice, because the sync callback and the timeout can both call
     * tryProceed.
     */
    private var navigated = false

    private val minSplashRunnable = Runnable {
        minDelayPassed = true
        tryProceed()
    }

    private val maxTimeoutRunnable = Runnable {
        syncFinished = true
        tryProceed()
    }

    private fun tryProceed() {
        if (navigated || isFinishing) return
        if (!minDelayPassed || !syncFinished) return

        // Returns without setting navigated, so a later call to tryProceed evaluates everything
        // again.
        if (RemotePanelManager.enforceOnUi(this)) return

        navigated = true

        IptvServiceConfig.initialize(this)
        val activeServiceId = IptvServiceConfig.activeServiceId(this)
        val savedUser = IptvServiceConfig.username(this, activeServiceId)
        val savedPass = IptvServiceConfig.password(this, activeServiceId)
        val dnsAllowed = RemotePanelManager.isCurrentDnsAllowed(this)

        // A disallowed DNS wipes the stored credentials and persists the logged-out flag, so later
        // launches also start logged out.
        if (!dnsAllowed) {
            IptvServiceConfig.clearAllCredentials(this)
            getSharedPreferences("iptv_login_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("USER_LOGGED_OUT", true)
                .apply()
        }

        // Also forced true when DNS is disallowed, whatever the preference holds.
        val userLoggedOut = getSharedPreferences("iptv_login_prefs", MODE_PRIVATE)
            .getBoolean("USER_LOGGED_OUT", false) || !dnsAllowed

        // True if the reseller id equals "dream" in any case, or if the package name matches.
        val isDreamReseller = RemotePanelManager.getResellerId(this).equals("dream", ignoreCase = true) || packageName.equals("com.redon.tv", ignoreCase = true)

        if (isDreamReseller) {
            if (!userLoggedOut && savedUser.isNotBlank() && savedPass.isNotBlank()) {
                startActivity(Intent(this, EagleTvActivity::class.java))
            } else {
                startActivity(Intent(this, DeviceActivationActivity::class.java))
            }
        } else {
            if (!userLoggedOut && savedUser.isNotBlank() && savedPass.isNotBlank()) {
                startActivity(
                    Intent(this, StreamPlayLoginActivity::class.java)
                        .putExtra("auto_login_saved_account", true)
                        .putExtra("selected_service_id", activeServiceId)
                )
            } else {
                val templariosDisabled = IptvServiceConfig.isTemplariosDisabled(this)
                val othersDisabled = IptvServiceConfig.isStreamPlayDisabled(this)

                // With either service disabled, selection is skipped and login opens for the
                // active service.
                if (templariosDisabled || othersDisabled) {
                    // Skip service selection activity if the other service is blocked
                    startActivity(
                        Intent(this, StreamPlayLoginActivity::class.java)
                            .putExtra("selected_service_id", activeServiceId)
                    )
                } else {
                    // Both allowed: Go to service selection
                    startActivity(Intent(this, ServiceSelectionActivity::class.java))
                }
            }
        }

        // Disables the transition animation and finishes so the splash does not stay in the back
        // stack.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (EagleTvActivity.isAlive()) {
            val eagleRef = EagleTvActivity.getInstance()
            val eagle = eagleRef?.get()
            if (eagle != null && !eagle.isFinishing && !eagle.isDestroyed) {
                val elapsed = System.currentTimeMillis() - EagleTvActivity.getLastBackgroundTs()
                // For example, a return 10 s after backgrounding reuses the live instance, while a
                // return after 20 s goes through the normal splash.
                if (elapsed < 15_000L && RemotePanelManager.isCurrentDnsAllowed(this)) {
                    startActivity(Intent(this, EagleTvActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    })
                    finish()
                    overridePendingTransition(0, 0)
                    return
                }
            }
        }
        // Runs only on the normal path, after the fast resume has been ruled out.
        PiaVpnManager.cleanZombieVpnIfNeeded(this)

        setContentView(R.layout.activity_startup_splash)

        handler.postDelayed(minSplashRunnable, 350)
        handler.postDelayed(maxTimeoutRunnable, 1500)

        RemotePanelManager.sync(this) {
            syncFinished = true
            tryProceed()
        }
    }

    override fun onDestroy() {
        // Drops pending runnables so they cannot call tryProceed after destruction.
        handler.removeCallbacks(minSplashRunnable)
        handler.removeCallbacks(maxTimeoutRunnable)
        super.onDestroy()
    }
}
