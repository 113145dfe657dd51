/*
 * Shows a grid of newspaper editions that can be filtered by category tabs and opened in a PDF
 * viewer. After binding its views and wiring two RecyclerView adapters, it fills the shared
 * allNewspapers list from a bundled JSON asset. It then fetches a remote JSON feed asynchronously,
 * which replaces that list when it parses to a non-empty list. Both sources, and every tab click,
 * go through filterNewspapers, which rebuilds displayedNewspapers from allNewspapers and
 * selectedCategory. NewspaperAdapter holds a reference to that same displayedNewspapers list, so
 * it is mutated in place and followed by a notify call.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NewspapersActivity : BaseActivity() {

    private lateinit var btnBackNewspapers: ImageButton
    private lateinit var rvNewspaperTabs: RecyclerView
    private lateinit var rvNewspapers: RecyclerView
    private lateinit var tvNewspaperCountBadge: TextView
    private lateinit var tvEmptyNewspapers: TextView
    private lateinit var pbLoadingNewspapers: ProgressBar

    private lateinit var newspaperAdapter: NewspaperAdapter
    private lateinit var categoryTabAdapter: CategoryTabAdapter

    /**
     * Holds the entries from the latest source that loaded. It is cleared and refilled rather than
     * appended to, so a remote result fully overrides the asset data.
     */
    private val allNewspapers = mutableListOf<Newspaper>()
    /**
     * This same instance is handed to NewspaperAdapter, so it must be cleared and refilled;
     * assigning a new list here would leave the adapter reading the old one.
     */
    private val displayedNewspapers = mutableListOf<Newspaper>()

    /**
     * Must equal categoriesList[0] exactly: filterNewspapers tests for this literal to show
     * everything, and CategoryTabAdapter starts with position 0 highlighted.
     */
    private var selectedCategory = "🌟 Todos"
    private val categoriesList = listOf("🌟 Todos", "⚽ Desporto", "📰 Generalistas", "✨ Revistas", "🌍 Internacionais")

    private val client = OkHttpClient()
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_newspapers)

        btnBackNewspapers = findViewById(R.id.btnBackNewspapers)
        rvNewspaperTabs = findViewById(R.id.rvNewspaperTabs)
        rvNewspapers = findViewById(R.id.rvNewspapers)
        tvNewspaperCountBadge = findViewById(R.id.tvNewspaperCountBadge)
        tvEmptyNewspapers = findViewById(R.id.tvEmptyNewspapers)
        pbLoadingNewspapers = findViewById(R.id.pbLoadingNewspapers)

        btnBackNewspapers.setOnClickListener { finish() }

        // Removes the button's foreground, outline shadow, elevation and press animator, leaving
        // the scale animation set below as its focus cue.
        btnBackNewspapers.foreground = null
        btnBackNewspapers.outlineProvider = null
        btnBackNewspapers.elevation = 0f
        btnBackNewspapers.stateListAnimator = null

        // defaultFocusHighlightEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnBackNewspapers.defaultFocusHighlightEnabled = false
        }

        btnBackNewspapers.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
            }
        }

        // Order matters: the adapters must exist before loadLocalNewspapers calls
        // filterNewspapers, which touches the lateinit newspaperAdapter and would throw otherwise.
        setupRecyclerViews()
        loadLocalNewspapers()
        fetchRemoteNewspapers()
    }

    private fun setupRecyclerViews() {
        categoryTabAdapter = CategoryTabAdapter(categoriesList) { cat ->
            selectedCategory = cat
            filterNewspapers()
        }
        rvNewspaperTabs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvNewspaperTabs.adapter = categoryTabAdapter

        // A click opens PdfViewerActivity with the PDF URL and a title formed as "nome (data)"; an
        // entry with a blank pdfUrl shows a toast instead.
        newspaperAdapter = NewspaperAdapter(displayedNewspapers) { newspaper: Newspaper ->
            if (newspaper.pdfUrl.isNotBlank()) {
                val intent = Intent(this, PdfViewerActivity::class.java)
                intent.putExtra("EXTRA_PDF_URL", newspaper.pdfUrl)
                intent.putExtra("EXTRA_NEWSPAPER_TITLE", "${newspaper.nome} (${newspaper.data})")
                startActivity(intent)
            } else {
                Toast.makeText(this, "A edição de ${newspaper.nome} está a ser carregada.", Toast.LENGTH_SHORT).show()
            }
        }
        // Fixed grid of five columns regardless of screen width.
        rvNewspapers.layoutManager = GridLayoutManager(this, 5)
        rvNewspapers.adapter = newspaperAdapter
    }

    private fun loadLocalNewspapers() {
        try {
            // Any failure here, such as a missing asset or malformed JSON, is printed and
            // swallowed. A null or empty feed leaves allNewspapers untouched and skips the filter,
            // so the badge keeps its layout text.
            assets.open("jornais.json").bufferedReader().use { reader ->
                val root = gson.fromJson(reader, NewspaperFeed::class.java)
                if (root != null && root.jornais.isNotEmpty()) {
                    allNewspapers.clear()
                    allNewspapers.addAll(root.jornais)
                    filterNewspapers()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchRemoteNewspapers() {
        // The timestamp query parameter makes every request URL unique, so no HTTP cache can
        // return an older copy of the feed.
        val timestamp = System.currentTimeMillis()
        val remoteUrl = "https://feeds.example/data/jornais.json?v=$timestamp"

        val request = Request.Builder().url(remoteUrl).build()
        // enqueue runs the callback on an OkHttp background thread. Failures are ignored, so
        // whatever the asset supplied stays on screen.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        // A missing body becomes an empty string; Gson returns null for empty
                        // input, which the null check below covers.
                        val body = it.body?.string() ?: ""
                        try {
                            val feed = gson.fromJson(body, NewspaperFeed::class.java)
                            if (feed != null && feed.jornais.isNotEmpty()) {
                                // The lists and views are touched only on the main thread, because
                                // the adapter reads displayedNewspapers during layout there.
                                runOnUiThread {
                                    allNewspapers.clear()
                                    allNewspapers.addAll(feed.jornais)
                                    filterNewspapers()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    private fun filterNewspapers() {
        displayedNewspapers.clear()

        if (selectedCategory == "🌟 Todos") {
            displayedNewspapers.addAll(allNewspapers)
        } else {
            // Strips emoji and non-ASCII characters so categories compare loosely
            val cleanSelected = selectedCategory.replace("[^a-zA-Z ]".toRegex(), "").trim().lowercase()
            val filtered = allNewspapers.filter { newspaper ->
                val cleanRaw = newspaper.categoria.replace("[^a-zA-Z ]".toRegex(), "").trim().lowercase()
                // Matching is by substring in either direction after cleaning. Example: "⚽
                // Desporto" cleans to "desporto", and a categoria of "Desporto Nacional" cleans to
                // "desporto nacional", which contains it, so it matches. A categoria that cleans
                // to an empty string matches every tab, since any string contains "".
                cleanRaw.contains(cleanSelected) || cleanSelected.contains(cleanRaw)
            }
            displayedNewspapers.addAll(filtered)
        }

        // The whole list was replaced, so there are no item-level changes to report and every row
        // is rebound.
        newspaperAdapter.notifyDataSetChanged()
        // Shows the filtered count, not the total, e.g. "12 Jornais".
        tvNewspaperCountBadge.text = "${displayedNewspapers.size} Jornais"

        tvEmptyNewspapers.visibility = if (displayedNewspapers.isEmpty()) View.VISIBLE else View.GONE
    }

    inner class CategoryTabAdapter(
        private val categories: List<String>,
        private val onSelect: (String) -> Unit
    ) : RecyclerView.Adapter<CategoryTabAdapter.ViewHolder>() {

        /**
         * Index of the highlighted tab; it starts at 0 to match the initial selectedCategory.
         */
        private var selectedPos = 0

        inner class ViewHolder(val tv: TextView) : RecyclerView.ViewHolder(tv) {
            init {
                tv.setOnClickListener {
                    // bindingAdapterPosition is NO_POSITION while the holder is detached or
                    // pending an update, so such clicks are dropped rather than indexing
                    // categories with -1.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val oldPos = selectedPos
                        selectedPos = pos
                        // Rebinding both the old and the new position lets onBindViewHolder move
                        // the selected state. Clicking the current tab notifies the same row twice
                        // and reruns the filter.
                        notifyItemChanged(oldPos)
                        notifyItemChanged(selectedPos)
                        onSelect(categories[pos])
                    }
                }
                tv.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val tv = LayoutInflater.from(parent.context).inflate(R.layout.item_league_tab, parent, false) as TextView
            return ViewHolder(tv)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cat = categories[position]
            holder.tv.text = cat
            // Only the row at selectedPos gets the selected state; every other row is reset, which
            // matters because holders are recycled.
            holder.tv.isSelected = position == selectedPos
        }

        override fun getItemCount() = categories.size
    }

    inner class NewspaperAdapter(
        private val list: List<Newspaper>,
        private val onClick: (Newspaper) -> Unit
    ) : RecyclerView.Adapter<NewspaperAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardNewspaper: CardView = view.findViewById(R.id.cardNewspaper)
            val ivNewspaperCover: ImageView = view.findViewById(R.id.ivNewspaperCover)
            val tvCoverPlaceholderTitle: TextView = view.findViewById(R.id.tvCoverPlaceholderTitle)
            val tvNewspaperBadge: TextView = view.findViewById(R.id.tvNewspaperBadge)
            val tvNewspaperName: TextView = view.findViewById(R.id.tvNewspaperName)
            val tvNewspaperDate: TextView = view.findViewById(R.id.tvNewspaperDate)
            val tvNewspaperPages: TextView = view.findViewById(R.id.tvNewspaperPages)

            init {
                cardNewspaper.setOnClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // list is displayedNewspapers, so pos indexes the currently filtered view,
                        // not allNewspapers.
                        onClick(list[pos])
                    }
                }
                cardNewspaper.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(130).start()
                        // Raised elevation accompanies the 5% scale-up while the card has focus
                        // and is reset to 0 on blur.
                        v.elevation = 12f
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(130).start()
                        v.elevation = 0f
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_newspaper_card, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val newspaper = list[position]
            holder.tvNewspaperName.text = newspaper.nome

            holder.tvCoverPlaceholderTitle.text = newspaper.nome.uppercase()
            holder.tvNewspaperDate.text = newspaper.data
            // A page count of zero or less shows "PDF" instead of a number.
            holder.tvNewspaperPages.text = if (newspaper.paginas > 0) "${newspaper.paginas} pág." else "PDF"
            holder.tvNewspaperBadge.text = newspaper.pais.uppercase()

            // A blank cover URL hides the image view, while tvCoverPlaceholderTitle still holds
            // the uppercase name. Glide bound to the activity ties the image load to its
            // lifecycle.
            if (newspaper.capaUrl.isNotBlank()) {
                holder.ivNewspaperCover.visibility = View.VISIBLE
                Glide.with(this@NewspapersActivity)
                    .load(newspaper.capaUrl)
                    .into(holder.ivNewspaperCover)
            } else {
                holder.ivNewspaperCover.visibility = View.GONE
            }
        }

        override fun getItemCount() = list.size
    }
}
