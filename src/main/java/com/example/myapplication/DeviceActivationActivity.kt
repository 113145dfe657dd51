/*
 * Shows the device MAC address and waits for the device to be activated in a remote panel. A check
 * runs when the button is pressed, and silently every 7 seconds while the screen is resumed. Each
 * check calls RemotePanelManager.sync. It then takes credentials from IptvServiceConfig, from the
 * saved login, or from the last-activated backup. On success it stores that backup and, after 800
 * ms, opens EagleTvActivity or MainActivity and finishes. The USER_LOGGED_OUT flag in
 * iptv_login_prefs stops silent checks and credential recovery, and pressing the button clears it.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

class DeviceActivationActivity : BaseActivity() {

    private lateinit var tvActivationStatus: TextView
    private lateinit var btnCheckActivation: Button
    /**
     * The handler is bound to the main looper, so polling and the delayed navigation run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isChecking = false

    /**
     * It reschedules itself only while the activity is alive, and onPause removes it.
     */
    private val autoPollRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                checkActivationStatus(silent = true)
                handler.postDelayed(this, 7000) // Verifica silenciosamente a cada 7 segundos
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_activation)

        val tvMac = findViewById<TextView>(R.id.tvDeviceMac)
        tvActivationStatus = findViewById(R.id.tvActivationStatus)
        btnCheckActivation = findViewById(R.id.btnCheckActivation)

        // Obter e mostrar MAC
        val mac = RemotePanelManager.getDeviceMac(this)
        tvMac.text = mac

        // Clearing the logout flags here lets the credential fallback and silent polling work
        // again.
        btnCheckActivation.setOnClickListener {
            // Remover flag de saída manual antes de tentar a ativação
            val loginPrefs = getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            loginPrefs.edit()
                .remove("USER_LOGGED_OUT")
                .remove("LOGGED_OUT_USER")
                .apply()

            checkActivationStatus(silent = false)
        }

        // Posting defers the focus request until the button has been laid out, so it can take
        // focus.
        btnCheckActivation.post {
            btnCheckActivation.requestFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing the runnable first keeps a repeated onResume from starting a second polling
        // chain.
        handler.removeCallbacks(autoPollRunnable)
        handler.postDelayed(autoPollRunnable, 1500) // Inicia polling automático rápido
    }

    override fun onPause() {
        handler.removeCallbacks(autoPollRunnable)
        super.onPause()
    }

    private fun checkActivationStatus(silent: Boolean) {
        // Bloquear polling automático silencioso se o utilizador saiu manualmente
        if (silent) {
            val loginPrefs = getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            val isLoggedOut = loginPrefs.getBoolean("USER_LOGGED_OUT", false)
            if (isLoggedOut) {
                return // Não tentar recuperar conta automaticamente após saída manual
            }
        }

        // Drops the call while a sync is still outstanding, for example when a poll fires during a
        // manual check.
        if (isChecking) return
        isChecking = true

        if (!silent) {
            btnCheckActivation.isEnabled = false
            btnCheckActivation.text = "A VERIFICAR ATIVAÇÃO..."
            tvActivationStatus.text = "● A verificar comunicação com o servidor..."
            tvActivationStatus.setTextColor(0xFF38BDF8.toInt())
        }

        RemotePanelManager.sync(this) { success ->
            if (isFinishing || isDestroyed) return@sync
            isChecking = false
            btnCheckActivation.isEnabled = true
            btnCheckActivation.text = "🔄 VERIFICAR ATIVAÇÃO"

            // Verificar se o MAC foi ativado e associado a uma conta
            IptvServiceConfig.initialize(this)
            val serviceId = IptvServiceConfig.activeServiceId(this)
            var username = IptvServiceConfig.username(this, serviceId)
            var password = IptvServiceConfig.password(this, serviceId)

            // Verifica se o usuário saiu da conta manualmente
            val loginPrefs = getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            val isLoggedOut = loginPrefs.getBoolean("USER_LOGGED_OUT", false)

            // Resolution order: when logged out, credentials are forced blank; otherwise the
            // service config is used, then SAVED_USER and SAVED_PASS.
            if (isLoggedOut) {
                username = ""
                password = ""
            } else if (username.isBlank()) {
                username = loginPrefs.getString("SAVED_USER", "") ?: ""
                password = loginPrefs.getString("SAVED_PASS", "") ?: ""
            }

            // Soft activation needs three things: no logout, still no username, and the panel
            // reporting this MAC as activated.
            val isSoftActivated = !isLoggedOut && username.isBlank() && RemotePanelManager.isDeviceActivatedInPanel(this)

            // No modo soft ativado pelo MAC, recuperar as credenciais ativadas anteriormente
            if (isSoftActivated) {
                val lastUser = loginPrefs.getString("LAST_ACTIVATED_USER", "") ?: ""
                val lastPass = loginPrefs.getString("LAST_ACTIVATED_PASS", "") ?: ""
                val lastDns = (loginPrefs.getString("LAST_ACTIVATED_DNS", "") ?: "").ifBlank { loginPrefs.getString("ACTIVATED_CUSTOM_DNS", "") ?: "" }

                // Both values must be present; otherwise username stays blank and the
                // not-activated branch runs.
                if (lastUser.isNotBlank() && lastPass.isNotBlank()) {
                    username = lastUser
                    password = lastPass
                    
                    // Restaura as credenciais no serviço ativo
                    IptvServiceConfig.saveCredentials(this, serviceId, username, password)
                    if (lastDns.isNotBlank()) {
                        IptvServiceConfig.updateRemoteUrls(this, lastDns, "")
                    }
                }
            }

            val isActivatedLocally = username.isNotBlank() && password.isNotBlank()

            if (isActivatedLocally) {
                // Salvar credenciais de backup
                val dnsBackup = (loginPrefs.getString("ACTIVATED_CUSTOM_DNS", "") ?: "").ifBlank { IptvServiceConfig.baseUrl(this, serviceId) }
                loginPrefs.edit()
                    .putString("LAST_ACTIVATED_USER", username)
                    .putString("LAST_ACTIVATED_PASS", password)
                    .putString("LAST_ACTIVATED_DNS", dnsBackup)
                    .apply()

                tvActivationStatus.text = "✔ Dispositivo Ativado com Sucesso! A iniciar..."
                tvActivationStatus.setTextColor(0xFF34D399.toInt())
                Toast.makeText(this, "Dispositivo ativado! Bem-vindo.", Toast.LENGTH_SHORT).show()

                // Pequeno atraso antes de abrir o ecrã principal
                handler.postDelayed({
                    // The edition check decides which main screen is opened.
                    val intent = if (EagleTvConfig.isEagleTvEdition(this)) {
                        Intent(this, EagleTvActivity::class.java)
                    } else {
                        Intent(this, MainActivity::class.java)
                    }
                    startActivity(intent)
                    finish()
                }, 800)
            } else {
                // Silent checks only update the status text and show no toast, so polling every 7
                // seconds does not keep showing toasts.
                if (!silent) {
                    tvActivationStatus.text = "● Dispositivo ainda não ativado no painel."
                    tvActivationStatus.setTextColor(0xFFFBBF24.toInt())
                    Toast.makeText(this, "Ainda não ativado. Informa o teu fornecedor.", Toast.LENGTH_LONG).show()
                } else {
                    tvActivationStatus.text = "● Dispositivo aguarda ativação no painel."
                    tvActivationStatus.setTextColor(0xFF94A3B8.toInt())
                }
            }
        }
    }
}
