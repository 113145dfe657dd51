package com.example.myapplication

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The classic movies screen: RECENT (the 40 newest, through MoviesActivityCarregarRecentesCallback)
 * and the server's categories, a poster grid, search and sort.
 */
class MoviesActivity : BaseActivity() {

    val gson = Gson()
    lateinit var rvCategories: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnSort: Button
    private val gridAdapter = EagleTvActivity.PosterAdapter<VodStream>({ it.name }, { it.streamIcon })

    val allMoviesCache: MutableList<VodStream> = mutableListOf()
    var allMoviesInCat: List<VodStream> = emptyList()
    private var selectedCategoryId = "RECENT"
    /** 0 = as loaded, 1 = name, 2 = rating. */
    private var sortMode = 0

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    class MovieCategoryAdapter(
        context: Context,
        fixedGroups: List<EagleTvActivity.CatalogGroup>,
        onSelect: (EagleTvActivity.CatalogGroup) -> Unit
    ) : EagleTvActivity.GroupListAdapter(context, fixedGroups, { CategoryCountHelper.getVodCount(context, it) }, onSelect) {
        fun atualizarTextosVisiveis() = notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)
        findViewById<View>(R.id.btnBackMovies).setOnClickListener { finish() }
        rvCategories = findViewById(R.id.rvCategories)
        etSearch = findViewById(R.id.etSearchMovie)
        btnSort = findViewById(R.id.btnSortOrder)
        val grid = findViewById<RecyclerView>(R.id.rvMoviesGrid)
        grid.layoutManager = GridLayoutManager(this, 5)
        grid.temaNasLinhas()
        rvCategories.temaNasLinhas()
        grid.adapter = gridAdapter

        val adapter = MovieCategoryAdapter(this, listOf(EagleTvActivity.CatalogGroup("RECENT", getString(R.string.category_recent))), ::selecionarCategoria)
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = adapter

        etSearch.aoEscrever { aplicarFiltroEOrdenacao() }
        btnSort.setOnClickListener {
            sortMode = (sortMode + 1) % 3
            aplicarFiltroEOrdenacao()
        }

        pedir("get_vod_categories", "", object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val categories: List<VodCategory> = try {
                    gson.fromJson(response.body?.string(), MoviesActivityCarregarCategoriasFilmesTypeToken().type) ?: emptyList()
                } catch (_: Exception) { emptyList() }
                runOnUiThread { adapter.definirCategorias(categories.map { EagleTvActivity.CatalogGroup(it.categoryId, it.categoryName) }) }
            }
        })
        carregarRecentes()
    }

    fun parseTimestamp(value: String?): Long = EagleTvActivity.parseServerTimestamp(value)

    private fun pedir(action: String, extra: String, callback: Callback) {
        client.pedir(IptvServiceConfig.playerApiUrl(this, action, extra), callback)
    }

    private fun carregarRecentes() {
        pedir("get_vod_streams", "", MoviesActivityCarregarRecentesCallback(this))
    }

    private fun selecionarCategoria(group: EagleTvActivity.CatalogGroup) =
        EagleTvActivity.abrirComPin(this, group) { abrirCategoria(group) }

    private fun abrirCategoria(group: EagleTvActivity.CatalogGroup) {
        selectedCategoryId = group.id
        (rvCategories.adapter as MovieCategoryAdapter).selecionar(group.id)
        if (group.id == "RECENT") {
            carregarRecentes()
            return
        }
        pedir("get_vod_streams", "&category_id=${Uri.encode(group.id)}", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@MoviesActivity, "Erro ao carregar filmes", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                val movies: List<VodStream> = try {
                    gson.fromJson(response.body?.string(), MoviesActivityCarregarFilmesDaCategoriaTypeToken().type) ?: emptyList()
                } catch (_: Exception) { emptyList() }
                runOnUiThread {
                    if (selectedCategoryId != group.id) return@runOnUiThread
                    CategoryCountHelper.saveVodCounts(this@MoviesActivity, mapOf(group.id to movies.size))
                    (rvCategories.adapter as MovieCategoryAdapter).atualizarTextosVisiveis()
                    allMoviesInCat = movies
                    aplicarFiltroEOrdenacao()
                }
            }
        })
    }

    /** Filters allMoviesInCat by the search text and sorts it by the chosen order. */
    fun aplicarFiltroEOrdenacao() {
        val q = etSearch.text.toString().trim().lowercase()
        val filtrados = if (q.isEmpty()) allMoviesInCat else allMoviesInCat.filter { it.name.lowercase().contains(q) }
        gridAdapter.items = when (sortMode) {
            1 -> filtrados.sortedWith(MoviesActivityAplicarFiltroThenByDescendingStreamId(MoviesActivityAplicarFiltroSortedByName()))
            2 -> filtrados.sortedWith(MoviesActivityAplicarFiltroThenByDescendingStreamId(MoviesActivityAplicarFiltroSortedByRatingDescending()))
            else -> filtrados
        }
        btnSort.text = getString(R.string.sort_prefix) + " " + getString(
            when (sortMode) { 1 -> R.string.sort_name; 2 -> R.string.sort_rating; else -> R.string.sort_recent }
        )
    }
}
