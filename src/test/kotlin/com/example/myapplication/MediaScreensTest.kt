/*
 * Exercises the newspaper list, PDF viewer, sports agenda and extras guide screens under
 * Robolectric. PDF rendering goes through the PdfRendererStandIn and PdfPageStandIn shadows
 * declared on the class. Tests click rows and tabs with the row and clickItem helpers, send D-pad
 * events straight to onKeyDown, and read badges, page indicators and toasts. Viewer tests download
 * PDFs from a local StubServer. One of them reopens the same URL after the server has closed, to
 * see the copy kept from the first open.
 */
package com.example.myapplication

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.stubs.PdfPageStandIn
import com.example.myapplication.stubs.PdfRendererStandIn
import com.example.myapplication.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfRendererStandIn::class, PdfPageStandIn::class])
class MediaScreensTest {

    /**
     * Opens the viewer for a URL or file path with a fixed title. setup() runs the full lifecycle,
     * so a remote download may still be running when this returns.
     */
    private fun viewer(url: String) = Robolectric.buildActivity(PdfViewerActivity::class.java,
        Intent(app, PdfViewerActivity::class.java).putExtra(PdfViewerActivity.EXTRA_PDF_URL, url)
            .putExtra(PdfViewerActivity.EXTRA_NEWSPAPER_TITLE, "Record (Hoje)")).setup().get()

    @Test
    fun newspapersShowTheBundledEditionsTabsFilterAndAnEditionOpens() {
        val a = Robolectric.buildActivity(NewspapersActivity::class.java).setup().get()
        // The badge counts the editions shown: seven unfiltered, three after tab 1 and one after
        // tab 4. The chosen tab row is marked with isSelected.
        assertEquals("7 Jornais", a.text(R.id.tvNewspaperCountBadge))
        val tabs = a.findViewById<RecyclerView>(R.id.rvNewspaperTabs)
        tabs.clickItem(1)
        assertEquals("3 Jornais", a.text(R.id.tvNewspaperCountBadge))
        assertTrue(tabs.row(1).isSelected)
        tabs.clickItem(4)
        assertEquals("1 Jornais", a.text(R.id.tvNewspaperCountBadge))
        // Returns to tab 1, so grid rows 0 and 1 below come from that filter.
        tabs.clickItem(1)
        val grid = a.findViewById<RecyclerView>(R.id.rvNewspapers)
        // Row 1 only shows a toast naming its paper and starts nothing, otherwise nextStarted
        // below would return that screen. Row 0 starts the viewer with its PDF URL.
        grid.row(1).findViewById<View>(R.id.cardNewspaper).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("A Bola"))
        grid.row(0).findViewById<View>(R.id.cardNewspaper).performClick()
        val started = nextStarted()
        assertEquals(PdfViewerActivity::class.java.name, started.component?.className)
        assertEquals("https://feeds.example/pdf/record.pdf", started.getStringExtra(PdfViewerActivity.EXTRA_PDF_URL))
    }

    @Test
    fun theViewerDownloadsPagesZoomsAndOpensFromTheCacheTheSecondTime() {
        // Declared outside the use block so the second viewer can reopen the same URL once the
        // stub is closed.
        val url: String
        StubServer(stubData()).use { stub ->
            url = "${stub.baseUrl}/pdf/record.pdf"
            val a = viewer(url)
            // The indicator reads page 1 of 3 only once the download has been rendered, so polling
            // it waits for the network load.
            waitFor { a.text(R.id.tvPageIndicator) == "Pág. 1 / 3" }
            a.findViewById<View>(R.id.btnNextPage).performClick()
            assertEquals("Pág. 2 / 3", a.text(R.id.tvPageIndicator))
            // D-pad right pages like the next button. On the last of three pages it stays put and
            // shows the end-of-newspaper toast, which is why prev then lands on page 2.
            a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            assertEquals("Pág. 3 / 3", a.text(R.id.tvPageIndicator))
            a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            assertEquals("Fim do jornal", ShadowToast.getTextOfLatestToast())
            a.findViewById<View>(R.id.btnPrevPage).performClick()
            assertEquals("Pág. 2 / 3", a.text(R.id.tvPageIndicator))
            // D-pad centre toggles the zoom, after which the toggle button reads 160%.
            a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            assertEquals("160%", a.text(R.id.btnZoomToggle))
        }
        // The stub is closed, yet the same URL opens during setup at page 1, with the loading
        // overlay hidden and the activity still open. The PDF must therefore come from the copy
        // saved by the first open.
        val again = viewer(url)
        assertEquals("Pág. 1 / 3", again.text(R.id.tvPageIndicator))
        assertEquals(View.GONE, again.findViewById<View>(R.id.layoutPdfLoading).visibility)
        assertFalse(again.isFinishing)
    }

    @Test
    fun theViewerClosesWithAMessageOnAnHttpErrorOrAMissingFileAndOpensALocalFile() {
        StubServer(stubData()).use { stub ->
            val a = viewer("${stub.baseUrl}/pdf/inexistente.pdf")
            // A 404 from the stub makes the viewer finish and show the status code in a toast.
            waitFor { a.isFinishing }
            assertEquals("Servidor de jornais indisponível (HTTP 404)", ShadowToast.getTextOfLatestToast())
            // A path without a scheme is treated as a local file. A missing one finishes the
            // viewer during setup, with no wait needed.
            val missing = viewer("/sdcard/nao-existe.pdf")
            assertTrue(missing.isFinishing)
            assertEquals("Ficheiro local não encontrado.", ShadowToast.getTextOfLatestToast())
            val local = File(app.filesDir, "local.pdf")
            // Copies the stub's PDF into app storage so the local-file branch has a real file to
            // render.
            java.net.URL("${stub.baseUrl}/pdf/record.pdf").openStream().use { input -> local.outputStream().use { input.copyTo(it) } }
            assertEquals("Pág. 1 / 3", viewer(local.absolutePath).text(R.id.tvPageIndicator))
        }
    }

    @Test
    fun theAgendaShowsTheBundledMatchesToComeFiltersByLeagueAndTunesAMatchChannel() {
        val a = Robolectric.buildActivity(SportsAgendaActivity::class.java).setup().get()
        // The agenda loads asynchronously; four upcoming bundled matches are expected before any
        // league filter.
        waitFor { a.text(R.id.tvMatchCountBadge) == "4 Jogos" }
        val tabs = a.findViewById<RecyclerView>(R.id.rvLeagueTabs)
        tabs.clickItem(1)
        assertEquals("1 Jogos", a.text(R.id.tvMatchCountBadge))
        // The first match of the filtered list opens live TV with that match's channel name as an
        // extra.
        a.findViewById<RecyclerView>(R.id.rvMatches).clickItem(0)
        val started = nextStarted()
        assertEquals(LiveTvActivity::class.java.name, started.component?.className)
        assertEquals("Sport TV 1", started.getStringExtra("TARGET_CHANNEL_NAME"))
    }

    @Test
    fun theActiveMatchFilterDropsFinishedAndPastMatches() {
        // Month abbreviations shifted by one, so indexing with the zero-based Calendar.MONTH gives
        // next month: in March, MONTH is 2 and the list yields Abr; in December, 11 yields Jan.
        val nextMonth = listOf("Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez", "Jan")[
            java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)]
        val matches = listOf(
            SportsMatch(id = "1", data = "Hoje", hora = "00:00"), SportsMatch(id = "2", data = "Hoje", hora = "23:59"),
            SportsMatch(id = "3", data = "Ontem", hora = "21:00"), SportsMatch(id = "4", data = "Amanhã", hora = "10:00"),
            SportsMatch(id = "5", data = "1 $nextMonth", hora = "10:00")
        )
        // Matches 2, 4 and 5 must be kept and 3 dropped. Match 1, at 00:00 today, is not asserted
        // either way.
        val kept = SportsAgendaManager.filterActiveMatches(matches).map { it.id }
        assertTrue(kept.containsAll(listOf("2", "4", "5")))
        assertFalse("3" in kept)
    }

    @Test
    fun extrasShowElevenGuidesChipsFilterAndTheViewerWrapsAndClosesOnBack() {
        val a = Robolectric.buildActivity(ExtrasActivity::class.java).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.rvExtras)
        assertEquals(11, grid.adapter!!.itemCount)
        // Each chip narrows the grid to its count and is marked selected. The loop ends on
        // chipAll, so all eleven guides are back before the viewer opens.
        mapOf(R.id.chipDespistes to 4, R.id.chipInternet to 2, R.id.chipVpn to 2, R.id.chipDevices to 3, R.id.chipAll to 11).forEach { (chip, n) ->
            a.findViewById<View>(chip).performClick()
            assertEquals(n, grid.adapter!!.itemCount)
            assertTrue(a.findViewById<View>(chip).isSelected)
        }
        // Opening the first guide shows the overlay. The wait lets the image load before
        // navigating.
        grid.clickItem(0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.flViewerOverlay).visibility)
        assertEquals("Guia 1 de 11", a.text(R.id.tvViewerCounter))
        waitFor { a.findViewById<android.widget.ImageView>(R.id.ivViewerImage).drawable != null }
        // The counter wraps both ways: previous from guide 1 gives 11, and right from 11 gives 1.
        a.findViewById<View>(R.id.btnViewerPrev).performClick()
        assertEquals("Guia 11 de 11", a.text(R.id.tvViewerCounter))
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("Guia 1 de 11", a.text(R.id.tvViewerCounter))
        // Back closes only the overlay; the activity must not finish.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, a.findViewById<View>(R.id.flViewerOverlay).visibility)
        assertFalse(a.isFinishing)
    }
}
