package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.stubs.StubServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClassicScreensTest {

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks row `which` of the single-choice dialog that is showing. */
    private fun choose(which: Int) {
        val list: ListView = latestAlert().listView
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun moviesListsThe40NewestAndSearchAndSortsChangeTheGrid() {
        val data = stubDataWith {
            val list = JsonArray()
            for (i in 1..45) list.add(JsonObject().apply {
                addProperty("name", "Filme %02d".format(i)); addProperty("stream_id", 100 + i)
                addProperty("added", (1_700_000_000L + i).toString()); addProperty("category_id", "10")
                addProperty("rating_5based", if (i == 7) 5.0 else 1.0)
            })
            getAsJsonObject("iptv").add("vod_streams", list)
        }
        StubServer(data).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
            waitFor { a.gridNames(R.id.rvMoviesGrid).size == 40 }
            assertEquals("Filme 45", a.gridNames(R.id.rvMoviesGrid).first())
            assertEquals(40, CategoryCountHelper.getVodCount(a, "RECENT"))
            val sort = a.findViewById<View>(R.id.btnSortOrder)
            sort.performClick()
            assertEquals("Filme 06", a.gridNames(R.id.rvMoviesGrid).first())
            sort.performClick()
            assertEquals("Filme 07", a.gridNames(R.id.rvMoviesGrid).first())
            a.findViewById<EditText>(R.id.etSearchMovie).setText("filme 4")
            assertEquals(listOf("Filme 45", "Filme 44", "Filme 43", "Filme 42", "Filme 41", "Filme 40"), a.gridNames(R.id.rvMoviesGrid))
        }
    }

    @Test
    fun seriesListsTheNewestSeriesAndSearchFilters() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val a = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
            waitFor { a.gridNames(R.id.rvSeriesGrid) == listOf("Fronteira", "Estrada Velha", "Gente Boa") }
            waitFor { (a.rvCategories.adapter as RecyclerView.Adapter<*>).itemCount == 3 }
            a.rvCategories.clickItem(2)
            waitFor { a.gridNames(R.id.rvSeriesGrid) == listOf("Fronteira") }
            a.findViewById<EditText>(R.id.etSearchSeries).setText("xyz")
            assertEquals(emptyList<String>(), a.gridNames(R.id.rvSeriesGrid))
        }
    }

    @Test
    fun aSportsMatchChannelIsTunedInLiveTvAndJoinsTheRecentChannels() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val intent = Intent(app, LiveTvActivity::class.java).putExtra("TARGET_CHANNEL_NAME", "Sport TV 1")
            val a = Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup().get()
            val video = shadowOf(a.findViewById<android.widget.VideoView>(R.id.playerView))
            waitFor { video.videoURIString != null }
            assertEquals("${stub.baseUrl}/live/demo/demo123/103.ts", video.videoURIString)
            assertEquals(listOf(103), EagleTvConfig.getRecentChannels(app).map { it.streamId })
            a.findViewById<View>(R.id.btnToggleFav).performClick()
            assertTrue(EagleTvConfig.isFavoriteChannel(app, 103))
            a.findViewById<View>(R.id.btnToggleFav).performClick()
            assertFalse(EagleTvConfig.isFavoriteChannel(app, 103))
        }
    }

    @Test
    fun aChannelNameWithNoMatchSaysSo() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val intent = Intent(app, LiveTvActivity::class.java).putExtra("TARGET_CHANNEL_NAME", "Canal Inexistente")
            val a = Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup().get()
            waitFor { a.text(R.id.tvOsdChannelName).contains("não encontrado") }
            assertTrue(EagleTvConfig.getRecentChannels(app).isEmpty())
        }
    }

    @Test
    fun streamTypeAndExternalPlayerSettingsAreWhatLiveTvUses() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            val s = settings()
            s.showStreamType(); choose(1)
            s.showPlayer(); choose(1)
            val intent = Intent(app, LiveTvActivity::class.java).putExtra("TARGET_CHANNEL_NAME", "sic")
            Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup()
            val started = nextStarted()
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("${stub.baseUrl}/live/demo/demo123/102.m3u8", started.dataString)
        }
    }

    @Test
    fun playerSettingsSetTheAspectAndALanguageChangeShowsOnTheNextScreen() {
        val s = settings()
        s.showPlayerSettings(); choose(2)
        assertEquals(EagleTvConfig.ASPECT_ZOOM, EagleTvConfig.getAspectMode(app))
        s.showLanguage(); choose(2)
        assertEquals("en", LocaleHelper.getLanguage(app))
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val label = (next.findViewById<android.view.ViewGroup>(R.id.cardMovies).getChildAt(0) as android.widget.TextView).text
        assertEquals("Movies", label)
    }

    @Test
    fun aNewPinFromOtherSettingsIsTheOneThePinDialogAccepts() {
        val s = settings()
        s.showOtherSettings()
        val dialog = latestAlert()
        val input = findEditText(dialog.window!!.decorView)
        input.setText("2468")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("2468", ParentalControlManager.getPin(app))
        var ok = false
        ParentalControlManager.promptPin(s, "XXX", onCorrect = { ok = true })
        typePin("2468")
        assertTrue(ok)
    }

    private fun findEditText(v: View): EditText =
        if (v is EditText) v else (0 until (v as android.view.ViewGroup).childCount).firstNotNullOf { i ->
            runCatching { findEditText(v.getChildAt(i)) }.getOrNull()
        }

    @Test
    fun logoutLandsOnTheLoginAndTheSplashNoLongerAutoLogsIn() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            settings().logout()
            assertEquals(StreamPlayLoginActivity::class.java.name, nextStarted().component?.className)
            Robolectric.buildActivity(StartupSplashActivity::class.java).setup()
            val next = nextStarted()
            assertFalse(next.getBooleanExtra("auto_login_saved_account", false))
        }
    }

    @Test
    fun channelNamesMatchIgnoringCaseAccentsAndPunctuation() {
        val channels = listOf(LiveStream(name = "SPORT.TV 1 HD", streamId = 1), LiveStream(name = "Sport TV 1", streamId = 2), LiveStream(name = "Açores TV", streamId = 3))
        assertEquals(2, LiveTvActivity.findChannel(channels, "sport tv 1")!!.streamId)
        assertEquals(3, LiveTvActivity.findChannel(channels, "acores")!!.streamId)
        assertEquals(null, LiveTvActivity.findChannel(channels, ""))
    }
}
