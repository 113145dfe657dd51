/*
 * Shows and controls a VPN connection from a TV-friendly screen: it lists regions in a two-column
 * grid, starts or stops the tunnel through PiaVpnManager, and redraws itself whenever that manager
 * reports a new status. Region data comes from PiaVpnManager.getRegions, first once and then again
 * after RemotePanelManager.sync finishes. The chosen region is persisted through PiaVpnConfig so
 * it survives restarts. Connecting may need a system VPN permission round-trip that resumes in
 * onActivityResult. A main-thread ticker shows the connection time while connected, and a long
 * press on the toggle button opens a dialog that stores new credentials and reconnects.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class VpnActivity : BaseActivity() {

    private lateinit var btnBackVpn: ImageButton
    private lateinit var btnToggleVpn: Button
    private lateinit var ivVpnShield: ImageView
    private lateinit var tvVpnStatus: TextView
    private lateinit var tvVpnStatusSub: TextView
    private lateinit var tvVpnSelectedLocation: TextView
    private lateinit var tvVpnIp: TextView
    private lateinit var tvVpnDuration: TextView
    private lateinit var rvVpnRegions: RecyclerView
    private lateinit var pbVpnLoading: ProgressBar

    /**
     * Latest list handed to renderizarLista; stays empty until the first getRegions callback, so
     * connecting before then finds no fallback region.
     */
    private var regionsList: List<PiaRegion> = emptyList()
    /**
     * Region the user last chose, or the list's first entry when the saved id is absent; null only
     * while the list is empty.
     */
    private var selectedRegion: PiaRegion? = null
    /**
     * Rebuilt on every renderizarLista call; kept so status changes and selection changes can ask
     * for a full rebind.
     */
    private var regionAdapter: RegionAdapter? = null

    // Código do pedido de permissão VPN (VpnService.prepare)
    private val REQUEST_VPN_CODE = 4455

    // ═══════════════════════════════════════════════════════════════════════════
    // TIMER DE DURAÇÃO DA LIGAÇÃO
    // ═══════════════════════════════════════════════════════════════════════════
    private val durationHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling ticker: each run reads the manager's start time, prints the elapsed time,
     * and queues itself one second later for as long as the status stays CONNECTED with a positive
     * start time.
     */
    private val durationRunnable = object : Runnable {
        override fun run() {
            val start = PiaVpnManager.connectionStartTime
            if (start > 0 && PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTED) {
                // Milliseconds are converted to whole seconds, so e.g. 3725 s gives h=1, m=(3725 %
                // 3600)/60=2, s=5 and the label shows 01:02:05; hours are not wrapped, so 100 h
                // shows as 100:00:00.
                val elapsed = (System.currentTimeMillis() - start) / 1000L
                val h = elapsed / 3600
                val m = (elapsed % 3600) / 60
                val s = elapsed % 60
                tvVpnDuration.text = String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                // Only this branch re-posts, so the chain ends by itself on the first tick after
                // the connection stops.
                durationHandler.postDelayed(this, 1000)
            } else {
                // Ending here resets the label and leaves nothing queued.
                tvVpnDuration.text = "00:00:00"
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // LISTENER DE ESTADO VPN
    // ═══════════════════════════════════════════════════════════════════════════
    private val vpnStateListener: (PiaVpnManager.VpnStatus, String?) -> Unit = { status, msg ->
        runOnUiThread {
            // Callbacks may arrive off the main thread, hence runOnUiThread; the adapter rebind
            // keeps each card's badge and check mark in step with the new status.
            atualizarInterface(status, msg)
            regionAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * If the user is not allowed to use the VPN the activity ends before setContentView, so none
     * of the lateinit views are ever assigned; onDestroy touches only the manager and handler for
     * that reason.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bloquear acesso se a VPN não for permitida ao utilizador atual.
        if (!PiaVpnConfig.isVpnAllowedForCurrentUser(this)) {
            // An active or pending tunnel is torn down before leaving, so a blocked user cannot
            // keep one running.
            if (PiaVpnManager.status != PiaVpnManager.VpnStatus.DISCONNECTED) {
                PiaVpnManager.disconnect(this)
            }
            finish()
            return
        }

        setContentView(R.layout.activity_vpn)

        btnBackVpn         = findViewById(R.id.btnBackVpn)
        btnToggleVpn       = findViewById(R.id.btnToggleVpn)
        ivVpnShield        = findViewById(R.id.ivVpnShield)
        tvVpnStatus        = findViewById(R.id.tvVpnStatus)
        tvVpnStatusSub     = findViewById(R.id.tvVpnStatusSub)
        tvVpnSelectedLocation = findViewById(R.id.tvVpnSelectedLocation)
        tvVpnIp            = findViewById(R.id.tvVpnIp)
        tvVpnDuration      = findViewById(R.id.tvVpnDuration)
        rvVpnRegions       = findViewById(R.id.rvVpnRegions)
        pbVpnLoading       = findViewById(R.id.pbVpnLoading)

        // Two columns; each item is inflated from item_vpn_region by RegionAdapter.
        rvVpnRegions.layoutManager = GridLayoutManager(this, 2)

        btnBackVpn.setOnClickListener { finish() }
        btnToggleVpn.setOnClickListener { alternarVpn() }
        // Long press abre o diálogo oculto de credenciais.
        btnToggleVpn.setOnLongClickListener {
            // Returning true consumes the long press, so the normal click that would toggle the
            // VPN does not also fire.
            mostrarDialogoCredenciaisOculto()
            true
        }

        // FOCO ANDROID TV
        configurarFoco(btnBackVpn, 1.08f)
        // Focus shows only as a scale-up: 8% for the back button and 4% for the wider toggle.
        configurarFoco(btnToggleVpn, 1.04f)

        // Regions are requested before the listener is registered; the listener does not depend on
        // the list, since it only redraws status and rebinds an adapter that may still be null.
        carregarRegioes()

        // Regista o listener de estado
        PiaVpnManager.addListener(vpnStateListener)

        // Foco inicial no botão de toggle
        btnToggleVpn.post { btnToggleVpn.requestFocus() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops the manager from calling into a destroyed activity, and
        // removing the runnable stops the ticker writing to dead views.
        PiaVpnManager.removeListener(vpnStateListener)
        durationHandler.removeCallbacks(durationRunnable)
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // FOCO ANDROID TV
    // ═══════════════════════════════════════════════════════════════════════════
    private fun configurarFoco(view: View, scale: Float) {
        // Clears the default focus visuals (foreground, outline shadow, elevation, state animator)
        // so the scale animation in the listener is the only focus cue.
        view.foreground = null
        view.outlineProvider = null
        view.elevation = 0f
        view.stateListAnimator = null
        // defaultFocusHighlightEnabled exists only from API 26, so older devices keep the system
        // highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.defaultFocusHighlightEnabled = false
        }
        // Both directions animate over 120 ms, and losing focus always returns the view to scale
        // 1.0.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // CARREGAR REGIÕES (1.ª vez e após sync do remote panel)
    // ═══════════════════════════════════════════════════════════════════════════
    private fun carregarRegioes() {
        // The spinner stays visible until renderizarLista hides it, so it never disappears if
        // getRegions never calls back.
        pbVpnLoading.visibility = View.VISIBLE
        // First render uses whatever the manager returns right away, before the remote panel has
        // been synced.
        PiaVpnManager.getRegions(this) { list ->
            renderizarLista(list)
        }
        // Sincronizar remote panel; se devolver outra lista de regiões, atualizar.
        RemotePanelManager.sync(this) {
            // Sync can finish after the user has left; returning here avoids re-rendering into a
            // finished activity.
            if (isFinishing || isDestroyed) return@sync
            PiaVpnManager.getRegions(this) { list ->
                val newIds = list.map { it.id }
                val currentIds = regionsList.map { it.id }
                // Lists of ids are compared in order, so the same regions in a new order trigger a
                // re-render, while the same ids with changed names or flags do not.
                if (newIds != currentIds) {
                    renderizarLista(list)
                }
            }
        }
    }

    /**
     * Replaces the whole list, restores the saved choice and builds a fresh adapter; each call
     * resets grid state such as scroll position.
     */
    private fun renderizarLista(list: List<PiaRegion>) {
        pbVpnLoading.visibility = View.GONE
        regionsList = list

        val savedId = PiaVpnConfig.getSelectedRegionId(this)
        // A saved id missing from the new list falls back to the first region; an empty list
        // leaves selectedRegion null and the location label unchanged.
        selectedRegion = list.firstOrNull { it.id == savedId } ?: list.firstOrNull()
        atualizarTextoRegiaoSelecionada()

        // Tapping a card acts on the manager's current status, not on the selection: tapping the
        // connected region disconnects, tapping another region while connected disconnects and
        // then connects from the completion callback, tapping while connecting cancels, and
        // otherwise connects to the tapped region.
        regionAdapter = RegionAdapter(list) { reg ->
            val status = PiaVpnManager.status
            val connectedReg = PiaVpnManager.connectedRegion

            if (status == PiaVpnManager.VpnStatus.CONNECTED && connectedReg?.id == reg.id) {
                Toast.makeText(this, "A desligar ligação de ${reg.name}…", Toast.LENGTH_SHORT).show()
                PiaVpnManager.disconnect(this)
            } else if (status == PiaVpnManager.VpnStatus.CONNECTED) {
                Toast.makeText(this, "A mudar ligação para ${reg.name}…", Toast.LENGTH_SHORT).show()
                // The new connection starts only from the disconnect callback, so the old tunnel
                // is down first.
                PiaVpnManager.disconnect(this) { iniciarLigacao(reg) }
            } else if (status == PiaVpnManager.VpnStatus.CONNECTING) {
                Toast.makeText(this, "Ligação cancelada", Toast.LENGTH_SHORT).show()
                PiaVpnManager.disconnect(this)
            } else {
                Toast.makeText(this, "A ligar a ${reg.name}…", Toast.LENGTH_SHORT).show()
                iniciarLigacao(reg)
            }
        }
        rvVpnRegions.adapter = regionAdapter
    }

    /**
     * Shows the chosen region, which may differ from the connected one; the CONNECTED branch of
     * atualizarInterface overwrites this label with the connected region.
     */
    private fun atualizarTextoRegiaoSelecionada() {
        val reg = selectedRegion
        if (reg != null) {
            tvVpnSelectedLocation.text = "${reg.flagEmoji} ${reg.name}"
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // LÓGICA DE LIGAÇÃO — the main entry point when the user toggles the VPN
    // ═══════════════════════════════════════════════════════════════════════════
    private fun alternarVpn() {
        // Status is read once so the branch matches a single snapshot.
        val status = PiaVpnManager.status
        when (status) {
            PiaVpnManager.VpnStatus.CONNECTED -> {
                Toast.makeText(this, "A desligar VPN…", Toast.LENGTH_SHORT).show()
                PiaVpnManager.disconnect(this)
            }
            PiaVpnManager.VpnStatus.CONNECTING -> {
                Toast.makeText(this, "Ligação cancelada", Toast.LENGTH_SHORT).show()
                PiaVpnManager.disconnect(this)
            }
            else -> {
                // Every other status, DISCONNECTED, DISCONNECTING and ERROR included, starts a
                // connection to the selected region.
                iniciarLigacao()
            }
        }
    }

    /**
     * Pede a permissão VPN (se necessário) e lança a ligação ao servidor selecionado.
     * Usa [REQUEST_VPN_CODE] como código do pedido de permissão.
     */
    private fun iniciarLigacao(targetRegion: PiaRegion? = null) {
        // Region precedence is the tapped card, then the saved selection, then the first listed
        // region; with none of these the method stops after a toast.
        val region = targetRegion ?: selectedRegion ?: regionsList.firstOrNull()

        if (region == null) {
            Toast.makeText(this, "Nenhum servidor selecionado", Toast.LENGTH_SHORT).show()
            return
        }

        selectedRegion = region
        // Persisting before the permission request means the choice survives even if the user
        // declines, and onActivityResult can rely on selectedRegion holding this same region.
        PiaVpnConfig.setSelectedRegionId(this, region.id)
        atualizarTextoRegiaoSelecionada()
        regionAdapter?.notifyDataSetChanged()

        // Android exige que pedes permissão VPN antes de criar o túnel.
        // Se já foi dada, SDK devolve null → ligamos imediatamente.
        // Se ainda não foi dada, abre diálogo do sistema → resultado chega ao onActivityResult.
        val intent = PiaVpnManager.checkPermission(this)
        // A non-null intent is launched for a result; its answer arrives in onActivityResult under
        // REQUEST_VPN_CODE, which is how the two methods are paired.
        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN_CODE)
        } else {
            PiaVpnManager.connect(this, region)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN permission request is handled; any other request code is left to the base
        // class.
        if (requestCode == REQUEST_VPN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses selectedRegion, which iniciarLigacao set just before launching the request,
                // so this reconnects to the region that asked for permission.
                val region = selectedRegion ?: regionsList.firstOrNull()
                if (region != null) PiaVpnManager.connect(this, region)
            } else {
                Toast.makeText(this, "Permissão de VPN necessária para proteger a ligação", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ATUALIZAR INTERFACE PELO ESTADO VPN
    // ═══════════════════════════════════════════════════════════════════════════
    private fun atualizarInterface(status: PiaVpnManager.VpnStatus, message: String?) {
        // Every status sets shield tint, status text and toggle label; the toggle background is a
        // new GradientDrawable with a 10 dp corner radius, e.g. 20 px at density 2.0.
        when (status) {
            PiaVpnManager.VpnStatus.CONNECTED -> {
                ivVpnShield.imageTintList = android.content.res.ColorStateList.valueOf(0xFF48BB78.toInt())
                tvVpnStatus.text = "LIGADO • PROTEGIDO"
                tvVpnStatus.setTextColor(0xFF48BB78.toInt())
                tvVpnStatusSub.text = "A tua ligação está encriptada e protegida"
                tvVpnIp.text = PiaVpnManager.getProtectedIp() ?: "Ativo"
                tvVpnIp.setTextColor(com.example.myapplication.AppThemeColors.mapColor(this, 0xFF42D6E8.toInt()))
                btnToggleVpn.text = "DESLIGAR VPN"
                btnToggleVpn.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(0xFFE53E3E.toInt())
                    setCornerRadius(dp(10).toFloat())
                }
                // The location label follows the connected region here, overriding the selected
                // one when they differ.
                PiaVpnManager.connectedRegion?.let { reg ->
                    tvVpnSelectedLocation.text = "${reg.flagEmoji} ${reg.name}"
                }
                // Removing first keeps a single ticker chain; without it repeated CONNECTED
                // callbacks would stack chains and tick several times per second.
                durationHandler.removeCallbacks(durationRunnable)
                durationHandler.post(durationRunnable)
            }

            PiaVpnManager.VpnStatus.CONNECTING -> {
                ivVpnShield.imageTintList = android.content.res.ColorStateList.valueOf(0xFFECC94B.toInt())
                tvVpnStatus.text = "A CONECTAR…"
                tvVpnStatus.setTextColor(0xFFECC94B.toInt())
                tvVpnStatusSub.text = message ?: "A negociar túnel WireGuard…"
                tvVpnIp.text = "A atribuir…"
                btnToggleVpn.text = "CANCELAR"
                btnToggleVpn.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(0xFF4A5568.toInt())
                    setCornerRadius(dp(10).toFloat())
                }
            }

            // This state changes only shield, status text and button label; subtitle, IP, duration
            // and button background keep whatever the previous state drew.
            PiaVpnManager.VpnStatus.DISCONNECTING -> {
                ivVpnShield.imageTintList = android.content.res.ColorStateList.valueOf(0xFF718096.toInt())
                tvVpnStatus.text = "A DESLIGAR…"
                tvVpnStatus.setTextColor(0xFFCBD5E0.toInt())
                btnToggleVpn.text = "A AGUARDAR…"
            }

            PiaVpnManager.VpnStatus.DISCONNECTED -> {
                ivVpnShield.imageTintList = android.content.res.ColorStateList.valueOf(0xFF718096.toInt())
                tvVpnStatus.text = "DESCONECTADO"
                tvVpnStatus.setTextColor(0xFFE2E8F0.toInt())
                tvVpnStatusSub.text = "A tua ligação não está protegida"
                tvVpnIp.text = "—"
                tvVpnDuration.text = "00:00:00"
                btnToggleVpn.text = "LIGAR VPN"
                btnToggleVpn.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(com.example.myapplication.AppThemeColors.mapColor(this@VpnActivity, 0xFF2B6CB0.toInt()))
                    setCornerRadius(dp(10).toFloat())
                }
                // DISCONNECTED and ERROR both stop the ticker at once instead of waiting for its
                // next check.
                durationHandler.removeCallbacks(durationRunnable)
            }

            PiaVpnManager.VpnStatus.ERROR -> {
                ivVpnShield.imageTintList = android.content.res.ColorStateList.valueOf(0xFFE53E3E.toInt())
                tvVpnStatus.text = "FALHA NA LIGAÇÃO"
                tvVpnStatus.setTextColor(0xFFE53E3E.toInt())
                tvVpnStatusSub.text = "Não foi possível estabelecer ligação ao servidor. Tenta novamente."
                tvVpnIp.text = "—"
                btnToggleVpn.text = "TENTAR NOVAMENTE"
                btnToggleVpn.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(com.example.myapplication.AppThemeColors.mapColor(this@VpnActivity, 0xFF2B6CB0.toInt()))
                    setCornerRadius(dp(10).toFloat())
                }
                durationHandler.removeCallbacks(durationRunnable)
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // DIÁLOGO OCULTO DE CREDENCIAIS (Long press — Easter Egg)
    // ═══════════════════════════════════════════════════════════════════════════
    private fun mostrarDialogoCredenciaisOculto() {
        // Guard prevents showing a dialog on a finishing activity, which would fail to attach a
        // window.
        if (isFinishing || isDestroyed) return
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        val etUser = EditText(this).apply {
            hint = "Utilizador"
            setText(PiaVpnConfig.getUsername(this@VpnActivity))
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF718096.toInt())
            isSingleLine = true
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = GradientDrawable().apply {
                setColor(0xFF1A2639.toInt()); cornerRadius = dp(8).toFloat()
                setStroke(dp(1), 0xFF2D3E56.toInt())
            }
        }
        val etPass = EditText(this).apply {
            hint = "Palavra-passe"
            setText(PiaVpnConfig.getPassword(this@VpnActivity))
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF718096.toInt())
            isSingleLine = true
            transformationMethod = PasswordTransformationMethod.getInstance()
            setPadding(dp(12), dp(12), dp(12), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
            background = GradientDrawable().apply {
                setColor(0xFF1A2639.toInt()); cornerRadius = dp(8).toFloat()
                setStroke(dp(1), 0xFF2D3E56.toInt())
            }
        }
        container.addView(etUser)
        container.addView(etPass)
        AlertDialog.Builder(this)
            .setTitle("Configurar Credenciais VPN")
            .setView(container)
            .setPositiveButton("Guardar e Ligar") { d, _ ->
                val u = etUser.text.toString().trim()
                // Both fields are trimmed, so surrounding spaces never reach PiaVpnConfig.
                val p = etPass.text.toString().trim()
                // Both values must be non-empty; otherwise nothing is stored and the typed entries
                // are lost once the dialog closes.
                if (u.isNotEmpty() && p.isNotEmpty()) {
                    PiaVpnConfig.setUsername(this, u)
                    PiaVpnConfig.setPassword(this, p)
                    // Reset runs after the new credentials are stored and before iniciarLigacao,
                    // so the reset happens ahead of the new connection attempt.
                    PiaVpnManager.resetCachedToken()
                    Toast.makeText(this, "Credenciais guardadas. A tentar ligar…", Toast.LENGTH_SHORT).show()
                    iniciarLigacao()
                } else {
                    Toast.makeText(this, "Preenche utilizador e password", Toast.LENGTH_SHORT).show()
                }
                // Dismissed in both branches, so invalid input does not keep the dialog open for
                // correction.
                d.dismiss()
            }
            .setNegativeButton("Cancelar") { d, _ -> d.dismiss() }
            .show()
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ADAPTADOR DE REGIÕES
    // ═══════════════════════════════════════════════════════════════════════════
    private inner class RegionAdapter(
        private val list: List<PiaRegion>,
        private val onSelect: (PiaRegion) -> Unit
    ) : RecyclerView.Adapter<RegionAdapter.Holder>() {

        /**
         * Holds the views of one grid card; all four children must exist in item_vpn_region.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The item layout's root must be a CardView; any other root type makes this cast throw
             * when the holder is created.
             */
            val card: androidx.cardview.widget.CardView = v as androidx.cardview.widget.CardView
            val flag:  TextView  = v.findViewById(R.id.tvRegionFlag)
            val name:  TextView  = v.findViewById(R.id.tvRegionName)
            val badge: TextView  = v.findViewById(R.id.tvRegionBadge)
            val check: ImageView = v.findViewById(R.id.ivRegionSelected)
        }

        /**
         * attachToRoot is false because RecyclerView adds the view to the grid itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vpn_region, parent, false)
            return Holder(view)
        }

        /**
         * Size of the list captured at construction; a new list always means a new adapter via
         * renderizarLista.
         */
        override fun getItemCount() = list.size

        /**
         * Badge, check mark and card style all derive from three flags computed here from the
         * manager's state at bind time, so they are only refreshed by the notifyDataSetChanged
         * calls elsewhere.
         */
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val reg = list[pos]
            val isSelected = selectedRegion?.id == reg.id
            val status = PiaVpnManager.status
            val isConnectedThis = status == PiaVpnManager.VpnStatus.CONNECTED &&
                    PiaVpnManager.connectedRegion?.id == reg.id
            // During CONNECTING the card is matched through connectedRegion; if that is null no
            // card shows the connecting badge.
            val isConnectingThis = PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTING &&
                    PiaVpnManager.connectedRegion?.id == reg.id

            h.flag.text = reg.flagEmoji
            h.name.text = reg.name

            val ctx = h.itemView.context
            // Badge priority is connected, then connecting, then streaming-optimised; a connected
            // streaming region shows only the connected badge.
            when {
                isConnectedThis -> {
                    h.badge.visibility = View.VISIBLE
                    h.badge.text = "● LIGADO"
                    h.badge.setTextColor(0xFF48BB78.toInt())
                }
                isConnectingThis -> {
                    h.badge.visibility = View.VISIBLE
                    h.badge.text = "● A LIGAR…"
                    h.badge.setTextColor(0xFFECC94B.toInt())
                }
                reg.isStreamingOptimized -> {
                    h.badge.visibility = View.VISIBLE
                    h.badge.text = "⚡ Otimizado para Streaming"
                    h.badge.setTextColor(com.example.myapplication.AppThemeColors.mapColor(ctx, 0xFF42D6E8.toInt()))
                }
                else -> h.badge.visibility = View.GONE
            }

            when {
                // The connected region always gets the check mark in the connected tint, even when
                // another region is selected; an unselected card uses INVISIBLE so the row layout
                // does not shift.
                isConnectedThis -> {
                    h.check.visibility = View.VISIBLE
                    h.check.setImageResource(android.R.drawable.checkbox_on_background)
                    h.check.imageTintList = android.content.res.ColorStateList.valueOf(0xFF48BB78.toInt())
                }
                isSelected -> {
                    h.check.visibility = View.VISIBLE
                    h.check.setImageResource(android.R.drawable.checkbox_on_background)
                    h.check.imageTintList = android.content.res.ColorStateList.valueOf(com.example.myapplication.AppThemeColors.mapColor(ctx, 0xFF42D6E8.toInt()))
                }
                else -> h.check.visibility = View.INVISIBLE
            }

            // Estilo visual do card por estado
            val updateCardStyle = { hasFocus: Boolean ->
                if (hasFocus) {
                    // Focus overrides every state style; on losing focus the card returns to its
                    // connected, selected or plain look with elevation 4, 4 or 2 dp.
                    h.card.setCardBackgroundColor(com.example.myapplication.AppThemeColors.mapColor(ctx, 0xFF2A4365.toInt()))
                    h.card.animate().scaleX(1.04f).scaleY(1.04f).setDuration(120).start()
                    h.card.elevation = dp(8).toFloat()
                } else {
                    when {
                        isConnectedThis -> {
                            h.card.setCardBackgroundColor(0xFF163828.toInt())
                            h.card.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                            h.card.elevation = dp(4).toFloat()
                        }
                        isSelected -> {
                            h.card.setCardBackgroundColor(com.example.myapplication.AppThemeColors.mapColor(ctx, 0xFF1E3250.toInt()))
                            h.card.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                            h.card.elevation = dp(4).toFloat()
                        }
                        else -> {
                            h.card.setCardBackgroundColor(com.example.myapplication.AppThemeColors.mapColor(ctx, 0xFF101A2B.toInt()))
                            h.card.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                            h.card.elevation = dp(2).toFloat()
                        }
                    }
                }
            }

            // Aplicar estilo inicial
            updateCardStyle(h.itemView.hasFocus())

            // Listeners are reassigned on every bind so a recycled view never runs a closure
            // holding another position's flags.
            h.itemView.setOnFocusChangeListener { _, hasFocus -> updateCardStyle(hasFocus) }
            h.itemView.setOnClickListener { onSelect(reg) }
        }
    }

    /**
     * Converts dp to pixels with the screen density, truncating: at density 1.5, dp(10) is 15 and
     * dp(1) is 1.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
