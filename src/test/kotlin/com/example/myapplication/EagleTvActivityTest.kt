/*
 * Robolectric tests for EagleTvActivity's catalog screen. Most tests first point the app at a
 * StubServer on loopback with useStub, and some then change the stub's data. Each test starts the
 * activity through start(), which records its controller so that the @After can pause, stop and
 * destroy it. The tests check the movie and series groups, the poster grid, its search and sort,
 * the disk caches, the parental PIN, logout, the splash's return to a live workspace, and the
 * comparators and count helper. Network answers arrive on other threads, so every check runs
 * inside waitFor, which keeps pumping the main looper until the condition holds.
 */
package com.example.myapplication

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.stubs.StubServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EagleTvActivityTest {

    /** 60 movies "Filme 01".."Filme 60", added one day apart (60 is the newest), in category 10. */
    private fun sixtyMovies() = stubDataWith {
        val list = JsonArray()
        // Even i goes to category "10" and odd i to "11", so each category holds 30 movies.
        for (i in 1..60) list.add(JsonObject().apply {
            addProperty("name", "Filme %02d".format(i)); addProperty("stream_id", 5000 + i)
            // Each movie is 86,400 s (one day) newer than the previous one, so i = 60 has the
            // largest added value.
            addProperty("added", (1_700_000_000L + i * 86_400L).toString()); addProperty("category_id", if (i % 2 == 0) "10" else "11")
            // Gives ratings that cycle 0, 1, 2, 3, 4.
            addProperty("rating_5based", (i % 5).toDouble())
        })
        // Replaces the iptv section's vod_streams array, which the stub's player_api returns for
        // get_vod_streams.
        getAsJsonObject("iptv").add("vod_streams", list)
    }

    /**
     * Controllers created by start(). theSplashReturnsToALiveWorkspaceLeftUnder15sAgo builds its
     * own controller, so that test must destroy it itself.
     */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<EagleTvActivity>>()

    /**
     * setup() drives the activity through create, start and resume before it is returned.
     */
    private fun start(): EagleTvActivity =
        Robolectric.buildActivity(EagleTvActivity::class.java).setup().also { started.add(it) }.get()

    /** The workspace is a process-wide singleton for the splash; each test leaves none behind. */
    @After
    fun destroyWorkspaces() = started.forEach { it.pause().stop().destroy() }

    private fun groups(a: EagleTvActivity) = a.findViewById<RecyclerView>(R.id.rvCatalogGroups)

    @Test
    fun movieGroupsShowTheServerCategoriesWithCountsAndRecentHoldsTheNewest50() {
        StubServer(sixtyMovies()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = start()
            // The movie side should settle on 5 groups, with a grid holding 50 of the 60 movies.
            waitFor { a.movieGroupAdapter!!.itemCount == 5 && a.gridNames(R.id.rvCatalogGrid).size == 50 }
            // 30 is the number of even i from 1 to 60.
            assertEquals(30, CategoryCountHelper.getVodCount(a, "10"))
            assertEquals(60, CategoryCountHelper.getVodCount(a, "ALL_MOVIES"))
            val names = a.gridNames(R.id.rvCatalogGrid)
            // The newest movie comes first and the grid stops at 50. Counting down from 60 to 11
            // gives exactly 50 names.
            assertEquals("Filme 60", names.first())
            assertEquals("Filme 11", names.last())
        }
    }

    @Test
    fun aServerCategoryLoadsItsMoviesAndSearchAndSortReorderTheGrid() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = start()
            waitFor { a.movieGroupAdapter!!.itemCount == 5 }
            groups(a).clickItem(2)
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Alvo Duplo", "Brigada Final") }
            // The count column of the clicked row matches the two movies the grid shows.
            assertEquals("2", (groups(a).findViewHolderForAdapterPosition(2) as EagleTvActivity.GroupListAdapter.ViewHolder).tvCount.text)
            groups(a).clickItem(1)
            waitFor { a.gridNames(R.id.rvCatalogGrid).size == 5 }
            val sort = a.findViewById<View>(R.id.btnCatalogSort)
            // Each click moves the sort to another order, and three clicks give three different
            // first titles. The waits check only the first title after each click.
            sort.performClick()
            waitFor { a.gridNames(R.id.rvCatalogGrid).first() == "Alvo Duplo" }
            sort.performClick()
            waitFor { a.gridNames(R.id.rvCatalogGrid).first() == "Noite Proibida" }
            sort.performClick()
            waitFor { a.gridNames(R.id.rvCatalogGrid).first() == "Casamento Trocado" }
            // The uppercase query matches "Dia de Folga", so the filter ignores case.
            a.findViewById<EditText>(R.id.etCatalogSearch).setText("DIA")
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Dia de Folga") }
        }
    }

    @Test
    fun theSeriesSideShowsRecentSeriesAndFiltersBySearch() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = start()
            // Switches the screen to the series side.
            a.findViewById<View>(R.id.navSeries).performClick()
            // Before any group is chosen, the grid already lists the recent series.
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Fronteira", "Estrada Velha", "Gente Boa") }
            waitFor { a.seriesGroupAdapter!!.itemCount == 4 }
            groups(a).clickItem(2)
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Estrada Velha", "Gente Boa") }
            // A lowercase query matches "Gente Boa", so series search also ignores case.
            a.findViewById<EditText>(R.id.etCatalogSearch).setText("gente")
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Gente Boa") }
            assertEquals(3, CategoryCountHelper.getSeriesCount(a, "ALL_SERIES"))
        }
    }

    @Test
    fun aSecondStartShowsTheCatalogFromTheDiskCacheWithoutTheServer() {
        // No server is configured in this test, so the grid can only come from these cache files
        // written before start.
        File(app.cacheDir, "vod_movies_cache.json").writeText(
            """[{"name":"Velho","stream_id":1,"added":"1600000000"},{"name":"Novo","stream_id":2,"added":"1700000000"}]""")
        File(app.cacheDir, "vod_categories_cache.json").writeText("""[{"category_id":"7","category_name":"Guardada"}]""")
        val a = start()
        // "Novo" was added later (1700000000 against 1600000000), so it is listed first.
        waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Novo", "Velho") }
        // The adapter shows three rows even though the cache names only one category.
        assertEquals(3, a.movieGroupAdapter!!.itemCount)
    }

    @Test
    fun aFailedLoadSaysSo() {
        // The use block closes the server as soon as the app is pointed at it, so every later
        // request fails.
        StubServer(stubData()).use { stub -> useStub(stub, "demo", "demo123") }
        val a = start()
        waitFor { a.tvCatalogEmpty.visibility == View.VISIBLE && a.tvCatalogEmpty.text.contains("Não foi possível carregar os filmes") }
        a.findViewById<View>(R.id.navSeries).performClick()
        // This runs the looper for a fixed span of about 30 rounds of 10 ms looper time plus 10 ms
        // of sleep, then checks the message once.
        repeat(30) { waitFor { true }; Thread.sleep(10) }
        assertTrue(a.tvCatalogEmpty.text.contains("Não foi possível carregar as séries"))
    }

    @Test
    fun aSeriesErrorAnswerKeepsTheDiskCache() {
        val cache = File(app.cacheDir, "vod_series_cache.json")
        val cached = """[{"name":"Guardada","series_id":1}]"""
        cache.writeText(cached)
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "errada")
            val a = start()
            // Once the series load has finished, the failed answer must not have overwritten the
            // file written above.
            waitFor { !a.isLoadingSeriesCache }
            assertEquals(cached, cache.readText())
        }
    }

    @Test
    fun anAdultCategoryOpensOnlyAfterThePin() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = start()
            waitFor { a.movieGroupAdapter!!.itemCount == 5 }
            // Per the test name, position 4 is the adult group, so a click there opens the PIN
            // dialog.
            groups(a).clickItem(4)
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            // While the dialog is showing, the selected category stays RECENT.
            assertEquals("RECENT", a.currentVodCategoryId)
            typePin("0000")
            waitFor { a.gridNames(R.id.rvCatalogGrid) == listOf("Noite Proibida") }
        }
    }

    @Test
    fun logoutFromTheSettingsCardsLogsOutAsTheSplashExpects() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = start()
            // Opens the logout confirmation. Clicking its positive button below performs the
            // logout.
            a.mostrarDialogoLogout()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(StreamPlayLoginActivity::class.java.name, nextStarted().component?.className)
            assertTrue(prefs("iptv_login_prefs").getBoolean("USER_LOGGED_OUT", false))
            assertEquals("demo", prefs("iptv_login_prefs").getString("LOGGED_OUT_USER", ""))
            // After logout, the stored username for the active service is empty.
            assertEquals("", IptvServiceConfig.username(app))
        }
    }

    @Test
    fun theSplashReturnsToALiveWorkspaceLeftUnder15sAgo() {
        val controller = Robolectric.buildActivity(EagleTvActivity::class.java).setup()
        // Pause and stop leave the activity undestroyed, so isAlive still reports it.
        controller.pause().stop()
        assertTrue(EagleTvActivity.isAlive())
        Robolectric.buildActivity(StartupSplashActivity::class.java).setup()
        // Within 500 ms, the splash sends the user back to the workspace instead of to another
        // screen.
        assertEquals(EagleTvActivity::class.java.name, nextStarted(500).component?.className)
        controller.destroy()
    }

    @Test
    fun recentOrderingIsNewestAddedFirstWithTheHigherIdOnTies() {
        val a = start()
        // a and b share added "100", c has a date string and d has none. Expected order c, b, a,
        // d: the date counts as newer than 100, the tie between a and b goes to the higher
        // streamId (b = 2), and a missing added value sorts last.
        val movies = listOf(VodStream(name = "a", streamId = 1, added = "100"), VodStream(name = "b", streamId = 2, added = "100"),
            VodStream(name = "c", streamId = 3, added = "2026-01-01 10:00:00"), VodStream(name = "d", streamId = 4, added = null))
        assertEquals(listOf("c", "b", "a", "d"), movies.sortedWith(FilmesRecentesThenComparator(FilmesAddedComparator(a))).map { it.name })
        // x sorts before y even though y's added is 90. So y is ranked by its lastModified 40,
        // which is lower than x's added 50.
        val series = listOf(SeriesItem(name = "x", rawSeriesId = 1, added = "50"), SeriesItem(name = "y", rawSeriesId = 2, lastModified = "40", added = "90"))
        assertEquals(listOf("x", "y"), series.sortedWith(SeriesRecentIdThenComparator(SeriesRecentComparator(a))).map { it.name })
    }

    @Test
    fun countsNormaliseIdsAndDropAnOversizedTotal() {
        // The id "12.0" is stored in a form that reads back under both "12" and "12.0".
        CategoryCountHelper.saveVodCounts(app, mapOf("12.0" to 4, "ALL_MOVIES" to 7000))
        assertEquals(4, CategoryCountHelper.getVodCount(app, "12"))
        assertEquals(4, CategoryCountHelper.getVodCount(app, "12.0"))
        // The total of 7000 is dropped, so reading it gives 0.
        assertEquals(0, CategoryCountHelper.getVodCount(app, "ALL_MOVIES"))
    }
}
