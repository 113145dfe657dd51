/*
 * Runs the main catalog screen: a rail of entries on one side and, beside it, either a movie or
 * series catalog (group list plus poster grid) or a grid of settings cards. On creation it binds
 * views, builds one group adapter per catalog, shows categories from disk caches and then from the
 * server, and starts full movie and series downloads into allMoviesCache and allSeriesCache.
 * Choosing a group passes a PIN gate and then fills currentVodCategoryMovies or
 * currentSeriesCategoryItems. Grid refreshes capture the search text and sort mode and hand them
 * to refresher objects on a background dispatcher. Each isLoading flag is set under the lock of
 * its pending-callback list, and closures in that list wait for the running download. The
 * companion keeps a weak reference to the live instance and the time of the last onStop.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The Eagle TV workspace: a rail on the left (clock, active server, screens) and a workspace with
 * the movie and series catalogs (groups with counts, poster grid, search and sort) or the
 * settings cards.
 */
class EagleTvActivity : BaseActivity() {

    /**
     * Selects what the workspace shows: MOVIES and SERIES share the catalog layout with different
     * group adapters, and SETTINGS hides that layout in favour of the settings cards.
     */
    enum class WorkspaceSection { MOVIES, SERIES, SETTINGS }

    /**
     * Wraps a movie or a series so one PosterAdapter can show either; posterAdapter's lambdas
     * treat anything that is not Movie as Series.
     */
    sealed class CatalogPosterItem {
        data class Movie(val movie: VodStream) : CatalogPosterItem()
        data class Series(val series: SeriesItem) : CatalogPosterItem()
    }

    /** One row of the group list: RECENT, ALL_MOVIES / ALL_SERIES or a server category. */
    data class CatalogGroup(val id: String, val name: String)

    val gson = Gson()
    lateinit var tvCatalogEmpty: TextView
    lateinit var rvCatalogGroups: RecyclerView
    private lateinit var rvCatalogGrid: RecyclerView
    private lateinit var etCatalogSearch: EditText
    private lateinit var btnCatalogSort: Button
    private lateinit var layoutCatalogSection: View
    private lateinit var layoutSettingsSection: View
    private lateinit var tvRailClock: TextView
    private lateinit var tvRailActiveServer: TextView
    private lateinit var navVpn: View

    /**
     * Read by abrirGrupo and atualizarGrelhaAtiva to pick the catalog to act on; MOVIES matches
     * the section onCreate opens first.
     */
    var activeSection = WorkspaceSection.MOVIES
    var movieGroupAdapter: GroupListAdapter? = null
    var seriesGroupAdapter: GroupListAdapter? = null
    /**
     * A Movie poster takes its image from streamIcon, a Series poster from cover; a null or blank
     * image clears the thumbnail in onBindViewHolder.
     */
    private val posterAdapter = PosterAdapter<CatalogPosterItem>(
        { if (it is CatalogPosterItem.Movie) it.movie.name else (it as CatalogPosterItem.Series).series.name },
        { if (it is CatalogPosterItem.Movie) it.movie.streamIcon else (it as CatalogPosterItem.Series).series.cover }
    )

    /**
     * The full movie list that RECENT and ALL_MOVIES are built from; the disk loader sorts it by
     * FilmesNameComparator and replaces its contents while holding the list's lock.
     */
    val allMoviesCache: MutableList<VodStream> = mutableListOf()
    val allSeriesCache: MutableList<SeriesItem> = mutableListOf()
    /**
     * Starts at RECENT, the first fixed group; the closure queued by aguardarFilmes compares
     * against it to ignore a group the user has since left.
     */
    var currentVodCategoryId = "RECENT"
    /**
     * The unfiltered list of the selected movie group; atualizarGrelhaFilmes takes a snapshot of
     * it, and search and sort apply only to that snapshot.
     */
    var currentVodCategoryMovies: List<VodStream> = emptyList()
    var currentSeriesCategoryId = "RECENT"
    var currentSeriesCategoryItems: List<SeriesItem> = emptyList()
    /**
     * Closures waiting for the full movie download; the lock on this list also guards the
     * check-and-set of isLoadingMoviesCache, so queueing and starting a load cannot interleave.
     */
    val pendingMoviesCacheCallbacks: MutableList<() -> Unit> = mutableListOf()
    val pendingSeriesCallbacks: MutableList<() -> Unit> = mutableListOf()
    /**
     * Volatile because the flags are also read without the lock, for example inside abrirGrupo's
     * series closure.
     */
    @Volatile var isLoadingMoviesCache = false
    @Volatile var isLoadingSeriesCache = false
    @Volatile var lastMoviesFetchTs = 0L
    @Volatile var lastSeriesFetchTs = 0L

    /** 0 = server order, 1 = name, 2 = newest id, 3 = rating (the modes MovieGridRefresher knows). */
    private var sortMode = 0
    /**
     * The per-category movie request now in flight; it is cancelled when another movie group opens
     * and in onDestroy.
     */
    private var categoryCall: Call? = null
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws the clock, then schedules itself 30 s later; because the display shows minutes only,
     * the shown time can lag by up to 30 s.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            atualizarRelogio()
            clockHandler.postDelayed(this, 30_000)
        }
    }

    /**
     * Built on the first request; a connection gives up after 10 s, and a read after 60 s.
     */
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first, so isAlive and getInstance report this activity from the moment it
        // exists.
        instance = WeakReference(this)
        setContentView(R.layout.activity_eagle_tv)
        tvCatalogEmpty = findViewById(R.id.tvCatalogEmpty)
        rvCatalogGroups = findViewById(R.id.rvCatalogGroups)
        rvCatalogGrid = findViewById(R.id.rvCatalogGrid)
        etCatalogSearch = findViewById(R.id.etCatalogSearch)
        btnCatalogSort = findViewById(R.id.btnCatalogSort)
        layoutCatalogSection = findViewById(R.id.layoutCatalogSection)
        layoutSettingsSection = findViewById(R.id.layoutSettingsSection)
        tvRailClock = findViewById(R.id.tvRailClock)
        tvRailActiveServer = findViewById(R.id.tvRailActiveServer)
        navVpn = findViewById(R.id.navVpn)

        rvCatalogGroups.layoutManager = LinearLayoutManager(this)
        // Five posters per row in the catalog grid.
        rvCatalogGrid.layoutManager = GridLayoutManager(this, 5)
        rvCatalogGroups.temaNasLinhas()
        rvCatalogGrid.temaNasLinhas()
        rvCatalogGrid.adapter = posterAdapter
        // Shared as the first fixed group of both adapters, so RECENT is each catalog's initial
        // selection.
        val recentes = CatalogGroup("RECENT", getString(R.string.category_recent))
        // The count lambdas are called on every row bind, so counts saved later appear the next
        // time the adapter redraws.
        movieGroupAdapter = GroupListAdapter(this, listOf(recentes, CatalogGroup("ALL_MOVIES", "Todos os filmes")),
            { CategoryCountHelper.getVodCount(this, it) }, ::selecionarGrupo)
        seriesGroupAdapter = GroupListAdapter(this, listOf(recentes, CatalogGroup("ALL_SERIES", "Todas as séries")),
            { CategoryCountHelper.getSeriesCount(this, it) }, ::selecionarGrupo)

        findViewById<View>(R.id.navMovies).setOnClickListener { mostrarSecao(WorkspaceSection.MOVIES) }
        findViewById<View>(R.id.navSeries).setOnClickListener { mostrarSecao(WorkspaceSection.SERIES) }
        findViewById<View>(R.id.navSettings).setOnClickListener { mostrarSecao(WorkspaceSection.SETTINGS) }
        abrirNoRail(R.id.navLiveTv, LiveTvActivity::class.java)
        abrirNoRail(R.id.navNewspapers, NewspapersActivity::class.java)
        abrirNoRail(R.id.navSports, SportsAgendaActivity::class.java)
        abrirNoRail(R.id.btnExtras, ExtrasActivity::class.java)
        abrirNoRail(R.id.navVpn, VpnActivity::class.java)

        // Each keystroke re-runs the grid refresh of the section in view.
        etCatalogSearch.aoEscrever { atualizarGrelhaAtiva() }
        btnCatalogSort.setOnClickListener {
            // Cycles 0→1→2→3→0; only the movie grid is redrawn, because the button is hidden
            // outside MOVIES.
            sortMode = (sortMode + 1) % 4
            atualizarTextoOrdenacao()
            atualizarGrelhaFilmes()
        }
        atualizarTextoOrdenacao()
        configurarDefinicoes()

        carregarCachesDiscoSeExistir()
        // Attaches the movie group adapter and opens its selected group, which is RECENT at this
        // point.
        mostrarSecao(WorkspaceSection.MOVIES)
        // The last argument selects the movie adapter (true) or the series adapter (false) for the
        // parsed categories.
        carregarCategorias("get_vod_categories", "vod_categories_cache.json", true)
        carregarCategorias("get_series_categories", "series_categories_cache.json", false)
        // Both full downloads start at once; their flags stop a group selection from starting a
        // second copy.
        carregarTodosFilmes()
        carregarTodasSeries()
        atualizarEstadoServidorEVpn()
        AccountExpirationAlert.checkAndShow(this)
    }

    private fun abrirNoRail(id: Int, screen: Class<*>) {
        findViewById<View>(id).setOnClickListener { startActivity(Intent(this, screen)) }
    }

    override fun onResume() {
        super.onResume()
        // Posts the first tick right away so the clock is current on return; onPause removes it,
        // so it does not tick while the screen is paused.
        clockHandler.post(clockRunnable)
        atualizarEstadoServidorEVpn()
    }

    override fun onPause() {
        clockHandler.removeCallbacks(clockRunnable)
        super.onPause()
    }

    override fun onStop() {
        // Recorded on every stop and exposed through getLastBackgroundTs.
        lastBackgroundTs = System.currentTimeMillis()
        super.onStop()
    }

    override fun onDestroy() {
        categoryCall?.cancel()
        // Cleared only when it still points here, so a newer instance that has already registered
        // itself stays registered.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    // ---------------------------------------------------------------- server and rail

    private fun pedir(action: String, callback: Callback, extra: String = ""): Call? =
        client.pedir(IptvServiceConfig.playerApiUrl(this, action, extra), callback)

    fun atualizarEstadoServidorEVpn() {
        // Shows the active DNS name or, failing that, the host of the service URL; with no URL set
        // the parsed host is null and the rail shows an empty text.
        tvRailActiveServer.text = RemotePanelManager.getActiveDnsName(this)
            ?: Uri.parse(IptvServiceConfig.baseUrl(this)).host.orEmpty()
        // The VPN entry is shown or removed on each resume, following the current user's
        // permission.
        navVpn.visibility = if (PiaVpnConfig.isVpnAllowedForCurrentUser(this)) View.VISIBLE else View.GONE
    }

    private fun formato24h(): Boolean =
        getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("time_format_24h", true)

    private fun atualizarRelogio() {
        // A new formatter on each tick: "HH:mm" gives 14:30, "hh:mm a" gives 02:30 PM in the
        // device locale.
        tvRailClock.text = SimpleDateFormat(if (formato24h()) "HH:mm" else "hh:mm a", Locale.getDefault()).format(Date())
    }

    // ---------------------------------------------------------------- sections

    private fun mostrarSecao(section: WorkspaceSection) {
        activeSection = section
        layoutCatalogSection.visibility = if (section == WorkspaceSection.SETTINGS) View.GONE else View.VISIBLE
        layoutSettingsSection.visibility = if (section == WorkspaceSection.SETTINGS) View.VISIBLE else View.GONE
        // Sorting exists only for movies, since atualizarGrelhaSeries takes no sort mode.
        btnCatalogSort.visibility = if (section == WorkspaceSection.MOVIES) View.VISIBLE else View.GONE
        when (section) {
            WorkspaceSection.MOVIES -> {
                rvCatalogGroups.adapter = movieGroupAdapter
                // Reopens the group this adapter last selected, so switching catalogs restores the
                // previous group; it goes through selecionarGrupo, so the PIN rule is checked
                // again.
                selecionarGrupo(movieGroupAdapter!!.grupoSelecionado())
            }
            WorkspaceSection.SERIES -> {
                rvCatalogGroups.adapter = seriesGroupAdapter
                selecionarGrupo(seriesGroupAdapter!!.grupoSelecionado())
            }
            // Settings leaves both catalogs' state untouched, so returning restores them.
            WorkspaceSection.SETTINGS -> Unit
        }
    }

    private fun atualizarGrelhaAtiva() {
        // Any section other than SERIES, SETTINGS included, refreshes the movie grid.
        if (activeSection == WorkspaceSection.SERIES) atualizarGrelhaSeries() else atualizarGrelhaFilmes()
    }

    /**
     * Normalised for matching: "  Matrix " becomes "matrix".
     */
    private fun textoPesquisa(): String = etCatalogSearch.text.toString().trim().lowercase()

    private fun atualizarTextoOrdenacao() {
        val label = when (sortMode) {
            1 -> R.string.sort_name
            2 -> R.string.sort_recent
            3 -> R.string.sort_rating
            else -> R.string.sort_default
        }
        btnCatalogSort.text = getString(R.string.sort_prefix) + " " + getString(label)
    }

    fun atualizarGrelhaFilmes() {
        // Values are read here on the main thread, so the background refresher works on fixed
        // values and not on views or fields that later calls may replace.
        val q = textoPesquisa()
        val movies = currentVodCategoryMovies
        val mode = sortMode
        lifecycleScope.launch(Dispatchers.Default) { MovieGridRefresher(q, movies, mode, this@EagleTvActivity).run() }
    }

    fun atualizarGrelhaSeries() {
        val q = textoPesquisa()
        val series = currentSeriesCategoryItems
        lifecycleScope.launch(Dispatchers.Default) { SeriesGridRefresher(q, series, this@EagleTvActivity).run() }
    }

    /**
     * The items setter redraws the whole grid, and the empty message appears only for an empty
     * list.
     */
    fun mostrarItensNoCatalogo(items: List<CatalogPosterItem>) {
        posterAdapter.items = items
        if (items.isEmpty()) {
            tvCatalogEmpty.text = "Sem conteúdos nesta pasta."
            tvCatalogEmpty.visibility = View.VISIBLE
        } else {
            tvCatalogEmpty.visibility = View.GONE
        }
    }

    /**
     * Every group choice, from a tap or a section switch, passes through the parental PIN gate
     * first.
     */
    private fun selecionarGrupo(group: CatalogGroup) = abrirComPin(this, group) { abrirGrupo(group) }

    private fun abrirGrupo(group: CatalogGroup) {
        // Hides any earlier message before the new group loads.
        tvCatalogEmpty.visibility = View.GONE
        if (activeSection == WorkspaceSection.MOVIES) {
            movieGroupAdapter?.selecionar(group.id)
            currentVodCategoryId = group.id
            // Cancelled for every movie group, so a slow reply from the previous category is no
            // longer pending from here.
            categoryCall?.cancel()
            when (group.id) {
                "RECENT", "ALL_MOVIES" -> {
                    currentVodCategoryMovies = if (group.id == "RECENT") {
                        // The 50 first movies by the recent comparator, which matches the RECENT
                        // count of minOf(50, size) saved by the disk loader; with 30 movies all 30
                        // are shown.
                        allMoviesCache.sortedWith(FilmesRecentesThenComparator(FilmesAddedComparator(this))).take(50)
                    } else {
                        // A copy, so later changes to the cache do not change the list a refresh
                        // is working on.
                        allMoviesCache.toList()
                    }
                    atualizarGrelhaFilmes()
                    // With no movies yet the grid is empty; the queued closure shows an error if
                    // the download ends with nothing.
                    if (allMoviesCache.isEmpty()) aguardarFilmes(group.id)
                }
                else -> {
                    // Clears the previous group's posters while the category request is pending.
                    currentVodCategoryMovies = emptyList()
                    atualizarGrelhaFilmes()
                    // The category id is URL-encoded into the query; the callback receives the
                    // group id it was made for.
                    categoryCall = pedir("get_vod_streams", SelecionarFilmesCallback(this, group.id), "&category_id=${Uri.encode(group.id)}")
                }
            }
        } else if (activeSection == WorkspaceSection.SERIES) {
            seriesGroupAdapter?.selecionar(group.id)
            currentSeriesCategoryId = group.id
            // Runs now or after the series download; the id check discards it if another series
            // group was chosen meanwhile.
            val aplicar = {
                if (currentSeriesCategoryId == group.id) {
                    // Series groups are built from the local cache, with no request per category:
                    // RECENT keeps 40, matching the saved RECENT count, and other groups filter on
                    // categoryId.
                    currentSeriesCategoryItems = when (group.id) {
                        "RECENT" -> allSeriesCache.sortedWith(SeriesRecentIdThenComparator(SeriesRecentComparator(this))).take(40)
                        "ALL_SERIES" -> allSeriesCache.toList()
                        else -> allSeriesCache.filter { it.categoryId == group.id }
                    }
                    // A failed load clears the grid at once: a grid refresh landing later would
                    // replace the error with "Sem conteúdos".
                    if (allSeriesCache.isEmpty() && !isLoadingSeriesCache && activeSection == WorkspaceSection.SERIES) {
                        // Only when the cache is empty, no load is running and series are in view;
                        // otherwise the grid is refreshed.
                        mostrarItensNoCatalogo(emptyList())
                        tvCatalogEmpty.text = "Não foi possível carregar as séries. Verifica a ligação."
                    } else {
                        atualizarGrelhaSeries()
                    }
                }
            }
            // Decides and queues under the same lock that carregarTodasSeries uses to set the
            // flag, so the choice between waiting and running is made against a consistent flag.
            val esperar = synchronized(pendingSeriesCallbacks) {
                (allSeriesCache.isEmpty() && isLoadingSeriesCache).also { if (it) pendingSeriesCallbacks.add(aplicar) }
            }
            // Runs at once when there is data or no load is running, in which case the error
            // branch of aplicar applies.
            if (!esperar) aplicar()
        }
    }

    /** RECENT and ALL_MOVIES wait for the full list; if it never comes, the group says so. */
    private fun aguardarFilmes(groupId: String) {
        // The queued check shows the error only if movies are still in view, the same group is
        // still selected and the cache is still empty.
        synchronized(pendingMoviesCacheCallbacks) {
            pendingMoviesCacheCallbacks.add {
                if (activeSection == WorkspaceSection.MOVIES && currentVodCategoryId == groupId && allMoviesCache.isEmpty()) {
                    tvCatalogEmpty.text = "Não foi possível carregar os filmes. Verifica a ligação."
                    tvCatalogEmpty.visibility = View.VISIBLE
                }
            }
        }
        // Returns at once when a download is already running, so the closure waits for that one.
        carregarTodosFilmes()
    }

    // ---------------------------------------------------------------- loading

    fun carregarTodosFilmes() {
        // A second call while the flag is set returns without sending a request.
        synchronized(pendingMoviesCacheCallbacks) {
            if (isLoadingMoviesCache) return
            isLoadingMoviesCache = true
        }
        pedir("get_vod_streams", CarregarTodosFilmesCallback(this))
    }

    fun carregarTodasSeries() {
        synchronized(pendingSeriesCallbacks) {
            if (isLoadingSeriesCache) return
            isLoadingSeriesCache = true
        }
        pedir("get_series", SeriesCacheCallback(this))
    }

    /** Categories from the disk cache at once, then from the server (which rewrites the cache). */
    private fun carregarCategorias(action: String, cacheName: String, movies: Boolean) {
        // Kept in the app's cache directory under the given name.
        val cache = File(cacheDir, cacheName)
        // Applied synchronously as cache data; an unreadable file gives null, which
        // aplicarCategorias rejects.
        if (cache.exists()) aplicarCategorias(runCatching { cache.readText() }.getOrNull(), movies, false)
        pedir(action, object : Callback {
            // A network failure is ignored and the disk-cached categories stay in place.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                // A non-success status or a blank body changes nothing and leaves the cache as it
                // was.
                if (!response.isSuccessful || body.isNullOrBlank()) return
                runOnUiThread {
                    // Applied on the UI thread because it updates an adapter; the file is
                    // rewritten only when the body parsed, so a malformed reply cannot replace a
                    // good cache.
                    if (aplicarCategorias(body, movies, true)) runCatching { cache.writeText(body) }
                }
            }
        })
    }

    /**
     * Returns true only when the JSON parsed and the groups went to the adapter; the type token
     * depends on whether the text came from the server or from the cache.
     */
    private fun aplicarCategorias(json: String?, movies: Boolean, online: Boolean): Boolean {
        if (json.isNullOrBlank()) return false
        val groups = try {
            if (movies) {
                val type = if (online) FilmesCategoriasOnlineTypeToken().type else FilmesCategoriasCacheTypeToken().type
                // Each category becomes a group keyed by its categoryId, with categoryName as the
                // label.
                gson.fromJson<List<VodCategory>>(json, type).map { CatalogGroup(it.categoryId, it.categoryName) }
            } else {
                val type = if (online) SeriesCategoriasOnlineTypeToken().type else SeriesCategoriasCacheTypeToken().type
                gson.fromJson<List<SeriesCategory>>(json, type).map { CatalogGroup(it.categoryId, it.categoryName) }
            }
        } catch (_: Exception) {
            // Any parse error returns false and leaves the group list unchanged.
            return false
        }
        (if (movies) movieGroupAdapter else seriesGroupAdapter)?.definirCategorias(groups)
        return true
    }

    fun carregarCacheFilmesDiscoSeExistir() {
        val file = File(cacheDir, "vod_movies_cache.json")
        // A missing, unparsable, null or empty file leaves the cache and the counts untouched.
        if (!file.exists()) return
        val filmes: List<VodStream> = try {
            gson.fromJson(file.readText(), FilmesCacheTypeToken().type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        if (filmes.isEmpty()) return
        // Locked while the list is replaced, because other threads may read or fill it.
        synchronized(allMoviesCache) {
            allMoviesCache.clear()
            allMoviesCache.addAll(filmes.sortedWith(FilmesNameComparator()))
        }
        // Counts by trimmed category id, ignoring null ids; 1200 movies give ALL_MOVIES 1200 and
        // RECENT 50, while 12 movies give 12 for both.
        val counts = FilmesCacheGrouping(filmes.mapNotNull { it.categoryId?.trim() }).eachCount().toMutableMap()
        counts["ALL_MOVIES"] = filmes.size
        counts["RECENT"] = minOf(50, filmes.size)
        CategoryCountHelper.saveVodCounts(this, counts, true)
        // The recent-movies refresh runs after the cache and the counts are in place.
        RecentMoviesCacheRefresher(this).run()
    }

    fun carregarCacheSeriesDiscoSeExistir() {
        val file = File(cacheDir, "vod_series_cache.json")
        if (!file.exists()) return
        val series: List<SeriesItem> = try {
            gson.fromJson(file.readText(), SeriesCacheTypeToken().type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
        if (series.isEmpty()) return
        // Same replacement under the list's lock as for movies, sorted by SeriesNameComparator.
        synchronized(allSeriesCache) {
            allSeriesCache.clear()
            allSeriesCache.addAll(series.sortedWith(SeriesNameComparator()))
        }
        // Series category ids are counted as they are, without trimming; RECENT is capped at 40,
        // so 100 series give RECENT 40.
        val counts = SeriesCacheGrouping(series.mapNotNull { it.categoryId }).eachCount().toMutableMap()
        counts["ALL_SERIES"] = series.size
        counts["RECENT"] = minOf(40, series.size)
        CategoryCountHelper.saveSeriesCounts(this, counts)
        // The suspending update of recent series runs in the activity's lifecycle scope.
        lifecycleScope.launch { atualizarSeriesRecentes() }
    }

    // ---------------------------------------------------------------- dates

    fun parseTimestamp(value: String?): Long = parseServerTimestamp(value)

    fun parseProgramDate(start: String?, startTimestamp: String?): Date? {
        // Prefers startTimestamp: "1700000000" gives 1700000000000 ms; if that is missing or
        // yields 0 the start text is parsed, and null is returned when both yield 0.
        val ts = parseTimestamp(startTimestamp).takeIf { it > 0 } ?: parseTimestamp(start)
        return if (ts > 0) Date(ts) else null
    }

    /**
     * Takes the first non-null of lastModified, added and releaseDate; a present but unreadable
     * lastModified gives 0 without trying the others.
     */
    fun getSeriesDateAdded(item: SeriesItem): Long = parseTimestamp(item.lastModified ?: item.added ?: item.releaseDate)

    // ---------------------------------------------------------------- settings

    private fun configurarDefinicoes() {
        // Each card is a title, a subtitle and the action object it runs.
        val cards = listOf(
            Triple(getString(R.string.settings_account), "Utilizador, validade, servidor", MostrarDialogoContaAction(this)),
            Triple(getString(R.string.settings_language), getString(R.string.select_language_title), MostrarDialogoIdiomaAction(this)),
            Triple("Formato da hora", "12 h / 24 h", MostrarDialogoFormatoHoraAction(this)),
            Triple(getString(R.string.settings_logout), getString(R.string.logout_confirm_message), MostrarDialogoLogoutAction(this))
        )
        val rv = findViewById<RecyclerView>(R.id.rvSettingsGrid)
        // Two settings cards per row.
        rv.layoutManager = GridLayoutManager(this, 2)
        rv.temaNasLinhas()
        rv.adapter = SettingCardsAdapter(cards)
    }

    fun mostrarDialogoConta() = mostrarConta(this)

    fun mostrarDialogoIdioma() {
        // The activity is recreated after a language is chosen.
        escolherIdioma(this) { recreate() }
    }

    fun mostrarDialogoFormatoHora() {
        // Index 0 is 24 h and index 1 is 12 h; the checked item follows the stored preference.
        val opcoes = arrayOf("24 horas (14:30)", "12 horas (02:30 PM)")
        AlertDialog.Builder(this)
            .setTitle("Formato da hora")
            .setSingleChoiceItems(opcoes, if (formato24h()) 0 else 1) { d, which ->
                getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("time_format_24h", which == 0).apply()
                // Redraws the clock at once instead of waiting for the next 30 s tick.
                atualizarRelogio()
                d.dismiss()
            }
            .mostrarComTema()
    }

    fun mostrarDialogoLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_logout)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.settings_logout) { _, _ -> terminarSessao(this) }
            .setNegativeButton(R.string.btn_cancel, null)
            .mostrarComTema()
    }

    // ---------------------------------------------------------------- adapters

    /**
     * A catalog's group list: the fixed groups, then the server's categories, each with the count
     * that count gives for its id. MoviesActivity and SeriesActivity use it too.
     */
    open class GroupListAdapter(
        private val context: Context,
        private val fixedGroups: List<CatalogGroup>,
        private val count: (String) -> Int,
        private val onSelect: (CatalogGroup) -> Unit
    ) : RecyclerView.Adapter<GroupListAdapter.ViewHolder>() {
        /**
         * Only the fixed groups until definirCategorias adds the server's categories.
         */
        private var groups: List<CatalogGroup> = fixedGroups
        /**
         * first() throws on an empty list, so fixedGroups must hold at least one group.
         */
        private var selectedId = fixedGroups.first().id

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvGroupName)
            val tvCount: TextView = view.findViewById(R.id.tvGroupCount)
        }

        fun definirCategorias(categories: List<CatalogGroup>) {
            // New categories replace the old ones below the fixed groups; selectedId is kept, so
            // the selection survives a category refresh when its id still exists.
            groups = fixedGroups + categories
            notifyDataSetChanged()
        }

        /**
         * Falls back to the first group when the selected id is not in the list.
         */
        fun grupoSelecionado(): CatalogGroup = groups.firstOrNull { it.id == selectedId } ?: groups.first()

        fun selecionar(id: String) {
            selectedId = id
            notifyDataSetChanged()
        }

        /**
         * -1 when the selected id is not in the list.
         */
        fun posicaoSelecionada(): Int = groups.indexOfFirst { it.id == selectedId }

        fun atualizarContadoresVisiveis() = notifyDataSetChanged()

        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_eagletv_group, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val group = groups[position]
            holder.tvName.text = group.name
            // The count is looked up on each bind; 0 hides the badge.
            val n = count(group.id)
            holder.tvCount.text = n.toString()
            holder.tvCount.visibility = if (n > 0) View.VISIBLE else View.GONE
            // Marks the selected row through View.isSelected.
            holder.itemView.isSelected = group.id == selectedId
            // Each bind sets a new listener that holds this row's group.
            holder.itemView.setOnClickListener { onSelect(group) }
        }
    }

    /** A poster grid of any item type; MoviesActivity and SeriesActivity use it too. */
    class PosterAdapter<T>(
        private val title: (T) -> String,
        private val image: (T) -> String?
    ) : RecyclerView.Adapter<PosterAdapter.Holder>() {
        /**
         * Assigning a list redraws the whole grid.
         */
        var items: List<T> = emptyList()
            set(value) { field = value; notifyDataSetChanged() }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.tvPosterTitle)
            val thumb: ImageView = view.findViewById(R.id.ivPosterThumb)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_eagletv_poster, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.title.text = title(item)
            val url = image(item)
            // A null or blank URL clears the image, so a recycled holder does not keep the
            // previous poster.
            if (!url.isNullOrBlank()) Glide.with(holder.thumb).load(url).into(holder.thumb)
            else holder.thumb.setImageDrawable(null)
        }
    }

    companion object {
        /** An adult category asks for the PIN once per session before it opens. */
        fun abrirComPin(activity: android.app.Activity, group: CatalogGroup, abrir: () -> Unit) {
            // The PIN is asked only when parental control is on, the name counts as adult and this
            // id has not been unlocked this session.
            if (ParentalControlManager.isParentalControlEnabled(activity) &&
                ParentalControlManager.isAdultCategory(group.name) &&
                !ParentalControlManager.isCategoryUnlocked(group.id)
            ) {
                // abrir is passed only as the success handler, so the group opens only after a
                // correct PIN, and its id is unlocked first.
                ParentalControlManager.promptPin(activity, group.name, onCorrect = {
                    ParentalControlManager.unlockCategory(group.id)
                    abrir()
                })
                return
            }
            abrir()
        }

        /** Epoch seconds (or milliseconds) as text, or a "yyyy-MM-dd[ HH:mm:ss]" date; 0 when unreadable. */
        fun parseServerTimestamp(value: String?): Long {
            val raw = value?.trim().orEmpty()
            if (raw.isEmpty()) return 0L
            // Numbers above 100_000_000_000 are taken as milliseconds, others as seconds:
            // "1700000000" gives 1700000000000.
            raw.toLongOrNull()?.let { return if (it > 100_000_000_000L) it else it * 1000L }
            // The full pattern is tried before the date-only one, with Locale.US and the device
            // time zone; a failure moves on to the next pattern.
            for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
                try {
                    return SimpleDateFormat(pattern, Locale.US).parse(raw)?.time ?: continue
                } catch (_: Exception) {}
            }
            return 0L
        }

        /**
         * A weak reference, so the companion does not keep a destroyed activity in memory.
         */
        private var instance: WeakReference<EagleTvActivity>? = null
        @Volatile private var lastBackgroundTs = 0L

        /**
         * False when no instance is registered, the reference has been cleared, or the activity is
         * finishing or destroyed.
         */
        fun isAlive(): Boolean = instance?.get()?.let { !it.isFinishing && !it.isDestroyed } ?: false

        fun getInstance(): WeakReference<EagleTvActivity>? = instance

        fun getLastBackgroundTs(): Long = lastBackgroundTs
    }
}

/** The rows of a list get the reseller's colours as they are added; AppThemeColors skips a list's items. */
internal fun RecyclerView.temaNasLinhas() =
    setOnHierarchyChangeListener(ChildHierarchyListener { AppThemeColors.mapColor(context, it) })

/** Shows a dialog in the reseller's colours. */
internal fun AlertDialog.Builder.mostrarComTema() = AppThemeColors.applyToDialog(show())

/** Runs action after each change of the text (the catalog searches). */
internal fun EditText.aoEscrever(action: () -> Unit) {
    // Only afterTextChanged runs the action, once per edit.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action()
    })
}
