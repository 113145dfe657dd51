/*
 * Shows a PDF one page at a time as a bitmap, loaded from a local path or downloaded over HTTP
 * into a per-URL disk cache. onCreate wires the views and input, then openPdfSource picks a local
 * file, a cached copy or downloadPdf. downloadPdf streams the file on OkHttp's background thread,
 * then hands back to the main thread to call initRenderer, which opens the renderer and shows the
 * first page. Buttons, swipes and D-pad keys all go through renderPage, which uses the shared
 * currentPageIndex, currentZoomIndex, currentPage and currentBitmap. The top bar hides itself
 * after a period with no input, and onDestroy cancels the download and releases the page, the
 * renderer and the descriptor.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

import kotlin.math.abs

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PdfViewerActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra keys read in onCreate; a missing title becomes "Jornal", and a missing or
         * blank URL closes the screen in openPdfSource.
         */
        const val EXTRA_NEWSPAPER_TITLE = "EXTRA_NEWSPAPER_TITLE"
        const val EXTRA_PDF_URL = "EXTRA_PDF_URL"
    }

    /**
     * Redirects are followed, including switches between HTTP and HTTPS, so the body of the final
     * redirect target is what gets written to the cache.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Bound to the main looper so the auto-hide runnable runs on the UI thread, where the views
     * may be changed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var scrollViewPdf: ScrollView
    private lateinit var ivPdfPage: ImageView
    private lateinit var layoutTopBar: LinearLayout
    private lateinit var tvPdfTitle: TextView
    private lateinit var tvPageIndicator: TextView
    private lateinit var tvControlsHint: TextView

    private lateinit var btnBackPdf: ImageButton
    private lateinit var btnPrevPage: ImageButton
    private lateinit var btnNextPage: ImageButton
    private lateinit var btnZoomToggle: Button

    lateinit var layoutPdfLoading: LinearLayout
    private lateinit var tvLoadingStatus: TextView
    lateinit var tvLoadingProgress: TextView
    private lateinit var btnCancelDownload: Button

    /**
     * Kept so the cancel button and onDestroy can abort an in-flight download.
     */
    private var downloadCall: Call? = null
    private var pfd: ParcelFileDescriptor? = null
    private var pdfRenderer: PdfRenderer? = null
    /**
     * PdfRenderer allows only one page to be open at a time, so the open page is tracked here and
     * closed before the next one is opened.
     */
    private var currentPage: PdfRenderer.Page? = null
    private var currentBitmap: Bitmap? = null

    private var currentPageIndex = 0
    private var totalPages = 0

    /**
     * Width multipliers applied in renderPage; cycleZoom steps through them in order and wraps
     * back to 1.0.
     */
    private val zoomLevels = floatArrayOf(1.0f, 1.6f, 2.3f)
    private var currentZoomIndex = 0

    /**
     * Finger position recorded on ACTION_DOWN and compared with the position on ACTION_UP to
     * detect a swipe.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * Fades the bar and hint out, then sets them GONE when the animation ends so they stop taking
     * layout space; resetAutoHide only brings the top bar back, so once the hint is hidden it
     * stays hidden.
     */
    private val autoHideTopBarRunnable = Runnable {
        layoutTopBar.animate().alpha(0f).setDuration(250).withEndAction { layoutTopBar.visibility = View.GONE }.start()
        tvControlsHint.animate().alpha(0f).setDuration(300).withEndAction { tvControlsHint.visibility = View.GONE }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // Initialize views
        scrollViewPdf = findViewById(R.id.scrollViewPdf)
        ivPdfPage = findViewById(R.id.ivPdfPage)
        layoutTopBar = findViewById(R.id.layoutTopBar)
        tvPdfTitle = findViewById(R.id.tvPdfTitle)
        tvPageIndicator = findViewById(R.id.tvPageIndicator)
        tvControlsHint = findViewById(R.id.tvControlsHint)

        btnBackPdf = findViewById(R.id.btnBackPdf)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
        btnZoomToggle = findViewById(R.id.btnZoomToggle)

        layoutPdfLoading = findViewById(R.id.layoutPdfLoading)
        tvLoadingStatus = findViewById(R.id.tvLoadingStatus)
        tvLoadingProgress = findViewById(R.id.tvLoadingProgress)
        btnCancelDownload = findViewById(R.id.btnCancelDownload)

        // Intent params
        val title = intent.getStringExtra(EXTRA_NEWSPAPER_TITLE) ?: "Jornal"
        val url = intent.getStringExtra(EXTRA_PDF_URL) ?: ""

        tvPdfTitle.text = title

        // Button listeners
        btnBackPdf.setOnClickListener { finish() }
        btnPrevPage.setOnClickListener { prevPage(); resetAutoHide() }
        btnNextPage.setOnClickListener { nextPage(); resetAutoHide() }
        btnZoomToggle.setOnClickListener { cycleZoom(); resetAutoHide() }
        // The call is cancelled before finishing; the download callbacks check isCanceled and then
        // skip their error toast and finish.
        btnCancelDownload.setOnClickListener {
            downloadCall?.cancel()
            finish()
        }

        // Toggle top-bar visibility by clicking PDF page image
        ivPdfPage.setOnClickListener {
            toggleTopBar()
        }

        // Touch Swipe for pagination
        setupSwipeDetector()

        // Load PDF (download or cache)
        openPdfSource(url)

        // Schedule auto-hide of the controls
        resetAutoHide()
    }

    private fun setupSwipeDetector() {
        // The listener watches only for a finished horizontal swipe and otherwise returns false,
        // so the ScrollView still gets every event and keeps scrolling vertically.
        scrollViewPdf.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    touchStartY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val diffX = event.x - touchStartX
                    val diffY = event.y - touchStartY

                    // Horizontal swipe recognition (left/right)
                    if (abs(diffX) > 160 && abs(diffX) > abs(diffY) * 1.5) {
                        if (diffX < 0) {
                            // Swipe Left -> Next Page
                            nextPage()
                        } else {
                            // Swipe Right -> Prev Page
                            prevPage()
                        }
                        resetAutoHide()
                        // Consuming the ACTION_UP only for a recognised swipe keeps a normal tap
                        // or scroll from being taken over.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    /**
     * Any pending auto-hide is cancelled first, so a bar hidden by a tap cannot be hidden again by
     * an old timer; hiding here happens at once with no fade.
     */
    private fun toggleTopBar() {
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        if (layoutTopBar.visibility == View.VISIBLE) {
            layoutTopBar.visibility = View.GONE
        } else {
            layoutTopBar.visibility = View.VISIBLE
            layoutTopBar.alpha = 1.0f
            resetAutoHide()
        }
    }

    /**
     * Called after every interaction, so the 4.5 second countdown restarts from the last input and
     * the bar is visible at full opacity while it runs.
     */
    private fun resetAutoHide() {
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        layoutTopBar.visibility = View.VISIBLE
        layoutTopBar.alpha = 1.0f
        // Auto hide after 4.5 seconds of idleness
        mainHandler.postDelayed(autoHideTopBarRunnable, 4500)
    }

    private fun openPdfSource(url: String) {
        if (url.isBlank()) {
            Toast.makeText(this, "Link do PDF não disponível.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // A versioned release path is rewritten to the latest one, e.g.
        // ".../releases/download/v7.2/paper.pdf" becomes ".../releases/latest/download/paper.pdf".
        var finalUrl = url.trim()
        // Rewrite a versioned release download url to the latest release
        if (finalUrl.contains("github.com/sample-org/sample-app/releases/download/v")) {
            val regex = Regex("/releases/download/v[^/]+/")
            finalUrl = regex.replace(finalUrl, "/releases/latest/download/")
        }

        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            // Local file
            val file = File(finalUrl)
            if (file.exists()) {
                initRenderer(file)
            } else {
                Toast.makeText(this, "Ficheiro local não encontrado.", Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }

        // Setup caching directory
        val cacheFileName = hashString(finalUrl) + ".pdf"
        val cacheDir = File(this.cacheDir, "newspapers")
        cacheDir.mkdirs()
        val cachedFile = File(cacheDir, cacheFileName)

        // A cached file of 10000 bytes or fewer is not trusted as a complete PDF and is downloaded
        // again.
        if (cachedFile.exists() && cachedFile.length() > 10000) {
            // Already downloaded, open from cache
            initRenderer(cachedFile)
        } else {
            // Download it
            downloadPdf(finalUrl, cachedFile)
        }
    }

    /**
     * OkHttp runs the callbacks on a background thread, so every view change and every call to
     * initRenderer or to another downloadPdf goes through runOnUiThread.
     */
    fun downloadPdf(url: String, destFile: File) {
        layoutPdfLoading.visibility = View.VISIBLE
        tvLoadingStatus.text = "A descarregar ${tvPdfTitle.text}..."
        tvLoadingProgress.text = "A estabelecer ligação segura..."

        val request = Request.Builder().url(url).build()
        downloadCall = client.newCall(request)

        downloadCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only a cancel from the cancel button or onDestroy reaches this, and the screen
                // is already closing then.
                if (call.isCanceled()) return
                // If the latest release url fails, fall back to the fixed v7.4 release
                if (url.contains("/releases/latest/download/")) {
                    val fallbackUrl = url.replace("/releases/latest/download/", "/releases/download/v7.4/")
                    runOnUiThread { downloadPdf(fallbackUrl, destFile) }
                    return
                }
                runOnUiThread {
                    layoutPdfLoading.visibility = View.GONE
                    Toast.makeText(this@PdfViewerActivity, "Erro ao descarregar PDF: ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success status gets the same single fallback; the response is closed first
                // so its connection is released before the retry starts.
                if (!response.isSuccessful) {
                    if (url.contains("/releases/latest/download/")) {
                        response.close()
                        val fallbackUrl = url.replace("/releases/latest/download/", "/releases/download/v7.4/")
                        runOnUiThread { downloadPdf(fallbackUrl, destFile) }
                        return
                    }
                    response.close()
                    runOnUiThread {
                        layoutPdfLoading.visibility = View.GONE
                        Toast.makeText(this@PdfViewerActivity, "Servidor de jornais indisponível (HTTP ${response.code})", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    return
                }

                val body = response.body ?: return
                // contentLength is -1 when the server sends no length, so the percent stays 0 and
                // only the downloaded megabytes are shown.
                val totalSize = body.contentLength()

                // Stream copy directly to file in background thread
                val tempFile = File(destFile.parentFile, "${destFile.name}.tmp")
                try {
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile).use { out ->
                            val buffer = ByteArray(16384)
                            var read: Int
                            var downloaded = 0L
                            var lastUiUpdate = System.currentTimeMillis()

                            while (input.read(buffer).also { read = it } != -1) {
                                out.write(buffer, 0, read)
                                downloaded += read

                                val now = System.currentTimeMillis()
                                // At most one progress update is posted per 150 ms; multiplying
                                // before dividing keeps Long precision, e.g. 5242880 of 20971520
                                // bytes gives 524288000 / 20971520 = 25%.
                                if (now - lastUiUpdate > 150) { // throttle UI updates
                                    lastUiUpdate = now
                                    val downloadedMb = downloaded / (1024.0 * 1024.0)
                                    val totalMb = totalSize / (1024.0 * 1024.0)
                                    val percent = if (totalSize > 0) (downloaded * 100 / totalSize).toInt() else 0
                                    runOnUiThread {
                                        if (totalSize > 0) {
                                            tvLoadingProgress.text = String.format("%.1f MB / %.1f MB (%d%%)", downloadedMb, totalMb, percent)
                                        } else {
                                            tvLoadingProgress.text = String.format("%.1f MB descarregados", downloadedMb)
                                        }
                                    }
                                }
                            }
                            out.flush()
                        }
                    }

                    // Rename temp to actual cache
                    if (!tempFile.renameTo(destFile)) {
                        throw IOException("Falha ao gravar PDF em cache.")
                    }

                    runOnUiThread {
                        layoutPdfLoading.visibility = View.GONE
                        initRenderer(destFile)
                    }

                } catch (e: Exception) {
                    // Cancelling the call makes the stream read throw, and that case is silently
                    // dropped.
                    if (call.isCanceled()) return
                    runOnUiThread {
                        layoutPdfLoading.visibility = View.GONE
                        Toast.makeText(this@PdfViewerActivity, "Falha no download do jornal.", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Runs on the main thread; any failure to open the file, such as a corrupt or non-PDF file,
     * shows a toast and closes the screen, and a successful open always starts at page 0.
     */
    fun initRenderer(file: File) {
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(pfd!!)
            totalPages = pdfRenderer!!.pageCount
            currentPageIndex = 0
            renderPage(currentPageIndex)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Não foi possível abrir este jornal.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Out-of-range indexes and a missing renderer are ignored, so callers may pass any index.
     */
    private fun renderPage(pageIndex: Int) {
        val renderer = pdfRenderer ?: return
        if (pageIndex < 0 || pageIndex >= totalPages) return

        try {
            // Close previously open page
            currentPage?.close()
            currentPage = renderer.openPage(pageIndex)

            val displayMetrics = resources.displayMetrics
            val screenW = displayMetrics.widthPixels

            // Width follows the screen and zoom level, with a minimum of 600 px
            val targetBaseWidth = (screenW * 0.95).toInt()
            val zoom = zoomLevels[currentZoomIndex]
            // Example: a 1080 px wide screen gives a base of 1026, and zoom 1.6 gives 1641 px; a
            // 500 px screen gives 475 at zoom 1.0, raised to the 600 px minimum.
            val bitmapWidth = (targetBaseWidth * zoom).toInt().coerceAtLeast(600)

            // Calculate aspect ratio to preserve height
            val aspectRatio = currentPage!!.height.toFloat() / currentPage!!.width
            // Height keeps the page's proportions: a 595 x 842 point page gives a ratio of about
            // 1.415, so a 1641 px width becomes 2322 px.
            val bitmapHeight = (bitmapWidth * aspectRatio).toInt()

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

            // Render for on-screen display
            currentPage!!.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            // Recycle old previous bitmap to preserve memory footprint
            currentBitmap?.recycle()
            currentBitmap = bitmap

            ivPdfPage.setImageBitmap(bitmap)
            tvPageIndicator.text = "Pág. ${pageIndex + 1} / $totalPages"
            btnZoomToggle.text = "${(zoom * 100).toInt()}%"

            // Reset scroll to top
            scrollViewPdf.scrollTo(0, 0)

        } catch (e: Exception) {
            // A render error is only logged; the page indicator and the image keep showing the
            // previous page.
            e.printStackTrace()
        }
    }

    /**
     * Reaching the last page shows a toast, while prevPage on the first page does nothing.
     */
    private fun nextPage() {
        if (currentPageIndex + 1 < totalPages) {
            currentPageIndex++
            renderPage(currentPageIndex)
        } else {
            Toast.makeText(this, "Fim do jornal", Toast.LENGTH_SHORT).show()
        }
    }

    private fun prevPage() {
        if (currentPageIndex - 1 >= 0) {
            currentPageIndex--
            renderPage(currentPageIndex)
        }
    }

    private fun cycleZoom() {
        // The index runs 0, 1, 2 and then back to 0, and the current page is re-rendered at the
        // new width.
        currentZoomIndex = (currentZoomIndex + 1) % zoomLevels.size
        renderPage(currentPageIndex)
        val zoomPct = (zoomLevels[currentZoomIndex] * 100).toInt()
        Toast.makeText(this, "Zoom: $zoomPct%", Toast.LENGTH_SHORT).show()
    }

    // Custom TV/DPad Remote Keycodes
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Every key press, handled or not, restarts the auto-hide timer; handled keys return true,
        // and other keys such as Back go on to the default handling.
        resetAutoHide()
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_PAGE_DOWN -> {
                nextPage()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PAGE_UP -> {
                prevPage()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                scrollViewPdf.smoothScrollBy(0, -180)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                scrollViewPdf.smoothScrollBy(0, 180)
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                cycleZoom()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The open page is closed before the renderer, and the renderer before its file descriptor; an
     * exception at any step skips the steps after it.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(autoHideTopBarRunnable)
        downloadCall?.cancel()
        try {
            currentPage?.close()
            pdfRenderer?.close()
            pfd?.close()
            currentBitmap?.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun hashString(input: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives a
        // 32-character file name.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
