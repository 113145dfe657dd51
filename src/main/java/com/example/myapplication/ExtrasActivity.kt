/*
 * Shows a fixed catalogue of help guides as a three-column grid that can be filtered by category,
 * and opens any card in a full-screen image viewer with previous/next paging. The activity and its
 * adapter share one mutable list, displayedTutorials. The chip handlers rebuild that list in place
 * from allTutorials and notify the adapter, so card positions and viewer indices both refer to the
 * current filtered order. Viewer state is just currentViewerIndex plus the overlay's visibility,
 * which onKeyDown checks so that the remote's back and left/right keys drive the viewer only while
 * it is shown.
 */
package com.example.myapplication

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class ExtrasActivity : AppCompatActivity() {

    private lateinit var rvExtras: RecyclerView
    private lateinit var flViewerOverlay: FrameLayout
    private lateinit var ivViewerImage: ImageView
    private lateinit var tvViewerTitle: TextView
    private lateinit var tvViewerCounter: TextView
    private lateinit var btnViewerClose: TextView
    private lateinit var btnViewerPrev: ImageButton
    private lateinit var btnViewerNext: ImageButton

    // Chips
    private lateinit var chipAll: TextView
    private lateinit var chipDespistes: TextView
    private lateinit var chipInternet: TextView
    private lateinit var chipVpn: TextView
    private lateinit var chipDevices: TextView

    // Estado da Lista e do Viewer
    private val allTutorials = listOf(
        ExtraTutorial("despistes_iptv", "despistes", "⚠️ DESPISTES", "O IPTV está a falhar ou com paragens?", "9 passos simples para resolver 99% das paragens antes de chamar o suporte.", "extra_despistes_iptv"),
        ExtraTutorial("problemas_assistir", "despistes", "⚠️ DESPISTES", "Problemas ao assistir aos conteúdos?", "Desligar equipamentos 2 minutos da tomada e testar com e sem VPN.", "extra_problemas_assistir"),
        ExtraTutorial("problemas_som_imagem", "despistes", "⚠️ DESPISTES", "Filme ou série sem som ou imagem preta?", "Como alterar o Player interno nas Definições da aplicação e testar.", "extra_problemas_som_imagem"),
        ExtraTutorial("limpar_cache", "despistes", "⚠️ DESPISTES", "A app está lenta ou a fechar? Como limpar o cache?", "Passo a passo na Box Android para libertar espaço sem perder login.", "extra_limpar_cache"),
        ExtraTutorial("speedtest", "internet", "🌐 INTERNET", "O que é o Speedtest e como sei se a internet está boa?", "Descubra como medir a velocidade real de download, upload e estabilidade.", "extra_speedtest"),
        ExtraTutorial("manutencao_router", "internet", "🌐 INTERNET", "Como fazer a manutenção do seu Router?", "Dicas de reinício periódico, posicionamento e otimização do sinal Wi-Fi.", "extra_manutencao_router"),
        ExtraTutorial("como_funciona_vpn", "vpn", "🔒 VPN", "Como funciona a VPN no IPTV e o que faz?", "Entenda o túnel seguro encriptado e a proteção contra bloqueios de operadoras.", "extra_como_funciona_vpn"),
        ExtraTutorial("quando_usar_vpn", "vpn", "🔒 VPN", "Quando e como devo utilizar a VPN?", "Guia simples para saber quando é necessária, quando desligar e como usar.", "extra_quando_usar_vpn"),
        ExtraTutorial("anydesk", "devices", "💻 SUPORTE", "O que é o AnyDesk e para que serve?", "Como partilhar o ID em segurança para assistência técnica remota à distância.", "extra_anydesk"),
        ExtraTutorial("var_player_ios", "devices", "📱 DISPOSITIVOS", "Como instalar e assistir no iPhone ou iPad (iOS)?", "Guia de instalação e login na App Store com o leitor VAR Player.", "extra_var_player_ios"),
        ExtraTutorial("supremexc_pc", "devices", "💻 DISPOSITIVOS", "Como instalar e assistir no Computador Windows (PC)?", "Passo a passo completo com o reprodutor SupremeXC para PC.", "extra_supremexc_pc")
    )

    /**
     * A copy, so allTutorials stays untouched. This same instance is handed to the adapter, so it
     * must be changed in place with clear/addAll rather than reassigned, or the grid would keep
     * showing the old list.
     */
    private val displayedTutorials = ArrayList(allTutorials)
    /**
     * An index into displayedTutorials, not allTutorials. It is set only from a bounds-checked
     * card position or by the wrapping arithmetic in the prev/next handlers.
     */
    private var currentViewerIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extras)

        // Botão Voltar
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // Mapear Vistas
        rvExtras = findViewById(R.id.rvExtras)
        flViewerOverlay = findViewById(R.id.flViewerOverlay)
        ivViewerImage = findViewById(R.id.ivViewerImage)
        tvViewerTitle = findViewById(R.id.tvViewerTitle)
        tvViewerCounter = findViewById(R.id.tvViewerCounter)
        btnViewerClose = findViewById(R.id.btnViewerClose)
        btnViewerPrev = findViewById(R.id.btnViewerPrev)
        btnViewerNext = findViewById(R.id.btnViewerNext)

        chipAll = findViewById(R.id.chipAll)
        chipDespistes = findViewById(R.id.chipDespistes)
        chipInternet = findViewById(R.id.chipInternet)
        chipVpn = findViewById(R.id.chipVpn)
        chipDevices = findViewById(R.id.chipDevices)

        // Configurar Grelha do RecyclerView (Layout fixo de 3 colunas)
        rvExtras.layoutManager = GridLayoutManager(this, 3)
        // The adapter reports the card's adapter position, which is also an index into
        // displayedTutorials because both use the same list.
        rvExtras.adapter = ExtrasAdapter(displayedTutorials) { position ->
            abrirViewer(position)
        }

        // Selecionar "Todos" inicialmente
        chipAll.isSelected = true

        // Configurar Cliques dos Chips e Categorias
        configurarFiltros()

        // Configurar Cliques do Leitor de Imagens Fullscreen
        configurarViewer()
    }

    private fun configurarFiltros() {
        val chips = listOf(chipAll, chipDespistes, chipInternet, chipVpn, chipDevices)

        // A null category means no filter. The other strings must match the category values in
        // allTutorials exactly, or that chip shows an empty grid.
        chipAll.setOnClickListener { selecionarChip(chips, chipAll, null) }
        chipDespistes.setOnClickListener { selecionarChip(chips, chipDespistes, "despistes") }
        chipInternet.setOnClickListener { selecionarChip(chips, chipInternet, "internet") }
        chipVpn.setOnClickListener { selecionarChip(chips, chipVpn, "vpn") }
        chipDevices.setOnClickListener { selecionarChip(chips, chipDevices, "devices") }
    }

    private fun selecionarChip(allChips: List<TextView>, selectedChip: TextView, category: String?) {
        // Atualizar aparência e estado dos chips
        allChips.forEach { it.isSelected = it == selectedChip }

        // Filtrar lista de tutoriais
        displayedTutorials.clear()
        if (category == null) {
            displayedTutorials.addAll(allTutorials)
        } else {
            // filter keeps the original order, so with "internet" the grid shows the speedtest and
            // router guides at positions 0 and 1.
            displayedTutorials.addAll(allTutorials.filter { it.category == category })
        }
        // A full refresh is used because each filter can change both the size and the contents of
        // the list.
        rvExtras.adapter?.notifyDataSetChanged()
    }

    private fun configurarViewer() {
        btnViewerClose.setOnClickListener {
            fecharViewer()
        }

        // Fechar ao tocar fora da imagem (no fundo escuro)
        flViewerOverlay.setOnClickListener {
            fecharViewer()
        }

        // Prevenir que cliques na própria imagem fechem o viewer
        ivViewerImage.setOnClickListener {}

        btnViewerPrev.setOnClickListener {
            // The empty check avoids a modulo by zero.
            if (displayedTutorials.isNotEmpty()) {
                // Adding size before the modulo keeps the result non-negative when wrapping
                // backwards. With 11 guides, index 0 becomes (0 - 1 + 11) % 11 = 10, the last
                // guide.
                currentViewerIndex = (currentViewerIndex - 1 + displayedTutorials.size) % displayedTutorials.size
                atualizarConteudoViewer()
            }
        }

        btnViewerNext.setOnClickListener {
            if (displayedTutorials.isNotEmpty()) {
                // Wraps forward: with 11 guides, index 10 becomes 11 % 11 = 0.
                currentViewerIndex = (currentViewerIndex + 1) % displayedTutorials.size
                atualizarConteudoViewer()
            }
        }
    }

    private fun abrirViewer(index: Int) {
        // Rejects out-of-range positions, including the -1 (RecyclerView.NO_POSITION) that
        // bindingAdapterPosition gives for a card with no current position.
        if (index < 0 || index >= displayedTutorials.size) return
        currentViewerIndex = index
        
        // onKeyDown relies on this visibility to decide whether remote keys belong to the viewer.
        flViewerOverlay.visibility = View.VISIBLE
        atualizarConteudoViewer()
        
        // Garantir foco para controlo remoto da TV
        btnViewerClose.requestFocus()
    }

    private fun atualizarConteudoViewer() {
        // Assumes currentViewerIndex is valid for the current list. Callers ensure this through
        // the bounds check in abrirViewer and the wrapping in the prev/next handlers.
        val item = displayedTutorials[currentViewerIndex]
        
        tvViewerTitle.text = item.question
        // The counter is 1-based and counts only the filtered list; for example, the second of the
        // two VPN guides reads "Guia 2 de 2".
        tvViewerCounter.text = "Guia ${currentViewerIndex + 1} de ${displayedTutorials.size}"

        // getIdentifier returns 0 when no drawable has that name. The image is then cleared so the
        // previous guide's picture is not left showing.
        val resId = resources.getIdentifier(item.drawableName, "drawable", packageName)
        if (resId != 0) {
            // fitCenter shows the whole screenshot scaled inside the viewer, unlike the cropped
            // thumbnails in the grid.
            Glide.with(this)
                .load(resId)
                .fitCenter()
                .into(ivViewerImage)
        } else {
            ivViewerImage.setImageDrawable(null)
        }
    }

    private fun fecharViewer() {
        flViewerOverlay.visibility = View.GONE
        // Clearing the drawable on close drops the shown image; the next open loads it again
        // through atualizarConteudoViewer.
        ivViewerImage.setImageDrawable(null)
    }

    // Capturar eventos do Cross do Telecomando da TV Box
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys are intercepted only while the viewer is open. Otherwise, and for every other key,
        // the event goes to the default handling, so back then behaves as usual for the activity.
        if (flViewerOverlay.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                    fecharViewer()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // performClick reuses the button's handler, keeping the wrapping and the
                    // empty-list check in one place.
                    btnViewerPrev.performClick()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    btnViewerNext.performClick()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // --- Classe do Adaptador do RecyclerView ---
    private class ExtrasAdapter(
        private val items: List<ExtraTutorial>,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ExtrasAdapter.ViewHolder>() {

        /**
         * Looks up the card's child views once per holder, so binding does not repeat
         * findViewById.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardContainer: CardView = view.findViewById(R.id.cardContainer)
            val tvCategoryBadge: TextView = view.findViewById(R.id.tvCategoryBadge)
            val tvTutorialNumber: TextView = view.findViewById(R.id.tvTutorialNumber)
            val tvQuestionTitle: TextView = view.findViewById(R.id.tvQuestionTitle)
            val tvQuestionHint: TextView = view.findViewById(R.id.tvQuestionHint)
            val ivThumbnail: ImageView = view.findViewById(R.id.ivThumbnail)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_extra_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // items is the activity's displayedTutorials, so position is always relative to the
            // current filter.
            val item = items[position]

            // Preencher Badge e Textos
            holder.tvCategoryBadge.text = item.categoryLabel
            // A 1-based number within the filtered list, so numbering restarts at #1 after each
            // filter change.
            holder.tvTutorialNumber.text = "#${position + 1}"
            holder.tvQuestionTitle.text = item.question
            holder.tvQuestionHint.text = item.hint

            // Carregar Screenshot/Thumb
            val context = holder.itemView.context
            val resId = context.resources.getIdentifier(item.drawableName, "drawable", context.packageName)
            if (resId != 0) {
                Glide.with(context)
                    .load(resId)
                    .centerCrop()
                    .into(holder.ivThumbnail)
            } else {
                // Needed because holders are recycled: without clearing, a card whose drawable is
                // missing would keep the previous item's thumbnail.
                holder.ivThumbnail.setImageDrawable(null)
            }

            // Clique no item da lista
            holder.cardContainer.setOnClickListener {
                // The position is read when the click happens rather than captured at bind time,
                // so the index matches the list as it is then.
                onItemClick(holder.bindingAdapterPosition)
            }

            // Efeito visual de foco (escala e elevação)
            holder.cardContainer.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    // On focus the card scales to 104% over 120 ms and its elevation rises from 2
                    // to 8, so the card selected with a D-pad stands out; losing focus reverses
                    // both.
                    view.animate().scaleX(1.04f).scaleY(1.04f).setDuration(120).start()
                    view.elevation = 8f
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                    view.elevation = 2f
                }
            }
        }

        /**
         * The count is read live from the shared list, so it matches whatever the last filter left
         * in displayedTutorials.
         */
        override fun getItemCount(): Int = items.size
    }
}
