package com.example.myapplication

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.example.myapplication.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun stubData() = StubServer.load(File("stubs/data/stub-data.json"))

/** Runs the main looper, in step with real time, until cond holds (network answers come on other threads). */
fun waitFor(timeoutMs: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (cond()) return
        Thread.sleep(10)
    }
    fail("condition not met in $timeoutMs ms")
}

/** Waits for the next activity the app starts and returns its intent. */
fun nextStarted(timeoutMs: Long = 8000): Intent {
    var intent: Intent? = null
    waitFor(timeoutMs) { intent = shadowOf(app).nextStartedActivity; intent != null }
    return intent!!
}

/** Points the app at the stub: panel address and the main service's server; optionally logs in. */
fun useStub(stub: StubServer, user: String? = null, pass: String? = null) {
    prefs("remote_panel_prefs").edit().putString(RemotePanelManager.KEY_PANEL_URL, "${stub.baseUrl}/panel").commit()
    IptvServiceConfig.initialize(app)
    IptvServiceConfig.updateRemoteUrls(app, stub.baseUrl, stub.baseUrl)
    if (user != null && pass != null) {
        IptvServiceConfig.saveCredentials(app, IptvServiceConfig.activeServiceId(app), user, pass)
        prefs("iptv_login_prefs").edit().putString("SAVED_USER", user).putString("SAVED_PASS", pass)
            .putString("AUTHENTICATED_DNS", stub.baseUrl).commit()
    }
}

fun Activity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

/** The stub data with its panel section changed by edit. */
fun stubDataWith(edit: com.google.gson.JsonObject.() -> Unit) = stubData().apply { edit() }

/** Types a PIN on the parental PIN dialog that is showing. */
fun typePin(pin: String) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
    val ids = listOf(R.id.btnPin0, R.id.btnPin1, R.id.btnPin2, R.id.btnPin3, R.id.btnPin4,
        R.id.btnPin5, R.id.btnPin6, R.id.btnPin7, R.id.btnPin8, R.id.btnPin9)
    pin.forEach { dialog.findViewById<android.view.View>(ids[it - '0']).performClick() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

fun latestDialogMessage(): String =
    org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString().orEmpty()

/** Lays a RecyclerView out at a TV size and returns the row at pos. */
fun androidx.recyclerview.widget.RecyclerView.row(pos: Int): android.view.View {
    measure(android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 4000)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

fun androidx.recyclerview.widget.RecyclerView.clickItem(pos: Int) {
    row(pos).performClick()
}

/** The names on a poster grid, in order. */
fun Activity.gridNames(id: Int): List<String> {
    val adapter = findViewById<androidx.recyclerview.widget.RecyclerView>(id).adapter as EagleTvActivity.PosterAdapter<*>
    return adapter.items.map {
        when (it) {
            is EagleTvActivity.CatalogPosterItem.Movie -> it.movie.name
            is EagleTvActivity.CatalogPosterItem.Series -> it.series.name
            is VodStream -> it.name
            is SeriesItem -> it.name
            else -> it.toString()
        }
    }
}
