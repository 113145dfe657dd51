package com.example.myapplication

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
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
 * The classic series screen: RECENT (the 40 newest, through RecentesCallback) and the server's
 * categories, a poster grid and search.
 */
class SeriesActivity : BaseActivity() {

    val gson = Gson()
    lateinit var rvCategories: RecyclerView
    private lateinit var etSearch: EditText
    private val gridAdapter = EagleTvActivity.PosterAdapter<SeriesItem>({ it.name }, { it.cover })

    val allSeriesCache: MutableList<SeriesItem> = mutableListOf()
    var allSeriesInCat: List<SeriesItem> = emptyList()
    private var selectedCategoryId = "RECENT"

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    class SeriesCategoryAdapter(
        context: Context,
        fixedGroups: List<EagleTvActivity.CatalogGroup>,
        onSelect: (EagleTvActivity.CatalogGroup) -> Unit
    ) : EagleTvActivity.GroupListAdapter(context, fixedGroups, { CategoryCountHelper.getSeriesCount(context, it) }, onSelect) {
        fun atualizarTextosVisiveis() = notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        findViewById<View>(R.id.btnBackSeries).setOnClickListener { finish() }
        rvCategories = findViewById(R.id.rvCategories)
        etSearch = findViewById(R.id.etSearchSeries)
        val grid = findViewById<RecyclerView>(R.id.rvSeriesGrid)
        grid.layoutManager = GridLayoutManager(this, 5)
        grid.temaNasLinhas()
        rvCategories.temaNasLinhas()
        grid.adapter = gridAdapter

        val adapter = SeriesCategoryAdapter(this, listOf(EagleTvActivity.CatalogGroup("RECENT", getString(R.string.category_recent))), ::selecionarCategoria)
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = adapter
        etSearch.aoEscrever { aplicarFiltroPesquisa() }

        pedir("get_series_categories", "", object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val categories: List<SeriesCategory> = try {
                    gson.fromJson(response.body?.string(), SeriesCategoryListTypeToken().type) ?: emptyList()
                } catch (_: Exception) { emptyList() }
                runOnUiThread { adapter.definirCategorias(categories.map { EagleTvActivity.CatalogGroup(it.categoryId, it.categoryName) }) }
            }
        })
        pedir("get_series", "", RecentesCallback(this))
    }

    fun parseTimestamp(value: String?): Long = EagleTvActivity.parseServerTimestamp(value)

    private fun pedir(action: String, extra: String, callback: Callback) {
        client.pedir(IptvServiceConfig.playerApiUrl(this, action, extra), callback)
    }

    private fun selecionarCategoria(group: EagleTvActivity.CatalogGroup) =
        EagleTvActivity.abrirComPin(this, group) { abrirCategoria(group) }

    private fun abrirCategoria(group: EagleTvActivity.CatalogGroup) {
        selectedCategoryId = group.id
        (rvCategories.adapter as SeriesCategoryAdapter).selecionar(group.id)
        if (group.id == "RECENT") {
            pedir("get_series", "", RecentesCallback(this))
            return
        }
        pedir("get_series", "&category_id=${Uri.encode(group.id)}", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@SeriesActivity, "Erro ao carregar séries", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                val series: List<SeriesItem> = try {
                    gson.fromJson(response.body?.string(), SeriesDaCategoriaTypeToken().type) ?: emptyList()
                } catch (_: Exception) { emptyList() }
                runOnUiThread {
                    if (selectedCategoryId != group.id) return@runOnUiThread
                    CategoryCountHelper.saveSeriesCounts(this@SeriesActivity, mapOf(group.id to series.size))
                    (rvCategories.adapter as SeriesCategoryAdapter).atualizarTextosVisiveis()
                    allSeriesInCat = series
                    aplicarFiltroPesquisa()
                }
            }
        })
    }

    /** Filters allSeriesInCat by the search text. */
    fun aplicarFiltroPesquisa() {
        val q = etSearch.text.toString().trim().lowercase()
        gridAdapter.items = if (q.isEmpty()) allSeriesInCat else allSeriesInCat.filter { it.name.lowercase().contains(q) }
    }
}
