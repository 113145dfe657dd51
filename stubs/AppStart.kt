/*
 * The start command's driver (not a test): starts the stub servers from stubs/data/stub-data.json,
 * points the panel setting at them, starts the manifest's launcher activity under Robolectric and
 * follows the screens the app sends it to, printing each one's name and saving its picture in
 * target/screens/. Run it with: mvn -q test -Dtest=AppStart
 */
package com.example.myapplication.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.myapplication.RemotePanelManager
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [PdfRendererStandIn::class, PdfPageStandIn::class])
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StubServer(StubServer.load(File("stubs/data/stub-data.json"))).use { stub ->
            println("Stubs serving on ${stub.baseUrl}")
            app.getSharedPreferences("remote_panel_prefs", Context.MODE_PRIVATE).edit()
                .putString(RemotePanelManager.KEY_PANEL_URL, "${stub.baseUrl}/panel").commit()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var step = 1
            while (intent != null && step <= 10) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                println("Screen $step: ${screen.simpleName}")
                intent = follow(app, activity)
                save(activity, File(System.getProperty("screens.dir", "target/screens"), "%02d-%s.png".format(step, screen.simpleName)))
                step++
            }
        }
    }

    /** Runs the app for up to 6 s of real time; returns the next screen it starts, if any. */
    private fun follow(app: android.app.Application, activity: Activity): Intent? {
        val end = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
