package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * Offers the two services; each opens the login for it.
 */
class ServiceSelectionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection)
        IptvServiceConfig.initialize(this)
        ligar(findViewById(R.id.cardOtherService), IptvServiceConfig.TEMPLARIOS, IptvServiceConfig.isTemplariosDisabled(this))
        ligar(findViewById(R.id.cardStreamPlay), IptvServiceConfig.STREAMPLAY, IptvServiceConfig.isStreamPlayDisabled(this))
    }

    private fun ligar(card: View, serviceId: String, disabled: Boolean) {
        card.alpha = if (disabled) 0.4f else 1f
        card.setOnClickListener {
            IptvServiceConfig.setActiveService(this, serviceId)
            startActivity(
                Intent(this, StreamPlayLoginActivity::class.java).putExtra("selected_service_id", serviceId)
            )
        }
    }
}
