/*
 * Checks what a remote panel sync does on the device: blocking, targeted popups, logging out
 * accounts whose server left the panel list, activations and parental PIN resets. It also covers
 * the parsing helpers behind them. Panel tests edit the stub's panel section with panel, point the
 * app at a StubServer with useStub and run syncNow. They then build an activity or call
 * RemotePanelManager.enforceOnUi to see the effect. The later tests feed strings and preferences
 * straight in, without a server.
 */
package com.example.myapplication

import com.example.myapplication.stubs.StubServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemotePanelTest {

    /**
     * Shortcut for stubDataWith that applies edit to the panel object itself.
     */
    private fun panel(edit: JsonObject.() -> Unit) = stubDataWith { getAsJsonObject("panel").edit() }

    /**
     * Runs one sync and pumps the main looper until the callback reports; null means it has not
     * been called yet. The sync must succeed.
     */
    private fun syncNow() {
        var done: Boolean? = null
        RemotePanelManager.sync(app) { done = it }
        waitFor { done != null }
        assertTrue(done!!)
    }

    @Test
    fun blockedDeviceGetsTheBlockDialogWithItsDeviceId() {
        val id = RemotePanelManager.getDeviceId(app)
        StubServer(panel { add("blocked", JsonArray().apply { add(id) }) }).use { stub ->
            useStub(stub)
            val splash = Robolectric.buildActivity(StartupSplashActivity::class.java).setup().get()
            // This device's id, placed in blocked, must appear in the splash's dialog along with
            // the suspension text, and the splash stays open behind the dialog.
            waitFor { latestDialogMessage().contains(id) }
            assertFalse(splash.isFinishing)
            assertTrue(latestDialogMessage().contains("Acesso suspenso"))
        }
    }

    @Test
    fun popupAimedAtTheDeviceShowsOnce() {
        // The target is written as the MAC without colons and in lower case; the popup must still
        // be matched to this device.
        val mac = RemotePanelManager.getDeviceMac(app).replace(":", "").lowercase()
        val popup = JsonParser.parseString("""{"type":"info","duration":0,"title":"Aviso","body":"Manutenção às 3h","target":"$mac"}""")
        StubServer(panel { add("popup", popup) }).use { stub ->
            useStub(stub)
            syncNow()
            val activity = Robolectric.buildActivity(ServiceSelectionActivity::class.java).setup().get()
            RemotePanelManager.enforceOnUi(activity)
            waitFor { latestDialogMessage() == "Manutenção às 3h" }
            ShadowDialog.getLatestDialog().dismiss()
            ShadowDialog.reset()
            RemotePanelManager.enforceOnUi(activity)
            // A condition that is already true makes waitFor return after one 10 ms idle of the
            // main looper. This only lets posted UI work run; a second popup must not appear, so
            // it is shown once.
            waitFor(300) { true }
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun popupForAnotherDeviceIsNotShown() {
        val popup = JsonParser.parseString("""{"type":"info","duration":0,"title":"Aviso","body":"Só para outro","target":"ffffffffffff"}""")
        StubServer(panel { add("popup", popup) }).use { stub ->
            useStub(stub)
            syncNow()
            val activity = Robolectric.buildActivity(ServiceSelectionActivity::class.java).setup().get()
            RemotePanelManager.enforceOnUi(activity)
            waitFor(300) { true }
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun accountWhoseDnsLeftThePanelListIsLoggedOutToTheLogin() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            // Swaps the saved server for one the test expects to be absent from the panel's list.
            prefs("iptv_login_prefs").edit().putString("AUTHENTICATED_DNS", "http://removed.example:8080").commit()
            Robolectric.buildActivity(StartupSplashActivity::class.java).setup()
            val next = nextStarted()
            // The splash must neither open EagleTvActivity nor ask for auto-login. The account is
            // marked logged out and its username cleared.
            assertTrue(next.component!!.className != EagleTvActivity::class.java.name && !next.getBooleanExtra("auto_login_saved_account", false))
            assertTrue(prefs("iptv_login_prefs").getBoolean("USER_LOGGED_OUT", false))
            assertEquals("", IptvServiceConfig.username(app))
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // On the home, enforceOnUi returns true here, after starting the login and finishing
            // the home.
            assertTrue(RemotePanelManager.enforceOnUi(home))
            assertEquals(StreamPlayLoginActivity::class.java.name, nextStarted().component?.className)
            assertTrue(home.isFinishing)
        }
    }

    @Test
    fun anActivationServerWithoutSchemeStaysAllowedWhenThePanelListsIt() {
        val data = stubData()
        StubServer(data).use { stub ->
            val entry = """[{"device":"${RemotePanelManager.getDeviceId(app)}","user":"demo","pass":"demo123","dns":"${stub.baseUrl.removePrefix("http://")}"}]"""
            data.getAsJsonObject("panel").add("activations", JsonParser.parseString(entry))
            useStub(stub)
            syncNow()
            assertFalse(prefs("iptv_login_prefs").getBoolean("USER_LOGGED_OUT", false))
            assertEquals("demo", IptvServiceConfig.username(app))
        }
    }

    @Test
    fun parentalResetForTheDeviceChangesThePinTheDialogAccepts() {
        val id = RemotePanelManager.getDeviceId(app)
        val reset = JsonParser.parseString("""[{"target":"$id","pin":"4321"}]""")
        StubServer(panel { add("parental_resets", reset) }).use { stub ->
            useStub(stub)
            syncNow()
            // The reset writes this device's new PIN, 4321. The prompt then rejects 0000 and calls
            // onCorrect only for 4321.
            assertEquals("4321", ParentalControlManager.getPin(app))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var opened = false
            ParentalControlManager.promptPin(activity, "Adultos", onCorrect = { opened = true })
            typePin("0000")
            assertFalse(opened)
            typePin("4321")
            assertTrue(opened)
        }
    }

    @Test
    fun withoutAPanelAddressSyncReportsFailure() {
        // With no panel URL saved, sync still calls back, with false.
        var result: Boolean? = null
        RemotePanelManager.sync(app) { result = it }
        waitFor { result != null }
        assertFalse(result!!)
    }

    @Test
    fun dnsListMatchingDecidesWhetherTheSavedAccountStays() {
        prefs("remote_panel_prefs").edit()
            .putString("RAW_ANNOUNCEMENT", "Olá||DNS_LIST:Principal|srv.example:8080,Backup|http://b.example||").commit()
        assertEquals(listOf("http://srv.example:8080", "http://b.example"), RemotePanelManager.getAvailableDnsList(app))
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", "demo").putString("AUTHENTICATED_DNS", "srv.example:8080").commit()
        // A saved DNS without a scheme still matches its normalised list entry.
        assertTrue(RemotePanelManager.isCurrentDnsAllowed(app))
        // The also block writes ACTIVATED_CUSTOM_DNS before the call runs. getActiveDnsName then
        // maps that URL to its list name, Principal.
        assertEquals("Principal", RemotePanelManager.getActiveDnsName(app.also {
            prefs("iptv_login_prefs").edit().putString("ACTIVATED_CUSTOM_DNS", "http://srv.example:8080").commit()
        }))
        prefs("iptv_login_prefs").edit().putString("AUTHENTICATED_DNS", "http://other.example").commit()
        assertFalse(RemotePanelManager.isCurrentDnsAllowed(app))
    }

    @Test
    fun activationEntriesAreParsedForThisDeviceOnly() {
        val mac = RemotePanelManager.getDeviceMac(app)
        // An entry for another MAC alone yields false; only this device's entry is applied.
        assertFalse(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:11:22:33:44:55:66=x:y||"))
        // For this device's entry, the text after user and password is kept whole as the server,
        // even though it contains colons.
        assertTrue(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:11:22:33:44:55:66=x:y|$mac=ana:pw:http://dns.example:8000||"))
        assertEquals("ana", IptvServiceConfig.username(app))
        assertEquals("http://dns.example:8000", IptvServiceConfig.baseUrl(app))
        // Once ana is marked logged out, her entry, which here also has no server, is refused.
        prefs("iptv_login_prefs").edit().putBoolean("USER_LOGGED_OUT", true).putString("LOGGED_OUT_USER", "ana").commit()
        assertFalse(RemotePanelManager.applyActivationIfPresent(app, "||ACTIVATIONS:$mac=ana:pw||"))
    }

    @Test
    fun expiryDatesAndAdultCategoriesAreRecognised() {
        // The ten-digit value is read as seconds and scaled by 1000. The thirteen-digit one is
        // already milliseconds.
        assertEquals(1_700_000_000_000L, AccountExpirationAlert.parseExpirationDate("1700000000")!!.time)
        assertEquals(1_700_000_000_123L, AccountExpirationAlert.parseExpirationDate("1700000000123")!!.time)
        // The text null and an impossible calendar date both give null, while a valid
        // year-month-day date parses.
        assertNull(AccountExpirationAlert.parseExpirationDate("null"))
        assertNull(AccountExpirationAlert.parseExpirationDate("2026-13-40"))
        assertTrue(AccountExpirationAlert.parseExpirationDate("2026-12-31") != null)
        // XXX and Eróticos count as adult categories, while Adultério and Desporto do not.
        assertTrue(ParentalControlManager.isAdultCategory("Filmes XXX"))
        assertTrue(ParentalControlManager.isAdultCategory("Eróticos"))
        assertFalse(ParentalControlManager.isAdultCategory("Adultério"))
        assertFalse(ParentalControlManager.isAdultCategory("Desporto"))
    }
}
