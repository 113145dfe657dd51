/*
 * Runs the startup splash against a local StubServer and checks where it sends the user. A fresh
 * install with only the panel URL set goes to service selection. A saved account goes to the login
 * with the auto-login extra.
 */
package com.example.myapplication

import com.example.myapplication.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupSplashActivityTest {

    @Test
    fun freshInstallWithThePanelSetReachesServiceSelection() {
        StubServer(stubData()).use { stub ->
            prefs("remote_panel_prefs").edit().putString(RemotePanelManager.KEY_PANEL_URL, "${stub.baseUrl}/panel").commit()
            Robolectric.buildActivity(StartupSplashActivity::class.java).setup()
            assertEquals(ServiceSelectionActivity::class.java.name, nextStarted().component?.className)
            // The startup sync must also have set the STREAMPLAY service's server to the stub.
            assertEquals(stub.baseUrl, IptvServiceConfig.baseUrl(app, IptvServiceConfig.STREAMPLAY))
        }
    }

    @Test
    fun savedAccountAutoLogsInThroughTheLogin() {
        StubServer(stubData()).use { stub ->
            useStub(stub, "demo", "demo123")
            Robolectric.buildActivity(StartupSplashActivity::class.java).setup()
            val intent = nextStarted()
            assertEquals(StreamPlayLoginActivity::class.java.name, intent.component?.className)
            assertTrue(intent.getBooleanExtra("auto_login_saved_account", false))
        }
    }
}
