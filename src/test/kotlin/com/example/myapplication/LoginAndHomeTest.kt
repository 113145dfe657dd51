/*
 * Drives the login, device activation, service selection and home screens under Robolectric
 * against a local StubServer. Each test asserts which activity a flow starts and what it leaves in
 * shared preferences and IptvServiceConfig. Most tests point the app at the stub through useStub,
 * or by writing the panel URL into remote_panel_prefs. They then build an activity, click its
 * views and read the outcome through nextStarted, waitFor and prefs. Each StubServer sits in a use
 * block, so it is closed even when an assertion fails.
 */
package com.example.myapplication

import android.view.View
import android.widget.EditText
import com.example.myapplication.stubs.StubServer
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginAndHomeTest {

    /**
     * Builds a fresh login activity through its full lifecycle, types both fields and presses
     * login. The result may arrive asynchronously, so callers wait with nextStarted or waitFor.
     * The activity is returned so its status text can be read.
     */
    private fun login(user: String, pass: String): android.app.Activity {
        val activity = Robolectric.buildActivity(StreamPlayLoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etServiceUsername).setText(user)
        activity.findViewById<EditText>(R.id.etServicePassword).setText(pass)
        activity.findViewById<View>(R.id.btnServiceLogin).performClick()
        return activity
    }

    @Test
    fun loginWithTheStubAccountOpensTheHomeAndStoresTheExpiry() {
        StubServer(stubData()).use { stub ->
            useStub(stub)
            login("demo", "demo123")
            assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
            val p = prefs("iptv_login_prefs")
            assertEquals("demo", p.getString("SAVED_USER", ""))
            assertEquals(stub.baseUrl, p.getString("AUTHENTICATED_DNS", ""))
            // The expiry is stored as epoch seconds inside a string and must lie more than 29 days
            // (29 × 86 400 s) past now.
            val exp = p.getString("ACCOUNT_EXP_DATE", "")!!.toLong()
            assertTrue(exp > System.currentTimeMillis() / 1000 + 29 * 86_400)
            // Checked through IptvServiceConfig rather than prefs, so a successful login must also
            // have saved the credentials for the active service.
            assertEquals("demo123", IptvServiceConfig.password(app))
        }
    }

    @Test
    fun emptyFieldsAndAWrongPasswordSaySo() {
        StubServer(stubData()).use { stub ->
            useStub(stub)
            // No wait here: the empty-field prompt must already be in the status text right after
            // the click, before any network round trip.
            val empty = login("demo", "")
            assertTrue(empty.text(R.id.tvServiceLoginStatus).contains("Preenche"))
            val wrong = login("demo", "errada")
            // A wrong password needs the server's answer, so the status is polled until it
            // mentions incorrect credentials. After both attempts no activity may have been
            // started.
            waitFor { wrong.text(R.id.tvServiceLoginStatus).contains("incorretos") }
            assertEquals(null, shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun aTemplariosAccountLogsInAfterAStreamPlaySessionAndItsHeartbeats() {
        // This second stub holds the account sp/sp123, valid for 30 days, and plays the other
        // service's server.
        val spData = stubDataWith {
            getAsJsonObject("iptv").add("accounts", JsonParser.parseString("""[{"username":"sp","password":"sp123","exp_days":30}]"""))
        }
        StubServer(spData).use { sp ->
            val data = stubDataWith {
                // The main stub's panel points best2_url at the second stub and adds it to
                // dns_list under its own name.
                getAsJsonObject("panel").addProperty("best2_url", sp.baseUrl)
                getAsJsonObject("panel").getAsJsonArray("dns_list").add(JsonParser.parseString("""{"name":"StreamPlay","url":"${sp.baseUrl}"}"""))
            }
            StubServer(data).use { main ->
                prefs("remote_panel_prefs").edit().putString(RemotePanelManager.KEY_PANEL_URL, "${main.baseUrl}/panel").commit()
                // One heartbeat runs a panel sync and pumps the main looper until its callback
                // fires, ignoring whether it succeeded. The heartbeats wrap each step: sync, log
                // in, sync, end the session, sync, log in to the other service.
                val heartbeat = { var done = false; RemotePanelManager.sync(app) { done = true }; waitFor { done } }
                heartbeat()
                IptvServiceConfig.setActiveService(app, IptvServiceConfig.STREAMPLAY)
                login("sp", "sp123")
                // Drains the home started by this login, so later reads see only newer activities.
                nextStarted()
                heartbeat()
                // Ending the session from a settings activity starts another screen, which the
                // next call drains before the final login.
                terminarSessao(Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
                nextStarted()
                heartbeat()
                IptvServiceConfig.setActiveService(app, IptvServiceConfig.TEMPLARIOS)
                login("demo", "demo123")
                assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
            }
        }
    }

    @Test
    fun autoLoginUsesTheSavedAccountWithoutTyping() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            // The extra asks the login screen to reuse the credentials useStub saved. Nothing is
            // typed, so reaching MainActivity shows the saved account was used.
            val intent = android.content.Intent(app, StreamPlayLoginActivity::class.java).putExtra("auto_login_saved_account", true)
            Robolectric.buildActivity(StreamPlayLoginActivity::class.java, intent).setup()
            assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        }
    }

    @Test
    fun serviceSelectionOpensTheLoginForTheChosenService() {
        val activity = Robolectric.buildActivity(ServiceSelectionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.cardStreamPlay).performClick()
        val next = nextStarted()
        assertEquals(StreamPlayLoginActivity::class.java.name, next.component?.className)
        // Tapping a card starts that service's login with its id as an extra. It also makes the
        // service active at once, before any login.
        assertEquals(IptvServiceConfig.STREAMPLAY, next.getStringExtra("selected_service_id"))
        assertEquals(IptvServiceConfig.STREAMPLAY, IptvServiceConfig.activeServiceId(app))
    }

    @Test
    fun activationForTheDeviceMacLogsInAndOpensTheHome() {
        val mac = RemotePanelManager.getDeviceMac(app)
        val data = stubDataWith {
            // The entry is keyed by this device's MAC. ${'$'} emits a literal dollar sign, so the
            // stub receives ${SELF}; the baseUrl assertion below expects that to resolve to the
            // stub's own address.
            getAsJsonObject("panel").add("activations", JsonParser.parseString("""[{"device":"$mac","user":"demo","pass":"demo123","dns":"${'$'}{SELF}"}]"""))
        }
        StubServer(data).use { stub ->
            prefs("remote_panel_prefs").edit().putString(RemotePanelManager.KEY_PANEL_URL, "${stub.baseUrl}/panel").commit()
            val activity = Robolectric.buildActivity(DeviceActivationActivity::class.java).setup().get()
            assertEquals(mac, activity.text(R.id.tvDeviceMac))
            activity.findViewById<View>(R.id.btnCheckActivation).performClick()
            assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
            assertEquals("demo", IptvServiceConfig.username(app))
            assertEquals(stub.baseUrl, IptvServiceConfig.baseUrl(app))
        }
    }

    @Test
    fun withoutAnActivationTheStatusSaysItStillWaits() {
        StubServer(stubData()).use { stub ->
            prefs("remote_panel_prefs").edit().putString(RemotePanelManager.KEY_PANEL_URL, "${stub.baseUrl}/panel").commit()
            val activity = Robolectric.buildActivity(DeviceActivationActivity::class.java).setup().get()
            activity.findViewById<View>(R.id.btnCheckActivation).performClick()
            // With no entry for this device, the status is polled until it says the device is not
            // yet activated.
            waitFor { activity.text(R.id.tvActivationStatus).contains("ainda não ativado") }
        }
    }

    @Test
    fun homeReachesEveryScreenAndShowsTheVpnOnlyWhenAllowed() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each home entry point mapped to the screen its click must start. btnVpn is tried here,
        // before the VPN access is restricted below.
        val entries = mapOf(
            R.id.cardLiveTv to LiveTvActivity::class.java, R.id.cardMovies to MoviesActivity::class.java,
            R.id.cardSeries to SeriesActivity::class.java, R.id.cardNewspapers to NewspapersActivity::class.java,
            R.id.cardSportsAgenda to SportsAgendaActivity::class.java, R.id.btnExtras to ExtrasActivity::class.java,
            R.id.btnSettings to SettingsActivity::class.java, R.id.btnVpn to VpnActivity::class.java
        )
        for ((id, screen) in entries) {
            home.findViewById<View>(id).performClick()
            // Reads the started intent from the shadow without waiting, so each click must start
            // its screen synchronously; each read also takes the intent off the queue.
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        // After restricting the VPN access config with these values and refreshing the button by
        // hand, the VPN button must be GONE.
        PiaVpnConfig.setVpnUserAccessConfig(app, "restricted", "outro")
        home.atualizarEstadoBotaoVpn()
        assertEquals(View.GONE, home.findViewById<View>(R.id.btnVpn).visibility)
    }

    @Test
    fun anAccountExpiringWithinFiveDaysShowsTheAlert() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "expira", "expira123")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // The home fetches the expira account and is expected to raise its expiry alert, so
            // the looper is pumped until a dialog is showing. The stored expiry then shows the
            // home saved the date it read.
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertTrue(prefs("iptv_login_prefs").getString("ACCOUNT_EXP_DATE", "")!!.isNotBlank())
        }
    }
}
