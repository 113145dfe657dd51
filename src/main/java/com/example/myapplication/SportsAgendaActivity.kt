/*
 * Shows a match agenda as a horizontal row of league tabs above a list of matches, and opens live
 * TV on a match's channel when one is named. onCreate binds the views, builds both adapters and
 * then loads the agenda. The load callback fills allMatches and calls filterMatches, which
 * rebuilds displayedMatches for the selected league. MatchAdapter reads displayedMatches directly
 * rather than a copy, so filterMatches edits that list in place and then notifies the adapter.
 * setupRecyclerViews must run before the first load, because filterMatches uses the lateinit
 * matchAdapter.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SportsAgendaActivity : BaseActivity() {
    private lateinit var btnBackSports: ImageButton
    private lateinit var rvLeagueTabs: RecyclerView
    private lateinit var rvMatches: RecyclerView
    private lateinit var tvMatchCountBadge: TextView
    private lateinit var tvEmptyMatches: TextView
    private lateinit var pbLoadingSports: ProgressBar

    private lateinit var leagueTabAdapter: LeagueTabAdapter
    private lateinit var matchAdapter: MatchAdapter

    /**
     * Holds the full result of the last load and is never filtered, so switching tabs refilters it
     * without loading again.
     */
    private val allMatches = mutableListOf<SportsMatch>()
    /**
     * This is the same list object that MatchAdapter reads. It is only cleared and refilled, never
     * reassigned, or the adapter would keep showing a stale list.
     */
    private val displayedMatches = mutableListOf<SportsMatch>()
    /**
     * Must equal leaguesList[0] at start, because LeagueTabAdapter highlights position 0 before
     * any tab is clicked.
     */
    private var selectedLeague = "🌟 Todos"
    private val leaguesList = listOf(
        "🌟 Todos",
        "🇵🇹 Liga Portugal",
        "🏴󠁧󠁢󠁥󠁮󠁧󠁿 Premier League",
        "🇪🇸 La Liga",
        "⭐ Champions League",
        "🏆 Liga Europa",
        "🇮🇹 Serie A",
        "🇩🇪 Bundesliga"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sports_agenda)

        btnBackSports = findViewById(R.id.btnBackSports)
        rvLeagueTabs = findViewById(R.id.rvLeagueTabs)
        rvMatches = findViewById(R.id.rvMatches)
        tvMatchCountBadge = findViewById(R.id.tvMatchCountBadge)
        tvEmptyMatches = findViewById(R.id.tvEmptyMatches)
        pbLoadingSports = findViewById(R.id.pbLoadingSports)

        btnBackSports.setOnClickListener { finish() }
        // Removes the default focus and press visuals so that the scale animation below is the
        // only focus feedback.
        btnBackSports.foreground = null
        btnBackSports.outlineProvider = null
        btnBackSports.elevation = 0f
        btnBackSports.stateListAnimator = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnBackSports.defaultFocusHighlightEnabled = false
        }
        // On gaining focus the button grows by 8% over 120 ms, and it shrinks back to normal size
        // when focus leaves.
        btnBackSports.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
            else v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }

        setupRecyclerViews()
        carregarAgenda(false)
    }

    private fun setupRecyclerViews() {
        leagueTabAdapter = LeagueTabAdapter(leaguesList) { league ->
            selectedLeague = league
            filterMatches()
        }
        rvLeagueTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvLeagueTabs.adapter = leagueTabAdapter

        matchAdapter = MatchAdapter(displayedMatches) { match ->
            if (match.canal.isNotBlank() && !match.canal.contains("anunciar", ignoreCase = true)) {
                Toast.makeText(this, "A sintonizar ${match.canal}...", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LiveTvActivity::class.java)
                intent.putExtra("TARGET_CHANNEL_NAME", match.canal)
                startActivity(intent)
            } else {
                Toast.makeText(this, "${match.equipaCasa} vs ${match.equipaFora}", Toast.LENGTH_SHORT).show()
            }
        }
        rvMatches.layoutManager = LinearLayoutManager(this)
        rvMatches.adapter = matchAdapter
    }

    /**
     * forceOnline is passed straight to SportsAgendaManager.loadOrRefresh. The spinner stays
     * visible until that call's callback runs.
     */
    private fun carregarAgenda(forceOnline: Boolean) {
        pbLoadingSports.visibility = View.VISIBLE
        SportsAgendaManager.loadOrRefresh(this, forceOnline) { matches ->
            runOnUiThread {
                pbLoadingSports.visibility = View.GONE
                allMatches.clear()
                allMatches.addAll(matches)
                filterMatches()
            }
        }
    }

    private fun filterMatches() {
        displayedMatches.clear()
        if (selectedLeague == "🌟 Todos") {
            displayedMatches.addAll(allMatches)
        } else {
            // Both names are reduced to ASCII letters and spaces, then trimmed and lowercased, so
            // emoji flags drop out. For example, "🇵🇹 Liga Portugal" becomes "liga portugal", which
            // matches a liga of "Liga Portugal Betclic" because either name may contain the other.
            // A liga with no ASCII letters cleans to an empty string, which every selection
            // contains, so it appears under every tab.
            val cleanSelected = selectedLeague.replace(Regex("[^a-zA-Z ]"), "").trim().lowercase()
            displayedMatches.addAll(allMatches.filter {
                val cleanLeague = it.liga.replace(Regex("[^a-zA-Z ]"), "").trim().lowercase()
                cleanLeague.contains(cleanSelected) || cleanSelected.contains(cleanLeague)
            })
        }
        // Refreshes the whole list because its contents can change entirely between filters.
        matchAdapter.notifyDataSetChanged()
        tvMatchCountBadge.text = "${displayedMatches.size} Jogos"
        tvEmptyMatches.visibility = if (displayedMatches.isEmpty()) View.VISIBLE else View.GONE
    }

    inner class LeagueTabAdapter(
        private val leagues: List<String>,
        private val onSelect: (String) -> Unit
    ) : RecyclerView.Adapter<LeagueTabAdapter.ViewHolder>() {
        /**
         * Starts at 0 so the first tab is highlighted, matching the initial selectedLeague.
         */
        private var selectedPos = 0

        inner class ViewHolder(val tv: TextView) : RecyclerView.ViewHolder(tv) {
            init {
                tv.setOnClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val oldPos = selectedPos
                        selectedPos = pos
                        // Rebinds the old and the new tab so that onBindViewHolder moves
                        // isSelected between them. Tapping the tab that is already selected
                        // rebinds it and still refilters.
                        notifyItemChanged(oldPos)
                        notifyItemChanged(selectedPos)
                        onSelect(leagues[pos])
                    }
                }
                tv.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
                    else v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The cast requires the root view of item_league_tab to be a TextView.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_league_tab, parent, false) as TextView
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val league = leagues[position]
            holder.tv.text = league
            holder.tv.isSelected = (position == selectedPos)
        }

        override fun getItemCount(): Int = leagues.size
    }

    inner class MatchAdapter(
        private val list: List<SportsMatch>,
        private val onClick: (SportsMatch) -> Unit
    ) : RecyclerView.Adapter<MatchAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardMatch: CardView = view.findViewById(R.id.cardMatch)
            val tvMatchDay: TextView = view.findViewById(R.id.tvMatchDay)
            val tvMatchTime: TextView = view.findViewById(R.id.tvMatchTime)
            val tvMatchLeague: TextView = view.findViewById(R.id.tvMatchLeague)
            val tvHomeTeam: TextView = view.findViewById(R.id.tvHomeTeam)
            val tvAwayTeam: TextView = view.findViewById(R.id.tvAwayTeam)
            val tvMatchChannel: TextView = view.findViewById(R.id.tvMatchChannel)
            
            init {
                // bindingAdapterPosition is NO_POSITION while the holder is being removed or
                // rebound, so clicks in that state are ignored.
                cardMatch.setOnClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        onClick(list[pos])
                    }
                }
                cardMatch.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(130).start()
                        // Elevation is set at once, not animated, while the scale animates over
                        // 130 ms.
                        v.elevation = 10f
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(130).start()
                        v.elevation = 0f
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sports_match, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val match = list[position]
            holder.tvMatchDay.text = match.data
            holder.tvMatchTime.text = match.hora
            holder.tvMatchLeague.text = match.liga
            holder.tvHomeTeam.text = match.equipaCasa
            holder.tvAwayTeam.text = match.equipaFora
            // A blank channel shows "A anunciar", which the click handler then treats as having no
            // channel.
            holder.tvMatchChannel.text = if (match.canal.isNotBlank()) match.canal else "A anunciar"

            // Both branches set a colour because a recycled holder keeps whatever colour it was
            // last given. The ARGB literals are Long values in Kotlin, so toInt() is needed.
            if (match.destaque) {
                holder.tvMatchDay.setTextColor(0xFF38BDF8.toInt())
            } else {
                holder.tvMatchDay.setTextColor(0xFF94A3B8.toInt())
            }
        }

        override fun getItemCount(): Int = list.size
    }
}
