/*
 * Base activity that wraps its context with the locale helper, turns off open and close transition
 * animations, recolors each content view for the reseller theme, and runs a repeating panel sync.
 * The sync is posted in onResume and removed in onPause, so it runs only while the activity is
 * resumed.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 15 seconds until the activity is finishing or destroyed; onPause's
     * removeCallbacks stops it earlier.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                RemotePanelManager.syncAndEnforce(this@BaseActivity)
                heartbeatHandler.postDelayed(this, 15000)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Recoloring runs after inflation because it only walks views that already exist; views
        // added later are not recolored here.
        AppThemeColors.applyToActivity(this)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        AppThemeColors.applyToActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Remove pending heartbeat callback before posting a new one
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        // First heartbeat 4s after resuming
        heartbeatHandler.postDelayed(heartbeatRunnable, 4000)
    }

    override fun onPause() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        super.onPause()
    }
}
