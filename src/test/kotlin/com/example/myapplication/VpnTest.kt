/*
 * Tests the VPN screen and PiaVpnManager under Robolectric against a loopback StubServer. Most
 * tests point the VPN settings at the stub, open VpnActivity or call the manager directly, and
 * then poll with waitFor until the manager's status reaches the expected state. Only then do they
 * check screen texts, stored settings or started service intents. PiaVpnManager is reached
 * statically, so its status and cached token are shared across tests. That is why vpnStub resets
 * the token and the @After hook tears down any connection a test leaves behind.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {

    /**
     * Writes the API URL straight into "pia_vpn_prefs" with the stub's /vpn prefix, so token and
     * addKey requests reach StubServer's vpnToken and vpnAddKey handlers. Resetting the cached
     * token forces a fresh login with the given credentials. A null prepare result makes
     * Robolectric's VpnService.prepare report that no consent intent is needed, so a connect does
     * not stop at a permission screen.
     */
    private fun vpnStub(stub: StubServer, user: String = "vpnuser", pass: String = "vpnpass") {
        prefs("pia_vpn_prefs").edit().putString(PiaVpnConfig.KEY_API_URL, "${stub.baseUrl}/vpn").commit()
        PiaVpnConfig.setUsername(app, user)
        PiaVpnConfig.setPassword(app, pass)
        PiaVpnManager.resetCachedToken()
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun disconnect() {
        // Disconnects only when a tunnel is not already down, then waits for DISCONNECTED, so one
        // test's connection cannot carry into the next through the manager's shared status.
        if (PiaVpnManager.status != PiaVpnManager.VpnStatus.DISCONNECTED) {
            PiaVpnManager.disconnect(app)
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.DISCONNECTED }
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and
     * adapter exist when this returns.
     */
    private fun open(): VpnActivity = Robolectric.buildActivity(VpnActivity::class.java).setup().get()
    private fun regions(a: VpnActivity) = a.findViewById<RecyclerView>(R.id.rvVpnRegions)

    @Test
    fun tappingARegionConnectsAnotherSwitchesAndTheToggleDisconnects() {
        StubServer(stubData()).use { stub ->
            vpnStub(stub)
            val a = open()
            // The region list loads asynchronously. Eight rows is also the size of the fallback
            // list that the region test expects for unknown ids.
            waitFor { regions(a).adapter?.itemCount == 8 }
            // Row 1 is expected to be "spain", so this test depends on the order in which the
            // adapter lists regions.
            regions(a).clickItem(1)
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTED }
            assertEquals("spain", PiaVpnManager.connectedRegion?.id)
            assertEquals("LIGADO • PROTEGIDO", a.text(R.id.tvVpnStatus))
            assertEquals("198.51.100.7", a.text(R.id.tvVpnIp))
            assertTrue(PiaVpnManager.connectionStartTime > 0)
            // nextStartedService pops the oldest service intent recorded by Robolectric. This
            // checks that the connect started PiaTunnelService with ACTION_CONNECT.
            val service = shadowOf(app).nextStartedService
            assertEquals(PiaTunnelService.ACTION_CONNECT, service.action)
            // StubServer.vpnAddKey builds the peer address as 10.h0.h1.x from the SHA-256 of the
            // public key, with x = (h2 and 0xfe) + 1. For example, h2 = 0x2c gives 44 + 1 = 45, so
            // any key yields an address starting with "10.".
            assertTrue(service.getStringExtra(PiaTunnelService.EXTRA_PEER_IP)!!.startsWith("10."))
            assertEquals("● LIGADO", regions(a).row(1).findViewById<android.widget.TextView>(R.id.tvRegionBadge).text)

            // Switching while connected is checked by region id as well as status, because status
            // alone may still read CONNECTED for the previous region.
            regions(a).clickItem(2)
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTED && PiaVpnManager.connectedRegion?.id == "france" }
            // A second activity instance must show the connected text straight away. Its toggle
            // then disconnects, and the first instance's text must update too, so both screens
            // follow the manager's status.
            val reopened = open()
            assertEquals("LIGADO • PROTEGIDO", reopened.text(R.id.tvVpnStatus))
            reopened.findViewById<View>(R.id.btnToggleVpn).performClick()
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.DISCONNECTED }
            assertEquals("DESCONECTADO", a.text(R.id.tvVpnStatus))
        }
    }

    @Test
    fun wrongCredentialsEndInTheErrorState() {
        StubServer(stubData()).use { stub ->
            vpnStub(stub, pass = "errada")
            val a = open()
            waitFor { regions(a).adapter?.itemCount == 8 }
            a.findViewById<View>(R.id.btnToggleVpn).performClick()
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.ERROR }
            assertEquals("FALHA NA LIGAÇÃO", a.text(R.id.tvVpnStatus))
        }
    }

    @Test
    fun theHiddenCredentialsDialogStoresNewOnesAndReconnectsButRefusesAnEmptyField() {
        StubServer(stubData()).use { stub ->
            vpnStub(stub, pass = "errada")
            val a = open()
            waitFor { regions(a).adapter?.itemCount == 8 }
            // Each call long-presses the toggle, which opens a new dialog; getLatestDialog returns
            // the newest one. The fields are taken from appcompat's custom frame, whose child
            // LinearLayout holds the EditTexts in order, with index 1 used as the password.
            fun dialogFields(): Pair<AlertDialog, List<EditText>> {
                a.findViewById<View>(R.id.btnToggleVpn).performLongClick()
                val d = ShadowDialog.getLatestDialog() as AlertDialog
                val box = d.findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
                return d to listOf(box.getChildAt(0) as EditText, box.getChildAt(1) as EditText)
            }
            val (d1, f1) = dialogFields()
            // A password of only a space must be refused, so the stored password stays unchanged.
            f1[1].setText(" ")
            d1.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling the main looper runs any work the click posted before the stored value is
            // checked.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("errada", PiaVpnConfig.getPassword(app))
            val (d2, f2) = dialogFields()
            f2[1].setText("vpnpass")
            d2.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTED }
            assertEquals("vpnpass", PiaVpnConfig.getPassword(app))
        }
    }

    @Test
    fun aUserTheAccessSettingExcludesCannotOpenTheScreen() {
        // The access check reads the current user from "iptv_login_prefs" under SAVED_USER. In
        // "restricted" mode, a list without that user makes the activity finish during setup.
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", "ana").commit()
        PiaVpnConfig.setVpnUserAccessConfig(app, "restricted", "rui, marta")
        assertTrue(Robolectric.buildActivity(VpnActivity::class.java).setup().get().isFinishing)
        // The same user written in capitals passes, so the list match ignores case.
        PiaVpnConfig.setVpnUserAccessConfig(app, "restricted", "rui,ANA")
        assertFalse(Robolectric.buildActivity(VpnActivity::class.java).setup().get().isFinishing)
        // "none" refuses even a user who is listed, while "all" allows everyone with an empty
        // list.
        PiaVpnConfig.setVpnUserAccessConfig(app, "none", "ana")
        assertFalse(PiaVpnConfig.isVpnAllowedForCurrentUser(app))
        PiaVpnConfig.setVpnUserAccessConfig(app, "all", "")
        assertTrue(PiaVpnConfig.isVpnAllowedForCurrentUser(app))
    }

    @Test
    fun regionsFollowTheAllowedListAndUnknownIdsFallBackToTheDefaults() {
        var list: List<PiaRegion> = emptyList()
        // The ids are given with a space and mixed case, yet come back lowercased. They also come
        // back in an order other than the CSV's.
        PiaVpnConfig.setAllowedRegionsCsv(app, "br, PT,uk")
        // getRegions answers through a callback, so the test polls until the list is filled.
        PiaVpnManager.getRegions(app) { list = it }
        waitFor { list.isNotEmpty() }
        assertEquals(listOf("pt", "uk", "br"), list.map { it.id })
        // A CSV holding only unknown ids falls back to the full list of eight.
        PiaVpnConfig.setAllowedRegionsCsv(app, "atlantis")
        PiaVpnManager.getRegions(app) { list = it }
        waitFor { list.size == 8 }
    }

    @Test
    fun aRemoteKillActsOnceForEachNewerTime() {
        StubServer(stubData()).use { stub ->
            vpnStub(stub)
            PiaVpnManager.connect(app, PiaRegion.defaultRegions().first())
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.CONNECTED }
            val seen = mutableListOf<PiaVpnManager.VpnStatus>()
            val listener: (PiaVpnManager.VpnStatus, String?) -> Unit = { s, _ -> seen.add(s) }
            PiaVpnManager.addListener(listener)
            // The expected sequence starts with CONNECTED, although the status was already
            // CONNECTED before the listener was added. The kill must then pass through
            // DISCONNECTING to DISCONNECTED.
            assertTrue(PiaVpnConfig.applyRemoteVpnKillIfNeeded(app, 1000L))
            waitFor { PiaVpnManager.status == PiaVpnManager.VpnStatus.DISCONNECTED }
            assertEquals(listOf(PiaVpnManager.VpnStatus.CONNECTED, PiaVpnManager.VpnStatus.DISCONNECTING, PiaVpnManager.VpnStatus.DISCONNECTED), seen)
            // Repeating the same kill time, or giving an older one, returns false. A kill acts
            // only for a time newer than the last one applied.
            assertFalse(PiaVpnConfig.applyRemoteVpnKillIfNeeded(app, 1000L))
            assertFalse(PiaVpnConfig.applyRemoteVpnKillIfNeeded(app, 999L))
            PiaVpnManager.removeListener(listener)
        }
    }

    @Test
    fun aTunnelRecordedByAGoneProcessIsTakenDown() {
        // Records a pid one above the current process as the tunnel's owner, to stand for a
        // process that is not this one. The cleanup must then send ACTION_DISCONNECT to the tunnel
        // service and remove the key.
        prefs("pia_vpn_state").edit().putInt("TUNNEL_PID", android.os.Process.myPid() + 1).commit()
        PiaVpnManager.cleanZombieVpnIfNeeded(app)
        assertEquals(PiaTunnelService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        assertFalse(prefs("pia_vpn_state").contains("TUNNEL_PID"))
    }
}
